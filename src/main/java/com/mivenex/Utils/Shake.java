/*
 * Turns phone shakes into lock or unlock requests for the connected Bluetooth device. initScreen
 * must be called first: it stores the context used later by checkScreen, sendShareLock and
 * sendShareUnlock, and registers a receiver whose screen-on and screen-off events start and stop
 * the ShakeUtils listener. A listener is started only while the device is connected, the screen is
 * on and UtilsField.btShake() is true. Each shake enters hearShake, which counts shakes in short
 * time windows and calls sendShare at the target count; postCheck is a separate delayed path
 * mapping 3 shakes to unlock and 4 or more to lock. Timing and count fields are static, so all
 * instances share them.
 */
package com.mivenex.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.mivenex.Data.DataHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.BluetoothLeService;

import org.altbeacon.beacon.logging.LogManager;

/**
 * 摇一摇触发蓝牙解锁/上锁
 */
public class Shake implements ShakeUtils.Listener {

    /**
     * Time of the last counted shake and a lock timestamp that blocks new sequences, both in
     * milliseconds from System.currentTimeMillis.
     */
    private static long _lsshake, _lslock;
    /**
     * Shakes counted in the current sequence; 0 means no sequence is open.
     */
    private static int _scount;
    Context context;
    private ShakeUtils mShakeUtils;
    /**
     * Screen state as last set by the receiver or checkScreen; initShake reads this field, while
     * checkShake asks MyApplication instead.
     */
    public boolean scroonon = false;
    private BroadcastReceiver mScreenOReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // scroonon is set before initShake because initShake refuses to start while it is
                // false.
                scroonon = true;
                initShake();
                LogManager.e("ShakeUtils service", "SCREEN_ON");
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                scroonon = false;
                releaseShake();
                LogManager.e("ShakeUtils service", "SCREEN_OFF");
                UtilsField.setLogin(0);
            } else if (action.equals("android.intent.action.FLAG_RECEIVER_REGISTERED_ONLY")) {
                LogManager.e("ShakeUtils service", "FLAG_RECEIVER_REGISTERED_ONLY");
            }
        }

    };
    /**
     * Static handle to the instance last passed through initScreen.
     */
    static Shake gsShake ;
    /**
     * Handler and task of the single pending postCheck; both are non-null only while a check waits
     * to run.
     */
    Handler _hp2 = null;
    Runnable _hpr = null;

    public void initScreen(Context context) {
        this.context = context;
        gsShake = this;

        IntentFilter ScreenOnIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        ScreenOnIntentFilter.addAction("android.intent.action.FLAG_RECEIVER_REGISTERED_ONLY");
        this.context.registerReceiver(mScreenOReceiver, ScreenOnIntentFilter);

        IntentFilter mScreenOffIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        ScreenOnIntentFilter.addAction("android.intent.action.FLAG_RECEIVER_REGISTERED_ONLY");
        this.context.registerReceiver(mScreenOReceiver, mScreenOffIntentFilter);

        IntentFilter mScreenChangeIntentFilter =
            new IntentFilter("android.intent.action.FLAG_RECEIVER_REGISTERED_ONLY");
        this.context.registerReceiver(mScreenOReceiver, mScreenChangeIntentFilter);
    }

    private synchronized void initShake() {
        if ((BluetoothControl.isConnected() && scroonon) && UtilsField.btShake()) {
            // Creates a listener only if none is running; a failed start sets mShakeUtils back to
            // null so a later call retries.
            if (mShakeUtils == null) {
                SensorManager sensorManager = (SensorManager) MyApplication.getInstance()
                    .getSystemService(Context.SENSOR_SERVICE);
                // initShakeParm must follow this assignment because it does nothing while
                // mShakeUtils is null.
                mShakeUtils = new ShakeUtils(this);
                // 如果设置存有设置参数
                initShakeParm();
                if (!mShakeUtils.start(sensorManager)) {
                    mShakeUtils = null;
                }
                LogManager.e("ShakeUtils", "start" + mShakeUtils);
            } else {
                LogManager.e("ShakeUtils", "Running" + mShakeUtils);
            }
        } else {
            LogManager.e("ShakeUtils",
                BluetoothControl.isConnected() + "skip" + UtilsField.btShake());
        }

    }


    /**
     * Same start logic as initShake, but reads the screen state from MyApplication.isScreenOn()
     * instead of scroonon, so it does not depend on a screen broadcast having arrived.
     */
    public  synchronized  void checkShake()
    {
        boolean scroon = isScreenOn();
    if ((BluetoothControl.isConnected() && scroon) && UtilsField.btShake()) {
        if (mShakeUtils == null) {
            SensorManager sensorManager = (SensorManager) MyApplication.getInstance()
                    .getSystemService(Context.SENSOR_SERVICE);
            mShakeUtils = new ShakeUtils(this);
            // 如果设置存有设置参数
            initShakeParm();
            if (!mShakeUtils.start(sensorManager)) {
                mShakeUtils = null;
            }
            LogManager.e("ShakeUtils", "start" + mShakeUtils);
        } else {
            LogManager.e("ShakeUtils", "Running" + mShakeUtils);
        }
    } else {
        LogManager.e("ShakeUtils",
                BluetoothControl.isConnected()+ "skip" + UtilsField.btShake()+" on"+scroon);
    }
    }
    public void initShakeParm() {
        if (mShakeUtils == null) {
            return;
        }
        TreeNode condfg = UtilsApp.gsRuntime();
        // The rate is a percentage, so 50 gives 13 * 0.5 = 6.5. Rates below 30% fall back to the
        // base 13.
        if (condfg.getInt("config.bleshakerate") > 0) {
            float val_shakerate = condfg.getFloat("config.bleshakerate") / 100;
            if (val_shakerate < 0.3) {
                val_shakerate = 1;
            }
            mShakeUtils.setSensitivity(13 * val_shakerate);
        }
    }

    public  synchronized  void checkScreen(){
        // Needs the context stored by initScreen; if isScreenOn throws, scroonon keeps its
        // previous value.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        try {
            scroonon =powerManager.isScreenOn();
        }catch (Exception e){

        }
    }

    public  static boolean isScreenOn(){
        return MyApplication.isScreenOn();
    }

    /**
     * Stops and drops the listener so the next initShake or checkShake builds a new one.
     */
    public synchronized  void releaseShake() {
        if (mShakeUtils != null) {
            mShakeUtils.stop();
            mShakeUtils = null;
            LogManager.e("ShakeUtils", "stope");
        } else {
            LogManager.e("ShakeUtils", "stoped");
        }
    }

    public void postCheck() {
        synchronized (this) {
        // While _hp2 is set a check is already pending, and further calls do nothing.
        if(_hp2 == null) {
            _hp2 = new Handler(Looper.getMainLooper());
             _hpr = new Runnable() {
                @Override
                public void run() {
                    // After 900 ms, exactly 3 counted shakes send the unlock broadcast and 4 or
                    // more send the lock broadcast; 1 or 2 leave _scount untouched.
                    if (_scount == 3) {
                        _scount = 0;
                        sendShareUnlock();
                    } else if (_scount >= 4) {
                        _scount = 0;
                        sendShareLock();
                    }
                    // Clearing both fields lets the next postCheck schedule a new check.
                    _hp2 = null;
                    _hpr = null;
                }
            };
            _hp2.postDelayed(_hpr, 900l);
        }
        }
    }

    @Override
    public void hearShake() {
        synchronized (this) {
            long now = System.currentTimeMillis(); // 当前时间
            int count = UtilsApp.gsAppCfg().getInt("application.config.shakecount");
            Log.e("lzhShakeUtils service", "摇一摇");
            // A new sequence starts only if more than 1200 ms passed since the last counted shake
            // and more than 3000 ms since _lslock. Example with no configured count: shakes at 0
            // and 600 ms give _scount 2, sendShare fires, _lslock becomes -900, so no new sequence
            // can start before 2100 ms.
            if (now - _lsshake > 1200 && (now - _lslock) > 3000) {
                _lsshake = now;
                _scount = 1;
            } else if (_scount > 0 && (now - _lsshake < 1000)) {
                _lsshake = now;
                _scount++;
                // A configured count above 0 is the target; otherwise 2 shakes trigger. Setting
                // _lslock 1500 ms in the past shortens the 3000 ms block to 1500 ms after the
                // trigger.
                if (count > 0) {
                    if (_scount == count) {
                        sendShare();
                        _scount = 0;
                        _lslock = now - 1500;
                    }
                } else {
                    if (_scount == 2) {
                        sendShare();
                        _scount = 0;
                        _lslock = now - 1500;
                    }
                }
            }
        }
    }

    public void sendShareLock() {

        // Lock is sent only when the runtime value config.shakelock is exactly "1".
        if (!UtilsApp.gsRuntime().get("config.shakelock").equals("1")) {
            return;
        }
        BluetoothLeService.checkReceiver();
        Intent intent = new Intent(BluetoothLeService.ACTION_ShakeUtils_LOCK);
        context.sendBroadcast(intent);
        MediaUtil.onMP("shake", context, 1);
    }

    public void sendShareUnlock() {

        // Unlock defaults to enabled: a missing config.setting.shakeunlock reads as "1".
        if (!DataHelper.getcfg("config.setting.shakeunlock", "1").equals("1")) {
            return;
        }
        BluetoothLeService.checkReceiver();
        Intent intent = new Intent(BluetoothLeService.ACTION_ShakeUtils_UNLOCK);
        context.sendBroadcast(intent);
        MediaUtil.onMP("shake", context, 1);

    }

    public void sendShare() {
        // Does nothing without a current device or while BLESend.isValid() is false.
        if (UtilsField.curdev() == null || (!BLESend.isValid())) {
            return;
        }
        BluetoothLeService.checkReceiver();

        Intent intent = new Intent(BluetoothLeService.ACTION_ShakeUtils_UNLOCK);
        // Hands the unlock intent straight to BluetoothControl.mGattUpdateReceiver.onReceive
        // instead of broadcasting it, so it runs synchronously on the caller's thread, inside
        // hearShake's lock when called from there.
        BluetoothControl.mGattUpdateReceiver.onReceive(context, intent);

    }
}

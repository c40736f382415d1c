/*
 * Runs shake detection that follows the screen. onCreate creates a BluetoothLeService and
 * registers one receiver for screen-on and screen-off. Screen-on and every start command attach a
 * ShakeUtils listener, and screen-off detaches it. Each reported shake goes to hearShake, which
 * groups shakes into bursts using the static counter and burst start time. A third shake schedules
 * a delayed check on the main looper, which broadcasts unlock for exactly three shakes or lock for
 * four or more. A sixth shake broadcasts lock at once. hearShake and the scheduling in postCheck
 * hold the service's monitor while they run.
 */
package com.mivenex.export;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.ShakeUtils;
import com.mivenex.ble.BluetoothLeService;
import com.mivenex.core.R;

/**
 * Foreground service that counts phone shakes in short bursts and broadcasts an unlock or a lock
 * action. Shake listening follows the screen state.
 */
public class OtherService extends Service implements ShakeUtils.Listener {
    private boolean isRemove = false;
    /**
     * Id under which createNotification posts the foreground notification.
     */
    private static final int NOTIFICATION_DOWNLOAD_PROGRESS_ID = 2;
    private ShakeUtils mShakeUtils;
    /**
     * Start time of the current shake burst. It is set only on a burst's first shake, so the 3000
     * ms window in hearShake runs from that shake, not from the latest one. It is static, so it
     * outlives a service instance within the same process.
     */
    private static long _lsshake = 0;
    /**
     * Shakes counted in the current burst. A lock or unlock decision resets it to 0, which also
     * starts a cool-down that lasts until 3000 ms after the burst began.
     */
    private static int _scount = 0;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds an ongoing notification that does not auto-cancel and moves the service to the
     * foreground with it. FLAG_ONGOING_EVENT is set again on the built object, on top of
     * setOngoing.
     */
    public void createNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.baidu_playback_pre);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.amap_start));
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setShowWhen(true);
        builder.setContentTitle("I am Foreground Service!!!");
        // 创建通知
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        startForeground(NOTIFICATION_DOWNLOAD_PROGRESS_ID, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new BluetoothLeService(this);

        initScreen();

    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initShake();
        super.onStartCommand(intent, flags, startId);
        return START_REDELIVER_INTENT;
    }
    @Override
    public void onDestroy() {
        //数据销毁
        if (isRemove) {
            stopForeground(true);
        }
        isRemove = false;
        if (BluetoothLeService._me != null) BluetoothLeService._me.onDestroy();
        // One unregister call removes both filters that initScreen registered on this receiver.
        unregisterReceiver(mScreenOReceiver);
        // Stops the sensor listener even while the screen is on, because the receiver that would
        // otherwise release it is already gone.
        releaseShake();

        Log.e("lzhShakeUtils service","onDestroy");
        super.onDestroy();
    }
    Thread mCheckThread=null;
    int _sseq=0;
    long _stimer=0;
    public void checkTread(){
        _sseq++;
        mCheckThread=new Thread(){
            public long seq=_sseq;
            public void run(){
                for(;;){
                    _stimer=System.currentTimeMillis();
                    Log.e("lzhShakeUtils 1","BLESend");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }


    //注册屏幕状态的广播
    private BroadcastReceiver mScreenOReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                initShake();
                Log.e("lzhShakeUtils service","SCREEN_ON");
            }else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                releaseShake();
                Log.e("lzhShakeUtils service","SCREEN_OFF");
            }
        }
    };
    /**
     * Screen-on and screen-off are registered as two filters on the same receiver object, and
     * onReceive tells them apart by action. These screen broadcasts only reach receivers
     * registered at runtime like this.
     */
    private void initScreen(){
        //注册屏幕的广播监听
        IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(mScreenOReceiver, screenOnFilter);
        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenOReceiver, screenOffFilter);
    }

    //摇一摇
    public void initShake(){
        // The null check makes this idempotent. releaseShake nulls the field, so the next
        // screen-on builds a fresh ShakeUtils.
        if (mShakeUtils==null) {
            SensorManager mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            mShakeUtils = new ShakeUtils(this);
            mShakeUtils.start(mSensorManager);
        }
    }
    public void releaseShake(){
        if (mShakeUtils!=null) {
            mShakeUtils.stop();
            mShakeUtils=null;
        }
    }
    /**
     * Non-null while a burst check is pending. postCheck schedules only when this is null, and the
     * runnable clears both fields when it runs so the next burst can schedule again.
     */
    Handler postHandler = null;
    Runnable postRunnable = null;
    /**
     * Schedules the burst decision 900 ms after the third shake. Trace: shakes at 0, 400 and 800
     * ms give count 3 and a check at about 1700 ms. If no further shake came, the count is still 3
     * and unlock is broadcast; if a fourth arrived at 1200 ms, the count is 4 and lock is
     * broadcast. If a sixth shake already sent lock and reset the count, the check sees 0 and
     * sends nothing.
     */
    public void postCheck() {
        synchronized(this) {
            if (postHandler == null) {
                postHandler = new Handler(Looper.getMainLooper());
                postRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (_scount == 3) {
                            _scount = 0;
                            sendShareUnlock();
                        }else if (_scount >= 4) {
                            _scount = 0;
                            sendShareLock();
                        }
                        postHandler = null;
                        postRunnable = null;
                    }
                };
                postHandler.postDelayed(postRunnable, 900);
            }
        }
    }
    /**
     * A shake counts only if a burst is open (count above 0) or more than 3000 ms have passed
     * since the last burst start. A count of 0 or an expired window starts a new burst at count 1;
     * otherwise the count rises, with 3 scheduling postCheck and 6 locking immediately. Example:
     * after a decision at 1700 ms for a burst begun at 0, a shake at 2500 ms is dropped, and one
     * at 3100 ms starts a new burst.
     */
    @Override
    public void hearShake() { //计算两次摇一摇时间差
        synchronized(this) {
            long ltime = System.currentTimeMillis();
            if (ltime - _lsshake > 3000 || _scount > 0) {
                if (_scount == 0 || ltime - _lsshake > 3000) {
                    _lsshake = ltime;
                    _scount = 1;
                } else {
                    _scount++;
                    if (_scount == 6) {
                        _scount = 0;
                        sendShareLock();
                    }
                    if (_scount == 3) {
                        postCheck();
                    }
                }
            }
        }
    }
    /**
     * The lock path plays raw/shake.mp3 through MediaUtil after broadcasting, while the unlock
     * path has no sound. Both call BluetoothLeService.checkReceiver() before sending.
     */
    public void sendShareLock() {
        BluetoothLeService.checkReceiver();
        sendBroadcast(new Intent(BluetoothLeService.ACTION_ShakeUtils_LOCK));
        MediaUtil.onMP("raw/shake.mp3", this, 1);
    }
    public void sendShareUnlock() {
        BluetoothLeService.checkReceiver();
        sendBroadcast(new Intent(BluetoothLeService.ACTION_ShakeUtils_UNLOCK));
    }
}

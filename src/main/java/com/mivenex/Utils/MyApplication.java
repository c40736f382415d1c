/*
 * Sets up the app-wide singleton and its Bluetooth and beacon scanning when the main process
 * starts. onCreate returns early in any other process; otherwise it initializes storage, command
 * building, lifecycle tracking and push, then calls initBle. initBle configures the AltBeacon
 * BeaconManager and makes this object the receiver for non-beacon LE scan results. Each result
 * goes through onNonBeaconLeScan, which records when the address was seen, restarts the polling
 * thread through checkThread if it has stalled, and may start a connect through BluetoothControl.
 * Most static helpers go through mInstance, so they depend on the constructor having run.
 */
package com.mivenex.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.mivenex.Activity.AppForeBackStatusCallback;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdBuilder;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.IData;
import com.mivenex.Formatter.IFormatter;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.BluetoothLeService;
import com.mivenex.export.UtilsVar;
import com.mivenex.push.PushUtils;

import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconIntentProcessor;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.altbeacon.beacon.service.scanner.NonBeaconLeScanCallback;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;


public class MyApplication  extends MultiDexApplication
  implements
        BootstrapNotifier,
        NonBeaconLeScanCallback,
        BeaconConsumer {
  public static boolean gsActive = false;
  private long mLastTime = 0;
  Timer mTimer = null;
  int _locked = 0;
  MediaUtil mutils;
  CmdBuilder cmdbuild;
  public static boolean initbugly = false;

  /**
   * Set in the constructor as well as in onCreate, so getInstance returns this object even in a
   * process where onCreate returns early.
   */
  static private MyApplication mInstance ;

  public MyApplication() {
    mInstance = this;
  }

  /**
   * When set, onNonBeaconLeScan hands each non-null device to this callback and returns before its
   * own name check and connect logic.
   */
  private BleCallback _blecb;
  public interface BleCallback {
    void addBle(String btname, String btmac);
  }

  private boolean _initble = false;

  /**
   * Time of the last connect attempt or BLE (re)initialization. onNonBeaconLeScan only connects
   * more than 1300 ms after it.
   */
  private long lastime = 0;
  /**
   * Name seen by the last scan that passed the connect checks. A connect needs this to match the
   * current device name. onDisconnect clears it.
   */
  private String ble_tid = "";

  private int retry = 1;
  private int delay = 1000; // 1 s

  private AppForeBackStatusCallback _forcebackground;
  private BluetoothLeService _bleSrv;
  private BackgroundPowerSaver backgroundPowerSaver;
  private BeaconManager beaconManager;
  private Intent intent;
  private Region region;
  private RegionBootstrap regionBootstrap;
  private int _init = 1;
  /**
   * Heartbeat of the polling thread, refreshed on every loop pass. checkThread reads it to decide
   * whether the thread is still alive.
   */
  private long _stimer = 0;
  private long _updimer = 0;
  /**
   * Generation counter for polling threads. Each thread copies it at creation and stops once it
   * changes.
   */
  private long _sseq = 0;
  /**
   * Maps a device address to the time of its latest scan. Entries are added or overwritten but
   * never removed in this class.
   */
  private Map<String, Long> _btscans = new TreeMap<>();
  private long _ldisconn = 0;

  /**
   * Returns the last scan time in ms for the key, or 0 if it was never seen, so a caller can
   * compare it with the current time.
   */
  public long getBleOnline(String statid){
    if(_btscans.containsKey(statid)){
      return _btscans.get(statid);
    }
    return 0;
  }

  private Thread mCheckThread;
  /**
   * Locking on the application instance keeps concurrent scan callbacks from starting two threads.
   * Example: the thread last ticked at 10000 and a scan arrives at 11600. 1600 > 1500, so _sseq
   * goes from 1 to 2, the old thread (seq 1) leaves its loop after its current sleep, and a new
   * thread starts.
   */
  public void checkThread(){
    MyApplication app = MyApplication.getInstance();
    long ctm = 0;
    if(app == null) return;
    synchronized (app) {
        ctm = System.currentTimeMillis();
      if (mCheckThread != null && (ctm - _stimer) < 1500) return;
      if(ctm - _stimer > 1500) {
        _sseq++;
        // the thread keeps running until a newer one bumps the sequence
        mCheckThread = new Thread() {
          long seq = _sseq;

          public void run() {
            while(seq == _sseq || _sseq == 0) {
              _stimer = System.currentTimeMillis();
              BLESend.checkThread();
              // The loop ticks every 500 ms, but the field refresh is limited to once every 3 s.
              // While in the background it only logs.
              if (_stimer - _updimer > 3 * 1000) {// 3 s
                _updimer = _stimer;
                if (!UtilsField.background()) {
                  ViewHelper.updateField(0, null);
                } else {
                  LogManager.e("ontimer", "" + isBackground());
                }
              }
              try {
                Thread.sleep(500);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }
        };
        mCheckThread.start();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    long tm = System.currentTimeMillis();

    // Android calls onCreate once per process. Comparing the process name with packName keeps
    // initialization to the one process with that name.
    String processName = Utils.getProcessName(this, android.os.Process.myPid());

    if(processName ==null) return;
    Log.e("processName", processName);
    if(!processName.equals(packName())) return;

    Server.checkDomain();

    mInstance = this;

    mutils = new MediaUtil(this);
    SpUtil.getInstance().init(this);
    DbUtil.getInstance();
    cmdbuild = new CmdBuilder(this);
    _forcebackground = new AppForeBackStatusCallback();
    this.registerActivityLifecycleCallbacks(_forcebackground);
    UtilsApp.init();
    PushUtils.initApplication(this);
    // A failure in initBle resets _initble so that a later call can try the setup again.
    try {
      initBle();
    } catch (Exception e) {
      e.printStackTrace();
      _initble = false;
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
  }

  public static MyApplication getInstance() {

    return mInstance;
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    BluetoothControl.unregisterReceiver(this);
    unregisterReceiver(BluetoothControl.mGattUpdateReceiver);
    DbUtil.getInstance().clear();

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * The process is killed right after the launch request, so MainActivity comes up in a fresh
   * process.
   */
  public static void reStartApp(){
    Intent intent = new Intent(getInstance(), MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getInstance().startActivity(intent);
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  /**
   * Reports background when lifecycle tracking was never set up, as in a process where onCreate
   * returned early.
   */
  public static boolean isBackground() {
    if (getInstance()._forcebackground != null) {
      return getInstance()._forcebackground.isBackground();
    } else return true;
  }

  public static void setForceground() {
    if (getInstance()._forcebackground != null) {
      getInstance()._forcebackground.setForceground();
    }
  }

  /**
   * Exceptions from initBugly are caught so third-party setup cannot break the caller.
   */
  public void loadThird(){
    try {
      initBugly();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void onSaveInstanceState(Bundle outState) {
    AssetsUtil.clear();
  }

  public void onRestoreInstanceState(Bundle inState) {
  }

  /**
   * Synchronized and guarded by _initble so the setup runs once. The flag is set before the work,
   * so a nested call returns at once.
   */
  synchronized
  public void initBle() {
    if(_initble) return;
    _initble = true;
    UtilsField.updateBtSt();
    _bleSrv = new BluetoothLeService();
    BluetoothControl.init();
    BluetoothControl.checkBLE(mInstance);
    BluetoothControl.registerReceiver(mInstance);

    beaconManager = BeaconManager.getInstanceForApplication(mInstance);

    //In order to use RangingNotifier, you must disable scheduled jobs:
    beaconManager.setEnableScheduledScanJobs(false);
    beaconManager.setBackgroundMode(false);
    // With a custom layout configured, the default parsers are replaced by it and RSSI is averaged
    // over samples at most 1 s old. With an empty layout the library's default parsers stay.
    if (! UtilsField.ibeaconLayout().isEmpty()) {
      Log.e("lzhibeaon", UtilsField.ibeaconLayout());
      beaconManager.getBeaconParsers().clear();
      beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(UtilsField.ibeaconLayout()));
      org.altbeacon.beacon.BeaconManager.setRssiFilterImplClass(org.altbeacon.beacon.service.RunningAverageRssiFilter.class);
      RunningAverageRssiFilter.setSampleExpirationMilliseconds(1000);
    }

    try {
      // The region's identifiers are all null, so it matches any beacon the configured parsers
      // accept.
      region = new Region("com.mivenex." + Distribute.getDistribute(), null, null,  null);
      regionBootstrap = new RegionBootstrap(mInstance, region);
      // In the background the scan runs 8 s and then pauses 3 s. In the foreground it runs 10 s
      // and then pauses 2 s.
      beaconManager.setBackgroundBetweenScanPeriod(3000); // 3s查询
      beaconManager.setBackgroundScanPeriod(8000);
      beaconManager.setForegroundBetweenScanPeriod(2000);
      beaconManager.setForegroundScanPeriod(10000);

      // Starting services directly can throw IllegalStateException while the app may not start
      // background services. Catching it here lets binding still go ahead.
      try {
        Intent intent = new Intent(getInstance().getApplicationContext(), BeaconService.class);
        getInstance().getApplicationContext().startService(intent);

        Intent intent1 = new Intent(getInstance().getApplicationContext(), BeaconIntentProcessor.class);
        getInstance().getApplicationContext().startService(intent1);
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }

      beaconManager.bind(mInstance);

      // Every LE result that no parser recognizes is then delivered to onNonBeaconLeScan.
      beaconManager.setNonBeaconLeScanCallback(mInstance);
      regionBootstrap.addRegion(region);

      setBleBgForce(); // 设置前台服务
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
    LogManager.setVerboseLoggingEnabled(true);

    // Starting the cooldown here delays the first connect until 1300 ms after setup.
    lastime = System.currentTimeMillis();
  }

  public static void startBleBgForce() {
    getInstance().setBleBgForce();
  }
  /**
   * Needs the main activity (for the icon and launch class) and the beacon manager, otherwise it
   * does nothing. Foreground scanning is turned on only when bleForeground and btpke are both
   * true, and turned off otherwise.
   */
  public void setBleBgForce() {
    if(ConfigActivity._mainActivity == null) return;
    if(beaconManager == null) return;
    if(UtilsField.bleForeground() && UtilsField.btpke()) {
      setForcegroundService();
    } else {
      beaconManager.disableForegroundServiceScanning();
    }
  }

  public static void startForcegroundService() {
    getInstance().setForcegroundService();
  }

  public void setForcegroundService() {
    if(UtilsField.bleForeground() &&
            beaconManager != null && ConfigActivity._mainActivity != null) {
      try {
        // On API 26+, channel "1" is created and attached because a notification there must name a
        // channel. The older branch builds the notification without a channel or title.
        if (Build.VERSION.SDK_INT >= 26) {
          Notification.Builder builder = new Notification.Builder(getInstance());
          builder.setSmallIcon(ConfigActivity._mainActivity.getIcon());
          builder.setContentTitle(Lang.get("lang.tips.blefore"));
          String cid = "com.mivenex." + Distribute.getDistribute();
          NotificationChannel notificationChannel = new NotificationChannel("1", cid, NotificationManager.IMPORTANCE_HIGH);
          NotificationManager notificationManager = (NotificationManager) getInstance().getSystemService(
                  Context.NOTIFICATION_SERVICE);
          notificationManager.createNotificationChannel(notificationChannel);
          builder.setChannelId("1");
          Intent intent = new Intent(getInstance(), ConfigActivity._mainActivity.getMainClass());
          PendingIntent pendingIntent = PendingIntent.getActivity(getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
          builder.setContentIntent(pendingIntent);
          beaconManager.enableForegroundServiceScanning(builder.build(), 6366038); // 注意Build.noti不为空
        } else {
          Notification.Builder builder = new Notification.Builder(getInstance());
          builder.setSmallIcon(ConfigActivity._mainActivity.getIcon());
          Intent intent = new Intent(getInstance(), ConfigActivity._mainActivity.getMainClass());
          PendingIntent pendingIntent = PendingIntent.getActivity(getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
          builder.setContentIntent(pendingIntent);
          beaconManager.enableForegroundServiceScanning(builder.build(), 6366038); // 注意Build.noti不为空
        }
      } catch (NullPointerException e) {
        e.printStackTrace();
      } catch (Exception e ) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Unlike initBle, this adds the layout parser without clearing the existing ones. An empty
   * layout clears all parsers. The connect cooldown also restarts.
   */
  public void reinitBle() {
    if(beaconManager == null) return;
    if (! UtilsField.ibeaconLayout().isEmpty()) {
      beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(UtilsField.ibeaconLayout()));
      org.altbeacon.beacon.BeaconManager.setRssiFilterImplClass(org.altbeacon.beacon.service.RunningAverageRssiFilter.class);
      RunningAverageRssiFilter.setSampleExpirationMilliseconds(1000);
    } else {
      beaconManager.getBeaconParsers().clear();
    }

    lastime = System.currentTimeMillis();
  }

  /**
   * With ble_tid cleared, the next device must again pass the name check twice before a connect.
   */
  public void onDisconnect() {
    retry = 0;
    ble_tid = "";
  }

  public void setBleConTID(String btname) {
    ble_tid = btname;
  }

  public boolean lockBle(){
    return false;
  }

  public void onConnecting() {
  }

  public void onBleStopScan() {
  }

  public void onConnected() {
  }

  public void setConnected() { }
  public void setDisconnect(){ }
  public void setBleConn(long bstate){ }

  public void onSacnStart() {
  }

  @Override
  public void didEnterRegion(Region region) {
    Log.e("lzhIBeacon", "didEnterRegion");
  }

  @Override
  public void didExitRegion(Region region) {
    Log.e("lzhIBeacon", "didExitRegion");
  }

  @Override
  public void didDetermineStateForRegion(int state, Region region) {
    Log.e("lzhIBeacon", "didDetermineStateForRegion");
  }

  @Override
  public void onBeaconServiceConnect() {

  }

  public void setBleCallback(BleCallback cb){
    _blecb = cb;
  }

  public void setBtIdle(long timout){
    BluetoothControl.disconnect();
  }

  @Override
  public void onNonBeaconLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    long ctm = System.currentTimeMillis();
    checkThread();
    if (device == null)
      return;
    if(_blecb!=null){
      _blecb.addBle(device.getName(), device.getAddress());
      return;
    }


    String btname = device.getName();
    if (btname == null || btname.isEmpty())
      return;

    byte[] sreg = scanRecord;
    int slen = Hex.bytesToHexString(sreg).length();
    // The last-seen time is recorded for every named device, before any connect check.
    _btscans.put(device.getAddress(), ctm);
    // Example: lastime is 5000 and the same name arrives at 6000, 6400 and 6500. At 6000 only 1000
    // ms have passed, so nothing happens. At 6400 the name is stored in ble_tid. At 6500 it
    // matches, so the code connects and lastime becomes 6500.
    if(BluetoothControl.checkDevice(device) && UtilsField.bleEnable() && UtilsField.supportBtBle() && (int) (ctm - lastime) > 1300){
      // the same name has to be seen twice in a row before connecting
      if (!ble_tid.equals(btname)) {
        ble_tid = btname;
        return;
      }
      retry++;
      lastime = ctm;
      // The raw scan record goes to BLESend and the address is stored under the current tid before
      // connect is called.
      BLESend.scanRecord = sreg;
      UtilsVar.setBTMac(UtilsField.tid(), device.getAddress());
      setConnected();
      BluetoothControl.connect();
    }
    // While connected, each scanned device is passed to checkDevice again and the result is
    // ignored.
    if(BluetoothControl.isConnected()){

      BluetoothControl.checkDevice(device);
    }
  }

  public static void initData(Map<String, IData> dtlist){

  }

  public static void initFormatter(Map<String, IFormatter> dfmts){

  }

  public String distribute(){
    return "";
  }

  /**
   * onCreate compares this against the process name. With an empty distribute() it is "com.mivenex.".
   */
  public String packName(){
    return "com.mivenex." + distribute();
  }

  public void initAction(TreeMap<String, Class> omap){

  }

  public void initController(TreeMap<String, ControllerHelper.CfgCreator> omap){
    
  }

  public void initViewCreateor(Map<String, Class> omap){

  }

  public static boolean isActivie() {
    return gsActive;
  }


  /**
   * Uses isScreenOn below API 21 and isInteractive from 21 on. Returns false when no PowerManager
   * is available.
   */
  public static boolean isScreenOn() {
    PowerManager localPowerManager = (PowerManager) mInstance.getSystemService("power");
    boolean bool = false;
    if (localPowerManager != null) {
      if (Build.VERSION.SDK_INT < 21)
        bool = localPowerManager.isScreenOn();
      else
        bool = localPowerManager.isInteractive();
    }
    return bool;
  }

  /**
   * The static initbugly flag limits the body to one run per process.
   */
  public void initBugly(){
    String buglyid = UtilsApp.gsAppCfg().get("application.third.bugly.android");
    if(initbugly) return;
    initbugly = true;
    if(buglyid.isEmpty()) return;
  }

}

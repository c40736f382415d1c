/*
 * Keeps one Bluetooth LE GATT connection for a host Service. It opens the connection by address or
 * by device, turns GATT callbacks into its own connection state and timestamps, and hands events
 * to receivers by calling their onReceive directly on the calling thread. Writes go to the write
 * or control characteristic found through BluetoothControl UUIDs. A retry map keyed by the hex
 * payload lets onCharacteristicWrite resend failed writes. After each connect, waitService and
 * then checkService check that the expected characteristics are present; they re-run discovery
 * and, if still missing, force a disconnect and a delayed reconnect. State changes mostly run
 * under this instance's monitor, which the connection-state callback also takes.
 */
package com.mivenex.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;
import android.util.Log;

import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.logging.LogManager;

public class BluetoothLeService {

	/**
	 * Set only by the Service constructor and cleared in onDestroy; the static onLeScan hook
	 * reaches the live instance through it, so the no-argument constructor leaves it untouched.
	 */
	public static BluetoothLeService _me;
	
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Own copy of the BluetoothProfile state. The connect methods set it to CONNECTING before any
	 * callback arrives, the callbacks and disconnect methods overwrite it, and the write methods
	 * send only while it is CONNECTED.
	 */
	private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	/**
	 * Incremented once per Service-backed construction and never reset here.
	 */
	public int mRunFlag = 0;

    /**
     * Default action strings; checkReceiver replaces all of them before the receiver's filter is
     * built, and the two shake actions are never added to that filter.
     */
    public static String ACTION_ShakeUtils_LOCK  = "com.example.bluetooth.le.ACTION_ShakeUtils_LOCK";
    public static String ACTION_ShakeUtils_UNLOCK = "com.example.bluetooth.le.ACTION_ShakeUtils_UNLLOCK";
    
	public static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static String ACTION_DATA_AVAILABLE = "com.example.blue4ftooth.le.ACTION_DATA_AVAILABLE";
	public static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
	
	/**
	 * Static, so it counts DISCONNECTED callbacks for the current GATT across every instance;
	 * callbacks from a superseded GATT return before reaching the increment.
	 */
	static int disconnectCount = 0;

	/**
	 * Counts control-characteristic values received while BLESend.isValid() is false; it is reset
	 * on each connect, and once it passes 4 every further such value calls disconnect.
	 */
	private long conn_exp = 0;
	/**
	 * Time of the last successful RSSI read, zeroed with _cntssi on every connect attempt and
	 * connection change.
	 */
	private long _tmrssi=0;
	private long _tmsssi=0;
	private long _cntssi=0;
	/**
	 * Times of the most recent disconnect and connect callbacks.
	 */
	private long _tmdis=0;
	private long _tmcon=0;
	public boolean mCrash=false;
	private boolean mConnected=false;
	
	public String mAddr = "";
	public String mTid;
	public BluetoothDevice _device;
	public void setCrash(boolean b){
		mCrash= b;
	}
	public int connState(){
		return mConnectionState;
	}
	
	/**
	 * Bound to the Looper of the thread that builds the instance; the callback handles no
	 * messages, so only the runnables posted by waitService and checkService run here.
	 */
	Handler hServiceWait = new Handler(Looper.myLooper(), new Handler.Callback(){
		public boolean handleMessage(Message m){
			return false;
		}
	});

	/**
	 * tmchk2 is stamped when checkService is scheduled or acts, tmchk1 when waitService is. A
	 * checkService runnable proceeds only while tmchk1 <= tmchk2, so a newer waitService cycle
	 * cancels the older second-stage check.
	 */
	long tmchk2=0;
	long tmchk1=0;
	/**
	 * Second-stage check, run 1600 ms after the call. With one call at t=0 the runnable fires at
	 * 1600, and 1600 - 0 > 1300 lets it act. If a second call came at t=500, the first runnable
	 * sees 1100 and skips, and the second fires at 2100 and acts.
	 */
	private void checkService(){
		tmchk2 = System.currentTimeMillis();
		hServiceWait.postDelayed(new Runnable(){
			public void run() {
				long tnow = System.currentTimeMillis();
				// Acts only if the characteristics are still missing, no later checkService call
				// has come within 1300 ms, and waitService has not acted since this check was
				// scheduled. The services are re-read first, and the method returns without
				// disconnecting if that finds the characteristics.
				if((BluetoothControl.checkCharatis()==false)
					&&(tnow-tmchk2>1300)
					&&(tmchk1<=tmchk2)) {
					// Restamping at firing time makes any other pending checkService runnable that
					// fires within 1300 ms skip, so one missing-characteristic episode triggers
					// one forced reconnect.
					tmchk2 = System.currentTimeMillis();
					LogManager.i(TAG, "Connected checkReceiver 2. disconnect");
					try {
						if (mBluetoothGatt != null) {
							List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
							BluetoothControl.displayGattServices(gattServices);
							if(BluetoothControl.checkCharatis()) {
								return;
							}
							// disconnectForce closes the GATT at once, which lets delayConnect's
							// null-GATT test pass when it reconnects 200 ms later to the stored
							// MAC.
							disconnectForce();
							delayConnect();
						}
					}
					catch (Exception v) {
					}
				}
			}
		}, 1600);
	}

	/**
	 * First stage, 1600 ms after a connect. If the characteristics are still absent, it re-reads
	 * the cached services and asks for discovery again. It then schedules checkService, which
	 * forces a reconnect if they remain absent.
	 */
	private void waitService(){
		tmchk1 = System.currentTimeMillis();
		hServiceWait.postDelayed(new Runnable(){
			public void run() {
				long tnow = System.currentTimeMillis();
				if((BluetoothControl.checkCharatis()==false)
				        &&(tnow-tmchk1>1300)
				        ){
					tmchk1 = System.currentTimeMillis();
					LogManager.i(TAG, "Connected checkReceiver 1.");
					try {
						if (mBluetoothGatt != null) {
							List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
							BluetoothControl.displayGattServices(gattServices);
							if(BluetoothControl.checkCharatis()) {
								return;
							}
							mBluetoothGatt.discoverServices();
						}
					}
					catch (Exception v) {
					}
					// Reached only when this check acted and the re-read did not find the
					// characteristics, because the early return inside the try skips it.
					checkService();
				}
			}
		}, 1600);
	}
	
    /**
     * Delivers the intent synchronously on the caller's thread (a binder thread for GATT
     * callbacks) to this instance's receiver and then to BluetoothControl's. The two are guarded
     * separately so an exception in the first still lets the second run; _srv is passed as the
     * Context.
     */
    private void broadcastUpdate(final String action) {
	    final Intent intent = new Intent(action);
	    try {
	        if(BluetoothLeService.this.mGattUpdateReceiver!=null) {
	            BluetoothLeService.this.mGattUpdateReceiver.onReceive(_srv, intent);
		    }
	    }
	    catch (Exception e){
	        e.printStackTrace();
	        LogManager.e("Broadcast",e.toString());
	    }
	    try {
	        if(BluetoothControl.mGattUpdateReceiver!=null) {
	            BluetoothControl.mGattUpdateReceiver.onReceive(_srv, intent);
		    }
	    }
	    catch (Exception e){
	        LogManager.e("Broadcast",e.toString());
	    }
    }
	
	/**
	 * Hex-encodes the characteristic value as two uppercase digits per byte. %02X treats a
	 * negative byte as unsigned, so {0x0A, (byte)0xFF} gives "0AFF". The string goes under
	 * EXTRA_DATA, and the intent is delivered only if some branch encoded a non-empty value.
	 */
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		long tnow = System.currentTimeMillis();
		boolean bsend=false;
		byte[] data;
		// Matching is by substring of the UUID string. This test is separate from the if-else
		// chain below, so a value that matches the write UUID but not the control UUID is encoded
		// again by the final else branch.
		if (characteristic.getUuid().toString().indexOf(BluetoothControl.MY_SERVICE_UUID_WRITE) >= 0){ 
			final byte[] data2 = characteristic.getValue();
			if (data2 != null && data2.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(data2.length);
				for(byte byteChar : data2)
					stringBuilder.append(String.format("%02X", byteChar));
				intent.putExtra(EXTRA_DATA, stringBuilder.toString());
				bsend=true;
			}
		}
		if (characteristic.getUuid().toString().indexOf(BluetoothControl.MY_SERVICE_UUID_CTRL) >= 0){ 
			final byte[] data2 = characteristic.getValue();
			if (data2 != null && data2.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(data2.length);
				for(byte byteChar : data2)
					stringBuilder.append(String.format("%02X", byteChar));
				LogManager.i("EXTRA_DATA",mConnectionState+":"+stringBuilder.toString());
				intent.putExtra(EXTRA_DATA, stringBuilder.toString());
				bsend=true;
				// With conn_exp reset to 0 on connect, the fifth control value received while
				// BLESend.isValid() is false makes it 5 and calls disconnect.
				if(!BLESend.isValid()){
					conn_exp++;
					if(conn_exp>4) {
						disconnect();
					}
				}
			}
		}
		else if (BluetoothControl.UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
			// The format is chosen from bit 0x01 of the characteristic's properties, and the value
			// is read at offset 1. This branch only logs it: bsend stays false, so nothing is
			// delivered.
			int flag = characteristic.getProperties();
			int format = -1;
			if ((flag & 0x01) != 0) {
				format = BluetoothGattCharacteristic.FORMAT_UINT16;
				Log.d(TAG, "Heart rate get UINT16.");
			} else {
				format = BluetoothGattCharacteristic.FORMAT_UINT8;
				Log.d(TAG, "Heart rate get UINT8.");
			}
			final int heartRate = characteristic.getIntValue(format, 1);
			Log.d(TAG, String.format("Received heart rate: %d", heartRate));
		}
		else {
			data = characteristic.getValue();
			if (data != null && data.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(data.length);
				for(byte byteChar : data)
					stringBuilder.append(String.format("%02X", byteChar));
				LogManager.i("EXTRA_DATA",mConnectionState+":"+stringBuilder.toString());
				intent.putExtra(EXTRA_DATA, stringBuilder.toString());
				bsend=true;
			}
		}
		// Null or empty values and the heart-rate branch leave bsend false, so no receiver is
		// called for them.
		if(bsend) {
		    try {
		        if(BluetoothLeService.this.mGattUpdateReceiver!=null) {
		            BluetoothLeService.this.mGattUpdateReceiver.onReceive(_srv, intent);
		        }
		    }
		    catch (Exception e){
		        e.printStackTrace();
		        LogManager.e("Broadcast",e.toString());
		    }
		    try {
		        if(BluetoothControl.mGattUpdateReceiver!=null) {
		            BluetoothControl.mGattUpdateReceiver.onReceive(_srv, intent);
		        }
		    }
		    catch (Exception e){
		        e.printStackTrace();
		        LogManager.e("Broadcast",e.toString());
		    }
		}
	}

	/**
	 * Rebuilds every action and extra string with the Distribute.getDistribute() value. The
	 * strings are static, so this affects all instances, and it must run before
	 * makeGattUpdateIntentFilter and before MyBroadcastReceiver compares actions.
	 */
	public static void checkReceiver(){
        ACTION_ShakeUtils_LOCK = "com.mivenex."+ Distribute.getDistribute()+".ble.ACTION_SHAKE_LOCK";
        ACTION_ShakeUtils_UNLOCK = "com.mivenex."+ Distribute.getDistribute()+".ble.ACTION_SHAKE_UNLOCK";
        ACTION_GATT_CONNECTED = "com.mivenex."+ Distribute.getDistribute()+".ble.ACTION_GATT_CONNECTED";
        ACTION_GATT_DISCONNECTED = "com.mivenex."+ Distribute.getDistribute()+".ble.ACTION_GATT_DISCONNECTED";
        ACTION_GATT_SERVICES_DISCOVERED = "com.mivenex."+ Distribute.getDistribute()+".ble.ACTION_GATT_SERVICES_DISCOVERED";
        ACTION_DATA_AVAILABLE = "com.mivenex."+ Distribute.getDistribute()+".ble.ACTION_DATA_AVAILABLE";
        EXTRA_DATA = "com.mivenex."+ Distribute.getDistribute()+".ble.EXTRA_DATA";
	}
	public Service _srv;
	/**
	 * Ties the instance to the host Service and registers the receiver, ignoring any registration
	 * failure. It then looks up the adapter and publishes the instance as _me and on
	 * UtilsApp.gsBtCtrl(). BluetoothControl.checkAutoConnect runs last, only after both references
	 * point here.
	 */
	public BluetoothLeService(Service srv){
		Log.i("lzhBluetoothLeService", "onCreate");
		_srv = srv;
		// On a freshly built instance the field is still null, so this block runs on every
		// construction.
		if(this.mGattUpdateReceiver==null) {
            checkReceiver();
		    this.mGattUpdateReceiver = new MyBroadcastReceiver();
	        try {
	            _srv.registerReceiver(this.mGattUpdateReceiver, makeGattUpdateIntentFilter());
	        }
	        catch (Exception e){
	        }
		}
        mCrash=false;
		initialize();
		mRunFlag++;
		_me = this;
        UtilsApp.gsBtCtrl().mBluetoothLeService = this;
		BluetoothControl.checkAutoConnect();
	}

	/**
	 * Unregisters the receiver and drops the published references; it does not call close or
	 * disconnect on the GATT.
	 */
	public void onDestroy() {
		if (mGattUpdateReceiver != null) {
			_srv.unregisterReceiver(mGattUpdateReceiver);
			mGattUpdateReceiver=null;
		}
		_me = null;
        UtilsApp.gsBtCtrl().mBluetoothLeService = null;
	}

    /**
     * Registered with the system in the constructor and also called directly by broadcastUpdate.
     */
    public BroadcastReceiver mGattUpdateReceiver;

    /**
     * Mirrors connect and disconnect into mConnected and BLESend, then calls
     * UtilsField.sendUpdate(0, null). The services-discovered and data actions are accepted but do
     * nothing here.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
	    public void onReceive(Context context, Intent i){
    	    String action = i.getAction();
    	    if (ACTION_GATT_CONNECTED.equals(action)) {
    	    	BluetoothLeService.this.mConnected = true;
    	    	BLESend.setConnect(BluetoothLeService.this.mConnected);
    	    	UtilsField.sendUpdate(0,null);
    	    } 
    	    else if (ACTION_GATT_DISCONNECTED.equals(action)) {
    	    	BluetoothLeService.this.mConnected = false;
    	    	BLESend.setConnect(BluetoothLeService.this.mConnected);
    	    	BLESend.setDisConnect();
    	    	UtilsField.sendUpdate(0,null);
    	    } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
    	    	
    	    } 
    	    else if (ACTION_DATA_AVAILABLE.equals(action)) {
    	    	
    	    }
        }
    }

    /**
     * Holds only the four GATT actions, so it must be built after checkReceiver has rewritten
     * them.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;
    }


	/**
	 * Re-fetches the manager and adapter on every call; the connect, disconnect and notification
	 * methods call it first. It returns false, leaving earlier values in place, if either is
	 * unavailable.
	 */
	public boolean initialize() {
		mBluetoothManager = (BluetoothManager)_srv.getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null) {
			LogManager.e(TAG, "Unable to initialize BluetoothManager.");
			return false;
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			LogManager.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}    
	
	/**
	 * Passed to every connectGatt call here, so all GATT events for this instance arrive through
	 * it.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Takes the same monitor as the synchronized methods, so connection-state changes
			// never interleave with connect, disconnect or writes.
			synchronized(BluetoothLeService.this){
				long tnow = System.currentTimeMillis();
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					BluetoothDevice dev = gatt.getDevice();
					_tmrssi = 0L;
					_cntssi = 0;
					try {
						_device = dev;
						mBluetoothGatt = gatt;
					}
					catch (Exception v){
						gatt.close();
						disconnect();
						Log.e("lzhevt connected","5 invalid gatt:"+mConnectionState);
						return;
					}
					MyApplication.getInstance().onConnected();
					conn_exp = 0;
					// CONNECTED is announced before service discovery finishes; waitService then
					// checks 1600 ms later that the needed characteristics exist.
					String intentAction = ACTION_GATT_CONNECTED;
					mConnectionState = BluetoothProfile.STATE_CONNECTED;
					broadcastUpdate(intentAction);
					LogManager.i(TAG, "Connected to GATT server.");
					// Attempts to discover services after successful connection.
					Log.i(TAG, "Attempting to start service discovery:" +
							mBluetoothGatt.discoverServices());
					waitService();
					MyApplication.getInstance().checkThread();
					// Zeroing conntime clears the 3000 ms connect throttle for the next attempt.
					commtime = 0;
					conntime = 0;
					_tmcon = tnow;
					_discount = 0;
				} 
				else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// A disconnect from a GATT that is no longer current is closed and ignored, so
					// it cannot reset the state of the newer connection.
					if (mBluetoothGatt != null && mBluetoothGatt != gatt) {
						gatt.close();
						return;
					}
					disconnectCount++;
					mBluetoothGatt = null;
					gatt.close();
					_tmrssi=0L;
					_cntssi=0;
					MyApplication.getInstance().onDisconnect();
					String intentAction = ACTION_GATT_DISCONNECTED;
					LogManager.i(TAG, "Disconnected from GATT server.");
					commtime = tnow;
					conntime = 0;
					mConnectionState = BluetoothProfile.STATE_DISCONNECTED; 
					broadcastUpdate(intentAction);
					// Auto-connect is consulted only after the state is back to DISCONNECTED and
					// the disconnect has been announced.
					BluetoothControl.checkAutoConnect();
					_tmdis = tnow;
				} 
				else if (newState == BluetoothProfile.STATE_DISCONNECTING){
					mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
				}
				else if (newState == BluetoothProfile.STATE_CONNECTING){
					mConnectionState = BluetoothProfile.STATE_CONNECTING;
				}
			}
		}
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Failed discovery is only logged; the waitService and checkService timers handle the
			// retry.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			long tcur = System.currentTimeMillis();
			if (status == BluetoothGatt.GATT_SUCCESS) {
				_tmrssi = System.currentTimeMillis();
				_cntssi = 0;
				UtilsApp.gsIbeacon().addRssi(rssi);
			} 
			else {
				LogManager.e("BLE RSSI " , "onReadRemoteRssi"+status);
			}
		}
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status) {
			// Read results are delivered the same way as notifications.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
				LogManager.e("BLE Send " , "onCharacteristicRead"+status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] data = characteristic.getValue();
			String sDat = "";
			int resend=0;
			if (data != null && data.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(data.length);
				for(byte byteChar : data)
					stringBuilder.append(String.format("%02X", byteChar));
				sDat = stringBuilder.toString();
			}
			if(status != BluetoothGatt.GATT_SUCCESS){
				if(retryList.containsKey(sDat))
					resend = retryList.get(sDat);
				if(resend>0) {
					writeCharacteristic(characteristic,sDat,resend-1);
					LogManager.e("BLE notify" , "resend failed "+ status+sDat);
				}
				else {
					LogManager.e("BLE notify" , "Send failed"+ status+sDat);
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			long tnow = System.currentTimeMillis();
			if(tnow-tmsend>3*1000
					&&UtilsField.btShake()){
				BluetoothControl.checkShake();
			}
			if(!BluetoothControl.isConnected()){
				MyApplication.getInstance().onConnected();
				mConnectionState = BluetoothProfile.STATE_CONNECTED;
				String intentAction = ACTION_GATT_CONNECTED;
				broadcastUpdate(intentAction);
			}
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,BluetoothGattDescriptor descriptor,int status) {
			// Any status other than 0 (GATT_SUCCESS) is logged as a failure.
			if(status!=0)
				Log.e("lzhBLE Send " , "onDescriptorWrite failed:"+status);
		}
		@Override
		public void onDescriptorRead(BluetoothGatt gatt,BluetoothGattDescriptor descriptor,int status) {
			if(status!=0)
				Log.e("lzhBLE Send " , "onDescriptorRead failed:"+status);
		}
		@Override
		public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
			Log.e("lzhBluetoothActivity", "onPhyUpdate");
		}
		@Override
		public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
			Log.e("lzhBluetoothActivity", "onPhyRead");
		}
	};
	/**
	 * Time of the last refresh that was actually invoked; 0 means none yet.
	 */
	public long _tmrefcache=0;

	/**
	 * commtime is stamped on connect attempts, disconnect callbacks and check-triggered
	 * reconnects, and disconnect copies it into tmsend. conntime is the last connect attempt, used
	 * for the 3000 ms throttle.
	 */
	public long commtime = 0;
	public long conntime = 0;
	long _discount=0;
	/**
	 * Time set through setBleFind; checkconnect retries only within 30 s of it.
	 */
	public long st_blescan=0;
	/**
	 * mHandler runs delayConnect and mCheck runs the connect and disconnect checks, both on the
	 * constructing thread's Looper.
	 */
	protected final Handler mHandler = new Handler(Looper.myLooper());
	protected final Handler mCheck = new Handler(Looper.myLooper());
	public long _isautoconn=0;

	/**
	 * Maps a hex payload to the number of resends left, for onCharacteristicWrite.
	 */
	public Map<String,Integer> retryList = new ArrayMap<String, Integer>();
	/**
	 * retry_count counts consecutive rejected string writes, and retry_time marks the first of
	 * them; a successful write resets the count.
	 */
	public int retry_count = 0;
	protected long retry_time = 0;

	public long _tlescan;
	/**
	 * Stamps only the scan time; it leaves _srv and the adapter unset and neither registers the
	 * receiver nor publishes the instance.
	 */
	public BluetoothLeService()
	{
		_tlescan = System.currentTimeMillis();
	}
	/**
	 * Calls the hidden BluetoothGatt.refresh through reflection, at most once a minute after an
	 * invoked refresh. _tmrefcache changes only when a GATT was present and the call ran, so
	 * skipped or failed attempts start no throttle.
	 */
	public void refreshDeviceCache() {
	    synchronized (BluetoothLeService.this) {
            long time = System.currentTimeMillis();
            if (time - _tmrefcache < 1000 * 60 && _tmrefcache > 0)
                return;
            try {
                Method localMethod = BluetoothGatt.class.getMethod("refresh");
                if ((localMethod != null) && (mBluetoothGatt != null)) {
                    boolean bool = ((Boolean) localMethod.invoke(mBluetoothGatt)).booleanValue();
                    LogManager.i("blesrv", "refreshDeviceCache, is success:  " + bool);
                    _tmrefcache = time;
                }
            } catch (Exception localException) {
                LogManager.i("blesrv", "exception occur while refreshing device: " + localException.getMessage());
                localException.printStackTrace();
            }
        }
	}
	/**
	 * 200 ms later, reconnects to the MAC stored for UtilsField.tid() unless a GATT already exists
	 * or that MAC is empty. The method's lock covers only the posting; the runnable takes the
	 * monitor itself.
	 */
	public synchronized void delayConnect(){
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized(BluetoothLeService.this){
					if (mBluetoothGatt != null)
						return;
					String mac = UtilsVar.getBTMac(UtilsField.tid());
					if (!mac.isEmpty())
					{
						LogManager.i("action", "do async connect"+mac);
						_device = mBluetoothAdapter.getRemoteDevice(mac);
						long tnow = System.currentTimeMillis();
						commtime=tnow;
						mConnectionState = BluetoothProfile.STATE_CONNECTING;
						if(Build.VERSION.SDK_INT>=23)
							mBluetoothGatt = _device.connectGatt(_srv, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
						else
							mBluetoothGatt = _device.connectGatt(_srv, false, mGattCallback);
					}
				}
			}
		}, 200);
	}
	/**
	 * After 3900 ms (13 * 300), forces a disconnect and a delayed reconnect if the state is still
	 * not CONNECTED.
	 */
	public void checkConnect(){
		mCheck.postDelayed(new Runnable(){
	        public void run() {
	            if(connState()!=BluetoothProfile.STATE_CONNECTED){
				    commtime = System.currentTimeMillis();
		            LogManager.i("action", "check ducname connect");
		            BluetoothLeService.this.disconnectForce();
                    BluetoothLeService.this.delayConnect();
                }
		    }
		}, 13*300);		
	}
	/**
	 * Of the four BluetoothProfile states, only DISCONNECTING passes this test, so it retries only
	 * a disconnect still pending after 3900 ms.
	 */
	public void checkDisconnect(){
		mCheck.postDelayed(new Runnable(){
	        public void run() {
	            if((connState()!=BluetoothProfile.STATE_DISCONNECTED)
	                    &&(connState()!=BluetoothProfile.STATE_CONNECTED)
	                    &&(connState()!=BluetoothProfile.STATE_CONNECTING)
	                    ) {
	                commtime = System.currentTimeMillis();
		            LogManager.i("action", "check disconnect disconnect");
		            BluetoothLeService.this.disconnectForce();
                    BluetoothLeService.this.delayConnect();
                }
		    }
		}, 13*300);		
	}
	/**
	 * Returns false when there is no adapter or device, when already CONNECTED, or when throttled.
	 * It returns true when an attempt starts or one is already pending. The tnow > 0 test always
	 * holds, so the throttle depends only on conntime. The existing-GATT path reconnects through
	 * delayConnect, which uses the stored MAC rather than this device.
	 */
	public synchronized boolean connect(final BluetoothDevice device) {
		initialize();
		_tmrssi=0;
		_cntssi=0;
		long tnow = System.currentTimeMillis();
		if (mBluetoothAdapter == null || device == null) {
			LogManager.w(TAG, "connect not initialized or unspecified address.");
			return false;
		}
		if(mConnectionState == BluetoothProfile.STATE_CONNECTED){
			LogManager.i("action", "skip connect"+device.getAddress());
			return false;
		}
		if(mBluetoothGatt == null){
			if (tnow > 0 && tnow - conntime < 3000) {
				LogManager.i("action", "skip connect"+device.getAddress());
				return false;
			}
			else {
				LogManager.i("action", "connect"+device.getAddress());
				conntime = tnow;
				mConnectionState = BluetoothProfile.STATE_CONNECTING;
				_device = device;
				if(Build.VERSION.SDK_INT>=23)
					mBluetoothGatt = _device.connectGatt(_srv, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
				else
					mBluetoothGatt = _device.connectGatt(_srv, false, mGattCallback);
				mAddr = device.getAddress();
				mTid = UtilsField.btname();
				return true;
			}
		}
		else if(tnow-conntime>3000){
			conntime = tnow;
			disconnect();
			LogManager.i("ble", "do wait disconnect:"+device.getAddress());
            delayConnect();
			return true;
		} 
		else{
			return true;
		}
	}
	public void setBleFind(long t){
		st_blescan = t;
	}
	/**
	 * While CONNECTING, and within 30 s of the last scan time, it retries the stored address at
	 * most every 3 s. For example, with the scan at t0 and conntime at t0+1000, a call at t0+5000
	 * passes both tests (5000 < 30000 and 4000 >= 3000) and calls connect(mAddr).
	 */
	public synchronized void checkconnect(){
		if(mConnectionState == BluetoothProfile.STATE_CONNECTING){
			long tnow = System.currentTimeMillis();
			if(tnow-st_blescan>30000)
				return;
			if (conntime > 0 && tnow - conntime < 3000) 
				return;
			else {
				if(!mAddr.isEmpty()) {
					LogManager.i("action", "auto check connect");
					connect(mAddr);
				}
			}
		}
	}
	/**
	 * Same flow as the device overload, but it skips the throttle when conntime is 0, tears down
	 * at 3000 ms or more, and returns false for a pending attempt inside that window.
	 */
	public synchronized boolean connect(final String address) {
		initialize();
		_tmrssi=0;
		_cntssi=0;
		long tnow = System.currentTimeMillis();
		if (mBluetoothAdapter == null || address == null) {
			LogManager.w(TAG, "connect not initialized or unspecified address.");
			return false;
		}
		if(address.isEmpty()){
			LogManager.w(TAG, "connect not initialized or unspecified address.");
			return false;
		}
		if(mConnectionState == BluetoothProfile.STATE_CONNECTED){
			LogManager.i("action", "skip connect"+address);
			return false;
		}
		if(mBluetoothGatt == null){
			if (conntime > 0 && tnow - conntime < 3000) 
			{
				LogManager.i("action", "skip connect"+address);
				return false;
			}
			else {
				conntime = tnow;
				mConnectionState = BluetoothProfile.STATE_CONNECTING;
				LogManager.i("action", "do connect to:"+address);
				// getRemoteDevice throws IllegalArgumentException for a malformed address, and it
				// is not caught here, after the state has already been set to CONNECTING.
				_device = mBluetoothAdapter.getRemoteDevice(address);
				if (_device == null) {
					return false;
				}
				if(Build.VERSION.SDK_INT>=23)
					mBluetoothGatt = _device.connectGatt(_srv, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
				else
					mBluetoothGatt = _device.connectGatt(_srv, false, mGattCallback);
				commtime = tnow;
				mAddr = address;
				mTid = UtilsField.btname();
				return true;
			}
		}
		else if(tnow-conntime>=3000){
			conntime = tnow;
			disconnect();
			LogManager.i("ble", "do wait disconnect:"+address);
            delayConnect();
			return true;
		} 
		else{
			return false;
		}
	}
	/**
	 * tmsfbg starts the 15 s RSSI-failure window, tmsflst is the last failure time, tmsfcnt counts
	 * failures less than 3.5 s apart, and tmsend is the last successful write.
	 */
	private long tmsfbg=0;
	private long tmsflst=0;
	private int tmsfcnt=0;
	private long tmsend=0;
	/**
	 * Drops the GATT reference before calling disconnect on it, so the later DISCONNECTED callback
	 * is not treated as a stale GATT; that callback closes it and announces the disconnect.
	 * Without a GATT, the state goes straight to DISCONNECTED and nothing is announced. The
	 * finally block clears the reference and flag on every path.
	 */
	public synchronized void disconnect() {
		initialize();
		try {
			BluetoothControl.setDisconnect();
			tmsend = commtime;
			if (mBluetoothAdapter == null || mBluetoothGatt == null) {
				LogManager.w("action", "disconnect not initialized");
				mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
				return;
			}
			mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
			LogManager.i("action", "disconnect");
			if (mBluetoothGatt != null) {
				BluetoothGatt bt = mBluetoothGatt;
				mBluetoothGatt = null;
				mConnected = false;
				bt.disconnect();
			}
		}
		catch (Exception v){
			mBluetoothGatt = null;
			mConnected = false;
		}
		finally {
			mBluetoothGatt = null;
			mConnected = false;
		}
	}

    /**
     * Disconnects and closes at once and announces DISCONNECTED itself, rather than relying on the
     * callback. It announces even when no GATT existed.
     */
    public synchronized void disconnectForce() {
        initialize();
        BluetoothControl.setDisconnect();
		tmsend = commtime;
		String intentAction = ACTION_GATT_DISCONNECTED;
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogManager.w("action", "force disconnect not initialized");
		    mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
		    broadcastUpdate(intentAction);
            return;
        }
        mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
		LogManager.i("action", "force disconnect");
		if (mBluetoothGatt != null) {
		    mBluetoothGatt.disconnect();
		    mBluetoothGatt.close();
		    mBluetoothGatt = null;
            mConnected = false;
		    broadcastUpdate(intentAction);
        }
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;		    
    }

	/**
	 * Closes without a disconnect call and without announcing anything, but still notifies
	 * BluetoothControl and marks the state DISCONNECTED.
	 */
	public synchronized void close() {
		BluetoothControl.setDisconnect();
		tmsend = commtime;
		mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
		if (mBluetoothGatt == null) 
		{
			LogManager.i("action", "close");
			return;
		}
		LogManager.i("action", "close");
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		mConnected = false;
	}

	/**
	 * When the read is accepted, the characteristic's current cached value is delivered at once;
	 * the value actually read is delivered again later through onCharacteristicRead.
	 */
	public synchronized void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null||characteristic==null) {
			Log.w(TAG, "readCharacteristic not initialized" + mBluetoothAdapter + mBluetoothGatt + characteristic);
			return;
		}
		if(mBluetoothGatt.readCharacteristic(characteristic))
		{
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}
	}
	
	/**
	 * Decodes the hex text into bytes and sets them on the service's UUID_WRITE characteristic.
	 * The write is then issued on the passed characteristic, so the new value goes out only if the
	 * caller passes that same object. With count > 0 the payload is stored for resends. It returns
	 * false unless the write was accepted.
	 */
	public synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic,String data, int count){
		boolean bSend = false;
		if (mBluetoothAdapter == null || mBluetoothGatt == null||_device==null) {
			Log.w(TAG, "writeCharacteristic not initialized" + mBluetoothAdapter + mBluetoothGatt + characteristic);
			return false;
		}
		retryList.remove(data);
		try {
			if(mConnectionState == BluetoothProfile.STATE_CONNECTED&&BluetoothControl.UUID_SERVICE!=null){
				BluetoothGattService mGattService = mBluetoothGatt.getService(BluetoothControl.UUID_SERVICE);//服务的uuid
				if (mGattService != null) 
				{ 
					BluetoothGattCharacteristic mWriteCharacteristic = mGattService.getCharacteristic(BluetoothControl.UUID_WRITE);// 写入的characteristic的uuid
				    if (mWriteCharacteristic!=null){
				    	mWriteCharacteristic.setValue(Hex.getBytes(Hex.decodeHex(data.toCharArray())));//设置要发送的值
						bSend = mBluetoothGatt.writeCharacteristic(characteristic);
						if(bSend) {
							tmsend = System.currentTimeMillis();
							if (count > 0)
								retryList.put(data, count);
							retry_count = 0;
							return true;
						}
						else{
							// Rejected writes are counted from the first rejection. Rejections at
							// t=0, 1000, 2000 and 3500 make the count 4 at 3500 ms, more than 3000
							// ms after the first, so BluetoothControl.disconnect is called.
							if(retry_count==0)
								retry_time = System.currentTimeMillis();
							retry_count++;
							if (retry_count > 3&&(System.currentTimeMillis()-retry_time>3000) ){
								BluetoothControl.disconnect();
							}
						}
					}
				}
			}
		}
		catch (RuntimeException v){
			LogManager.i("write",v.getLocalizedMessage());
			disconnect();
			v.printStackTrace();
		}
		return false;
	}
	/**
	 * Raw-byte variant with no retry entry and no rejection counting; it returns true only when
	 * the write was accepted.
	 */
	public synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic,byte[] data){
	    boolean bSend = false;
	    if (mBluetoothAdapter == null || mBluetoothGatt == null||_device==null) {
            Log.w(TAG, "writeCharacteristic not initialized" + mBluetoothAdapter + mBluetoothGatt + characteristic);
            return false;
        }
	    retryList.remove(data);
	    try {
		    if(mConnectionState == BluetoothProfile.STATE_CONNECTED&&BluetoothControl.UUID_SERVICE!=null){
		        BluetoothGattService mGattService = mBluetoothGatt.getService(BluetoothControl.UUID_SERVICE);//服务的uuid
		        if (mGattService != null) 
		        { 
		            BluetoothGattCharacteristic mWriteCharacteristic = mGattService.getCharacteristic(BluetoothControl.UUID_WRITE);// 写入的characteristic的uuid
		            if (mWriteCharacteristic!=null){
		                mWriteCharacteristic.setValue(data);//设置要发送的值
		                bSend = mBluetoothGatt.writeCharacteristic(characteristic);
		                if(bSend) {
		                	tmsend = System.currentTimeMillis();
		                	return true;
		                }
		            }
		        }
		    }
	    }
	    catch (RuntimeException v){
	    	LogManager.i("write",v.getLocalizedMessage());
	    	disconnect();
	    	v.printStackTrace();
	    }
	    return false;
	}
	
	/**
	 * Targets the UUID_CTRL characteristic and also requires UUID_WRITE to be set. It records
	 * resends like the string variant but leaves retry_count alone.
	 */
	public synchronized boolean writeCtrl(BluetoothGattCharacteristic characteristic,String data,int count){
		boolean bSend = false;
		if (mBluetoothAdapter == null || mBluetoothGatt == null||_device==null) {
			Log.w(TAG, "writeCharacteristic not initialized" + mBluetoothAdapter + mBluetoothGatt + characteristic);
			return false;
		}
		retryList.remove(data);
		try {
			if(mConnectionState == BluetoothProfile.STATE_CONNECTED&&BluetoothControl.UUID_SERVICE!=null&&BluetoothControl.UUID_WRITE!=null){
				BluetoothGattService mGattService = mBluetoothGatt.getService(BluetoothControl.UUID_SERVICE);//服务的uuid
				if (mGattService != null) 
				{ 
					BluetoothGattCharacteristic mWriteCharacteristic = mGattService.getCharacteristic(BluetoothControl.UUID_CTRL);// 写入的characteristic的uuid
				    if (mWriteCharacteristic!=null){
				        mWriteCharacteristic.setValue(Hex.getBytes(Hex.decodeHex(data.toCharArray())));//设置要发送的值
					    bSend = mBluetoothGatt.writeCharacteristic(characteristic);
					    if(bSend) {
					    	tmsend = System.currentTimeMillis();
					    	if (count > 0)
					    		retryList.put(data, count);
						    return true;
					    }
				    }
				}
			}
		}
		catch (RuntimeException v){
			LogManager.i("write",v.getLocalizedMessage());
			disconnect();
			v.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Counts RSSI poll attempts made while connected.
	 */
	int count1=0;
	/**
	 * Failures spaced less than 3.5 s apart are counted inside a 15 s window that begins at the
	 * first failure. With failures one second apart from T, the first sets the window with the
	 * count at 0, each later one adds 1, and the twelfth, at T+11 s, makes the count 11 and
	 * disconnects. A successful read clears the count.
	 */
	public void onReadRemoteRssi() {
		if (mBluetoothAdapter != null && mBluetoothGatt != null&&connState()==BluetoothProfile.STATE_CONNECTED) {
			count1++;
			try {
				long tcur = System.currentTimeMillis();
				if(mBluetoothGatt != null) {
					if (!mBluetoothGatt.readRemoteRssi()) {
						if(tmsfbg==0||tcur-tmsfbg>1000*15){
							tmsfbg = tcur;
							tmsfcnt = 0;
						}
						if(tcur-tmsfbg<1000*15&&tcur-tmsflst<3500) tmsfcnt++;
						tmsflst = tcur;
						if(tmsfcnt>10){
							LogManager.e("action", "bt rssi failed reconnect");
							disconnect();
						}
						else{
							LogManager.e("action", "bt rssi failed");
						}
					}
					else{
						tmsflst=0;
						tmsfcnt=0;
					}
				}
			}
			catch(NullPointerException ex){
				LogManager.e("action", "bt rssi failed reconnect");
				disconnect();
			}
		}
	}

	/**
	 * Notifications are always switched on or off locally. The descriptors are written only when
	 * the BLE config has detail equal to "1", and then every descriptor of the characteristic gets
	 * the enable or disable value.
	 */
	public synchronized void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,boolean enabled) {
		initialize();
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			LogManager.w(TAG, "setCharacteristicNotification not initialized");
			return;
		}
		boolean bSet=false;
		bSet = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		TreeNode mblecfg = BluetoothControl.bleCfg();
		if(mblecfg==null||!mblecfg.get("detail").equals("1"))
            return;
		if(enabled) {
			if (bSet) {
				List<BluetoothGattDescriptor> desc = characteristic.getDescriptors();
                if(desc!=null&&desc.size()>0) {
                	for(BluetoothGattDescriptor dc : desc){
                        LogManager.e("BLE desc perm", String.format("%X",  dc.getPermissions()));
                        dc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mBluetoothGatt.writeDescriptor(dc);
                    }
                }
            }
        }
        else{
			if (bSet) {
				List<BluetoothGattDescriptor> desc = characteristic.getDescriptors();
				if(desc!=null&&desc.size()>0) {
					for(BluetoothGattDescriptor dc : desc){
						dc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						mBluetoothGatt.writeDescriptor(dc);
					}
				}
            }
        }
	}	
	/**
	 * Returns null when no GATT exists.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) return null;
		return mBluetoothGatt.getServices();
	}

	/**
	 * Called on each scan result: it stamps the scan time on the live instance and lets
	 * checkconnect retry a pending connection.
	 */
	public static void  onLeScan(){
		if(_me != null){
			_me._tlescan = System.currentTimeMillis();
			_me.checkconnect();
		}
	}
	/**
	 * Does nothing until a device has been set by a connect attempt or callback.
	 */
	public void createBond(){
		if(_device == null)
            return;
		_device.createBond();
	}
}

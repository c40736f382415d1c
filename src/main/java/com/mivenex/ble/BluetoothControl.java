package com.mivenex.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Shake;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.OtherService;
import com.mivenex.export.UtilsVar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.altbeacon.beacon.logging.LogManager;

/**
 * Connection manager of the key module. The live BluetoothLeService sits in the instance field of
 * the UtilsApp.gsBtCtrl() singleton; everything else is static and works on that service.
 */
public class BluetoothControl {

	/**
	 * null until a service is attached; service() returns it, and every caller here checks for
	 * null.
	 */
	public BluetoothLeService mBluetoothLeService;

	/**
	 * Fragments of the characteristic UUID strings: WRITE carries the frames both ways (write and
	 * notify), CTRL is the control channel of transparent modules.
	 */
	public static String MY_SERVICE_UUID_WRITE = "0000ffe1";
	public static String MY_SERVICE_UUID_CTRL = "0000ffe2";
	/**
	 * The standard Bluetooth heart-rate measurement characteristic.
	 */
	public static UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

	/**
	 * Found by displayGattServices on the current link, cleared by setDisconnect. UUID_WRITE is set
	 * before UUID_SERVICE, since writers test UUID_SERVICE and then use UUID_WRITE.
	 */
	public static UUID UUID_SERVICE = null;
	public static UUID UUID_WRITE = null;
	public static UUID UUID_CTRL = null;

	/**
	 * Created once by init.
	 */
	static Shake mShake;

	static BluetoothLeService service() {
		return UtilsApp.gsBtCtrl().mBluetoothLeService;
	}

	static BluetoothAdapter getAdapter(Context context) {
		BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return bm == null ? null : bm.getAdapter();
	}

	/**
	 * Fixes the action names, starts the shake detector and starts OtherService, which hosts the
	 * BluetoothLeService, when there is none yet.
	 */
	public static void init() {
		BluetoothLeService.checkReceiver();
		Context ctx = MyApplication.getInstance();
		if (mShake == null) {
			mShake = new Shake();
			// A failed shake setup is only logged; the service still starts.
			try {
				mShake.initScreen(ctx);
			} catch (Exception e) {
				LogManager.e("BluetoothControl", "shake " + e);
			}
		}
		if (service() == null) {
			try {
				// startService can throw, for example while the app is in the background on newer
				// Android; it is caught so init never throws.
				ctx.startService(new Intent(ctx, OtherService.class));
			} catch (Exception e) {
				LogManager.e("BluetoothControl", "start service " + e);
			}
		}
	}

	public static void checkBLE(Context context) {
		// Connects only when fully ready; every other code does nothing.
		if (isBLEOK(context) == 0) {
			checkAutoConnect();
		}
	}

	static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// The flag exists from API 33. Not exported keeps other apps' broadcasts out, while
		// protected system broadcasts such as adapter state still arrive.
		if (Build.VERSION.SDK_INT >= 33)
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(receiver, filter);
	}

	/**
	 * The GATT receiver also takes the shake actions. The caller unregisters mGattUpdateReceiver
	 * itself (MyApplication.onTerminate), so unregisterReceiver drops only the adapter receiver.
	 */
	public static void registerReceiver(Context context) {
		IntentFilter filter = BluetoothLeService.makeGattUpdateIntentFilter();
		filter.addAction(BluetoothLeService.ACTION_ShakeUtils_LOCK);
		filter.addAction(BluetoothLeService.ACTION_ShakeUtils_UNLOCK);
		register(context, mGattUpdateReceiver, filter);
		register(context, mStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	public static void unregisterReceiver(Context context) {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so
		// calling this twice does nothing.
		try {
			context.unregisterReceiver(mStateReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * GATT events come here by direct call from BluetoothLeService, shake actions as broadcasts
	 * or by direct call from Shake.
	 */
	public static BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				String data = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
				// A broadcast without data is ignored.
				if (data != null) {
					BLESend.onRecvice(data);
				}
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				BluetoothLeService srv = service();
				if (srv != null) {
					displayGattServices(srv.getSupportedGattServices());
				}
				// Authentication starts now instead of on the next check-thread tick.
				if (checkCharatis()) {
					BLESend.sendValid();
				}
			} else if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				checkShake();
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				// The old link's characteristics are forgotten first; shake detection then stops,
				// since the link is down.
				setDisconnect();
				checkShake();
			} else if (BluetoothLeService.ACTION_ShakeUtils_UNLOCK.equals(action)) {
				BLESend.Shake();
			} else if (BluetoothLeService.ACTION_ShakeUtils_LOCK.equals(action)) {
				// Locking by shake needs the shake option; unlocking does not check it.
				if (UtilsField.btShake()) {
					BLESend.Lock();
				}
			}
		}
	};

	/**
	 * Adapter switched on: reconnect. Switched off: drop the link, so the protocol sees it.
	 */
	static BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives ERROR, which matches neither branch, as do the turning-on and
			// turning-off states.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			BluetoothLeService srv = service();
			if (state == BluetoothAdapter.STATE_ON) {
				checkAutoConnect();
			} else if (state == BluetoothAdapter.STATE_OFF && srv != null) {
				srv.disconnectForce();
			}
		}
	};

	public static boolean isConnected() {
		BluetoothLeService srv = service();
		return srv != null && srv.connState() == BluetoothProfile.STATE_CONNECTED;
	}

	public static void connect() {
		UtilsField.setBtOffline(0);
		BluetoothLeService srv = service();
		if (srv != null) {
			// Uses the stored address of the current device.
			srv.connect(UtilsVar.getBTMac(UtilsField.tid()));
		}
	}

	public static void disconnect() {
		BluetoothLeService srv = service();
		if (srv != null) {
			srv.disconnect();
		}
	}

	/**
	 * Forgets the characteristics of the link, so checkCharatis is false until the next discovery.
	 */
	public static void setDisconnect() {
		UUID_SERVICE = null;
		UUID_WRITE = null;
		UUID_CTRL = null;
	}

	/**
	 * Connects to the stored address of the current device unless BLE is off, the link is up, the
	 * app advertises instead, the key was forgotten (bt.mac cleared) or the link was dropped on
	 * purpose (gsBtOff, reset by connect).
	 */
	public static void checkAutoConnect() {
		BluetoothLeService srv = service();
		if (srv == null || isConnected() || UtilsField.gsBtOff != 0 || UtilsBt.getBTMac().isEmpty())
			return;
		if (!UtilsField.bleEnable() || !UtilsField.supportBtBle() || UtilsField.isBleAdvice())
			return;
		String mac = UtilsVar.getBTMac(UtilsField.tid());
		// An empty stored address means there is nothing to connect to.
		if (!mac.isEmpty()) {
			srv.connect(mac);
		}
	}

	/**
	 * The scanned device is the current key when its name is the stored key name or its address the
	 * stored key address.
	 */
	public static boolean checkDevice(BluetoothDevice device) {
		if (device == null)
			return false;
		String name = device.getName();
		String btname = UtilsBt.getBTName();
		String btmac = UtilsBt.getBTMac();
		// An empty stored name or address never matches, and a device with a null name fails the
		// name test. Addresses compare case-insensitively.
		boolean found = (!btname.isEmpty() && btname.equals(name))
				|| (!btmac.isEmpty() && btmac.equalsIgnoreCase(device.getAddress()));
		if (found) {
			BluetoothLeService srv = service();
			if (srv != null) {
				// Records when the key was last seen.
				srv.setBleFind(System.currentTimeMillis());
			}
			BluetoothLeService.onLeScan();
		}
		return found;
	}

	public static boolean checkCharatis() {
		// UUID_CTRL is optional: a module with only the write characteristic counts as ready.
		return UUID_SERVICE != null && UUID_WRITE != null;
	}

	/**
	 * Takes the first characteristic matching each fragment and enables its notifications. Once the
	 * write characteristic is known the link needs no more walks.
	 */
	public static void displayGattServices(List<BluetoothGattService> gattServices) {
		// Once both are known, further discoveries keep the first match.
		if (gattServices == null || checkCharatis())
			return;
		BluetoothLeService srv = service();
		for (BluetoothGattService gs : gattServices) {
			for (BluetoothGattCharacteristic ch : gs.getCharacteristics()) {
				String uuid = ch.getUuid().toString();
				// The fragment may match anywhere in the full string, for example
				// "0000ffe1-0000-1000-8000-00805f9b34fb".
				if (uuid.indexOf(MY_SERVICE_UUID_WRITE) >= 0 && UUID_WRITE == null) {
					UUID_WRITE = ch.getUuid();
					UUID_SERVICE = gs.getUuid();
				} else if (uuid.indexOf(MY_SERVICE_UUID_CTRL) >= 0 && UUID_CTRL == null) {
					UUID_CTRL = ch.getUuid();
				} else {
					continue;
				}
				// Notifications are enabled only on the matched write and ctrl characteristics.
				if (srv != null)
					srv.setCharacteristicNotification(ch, true);
			}
		}
	}

	/**
	 * The characteristic object of the live gatt: BluetoothLeService sets the value on that one and
	 * writes the object it is given, so both must be the same.
	 */
	static BluetoothGattCharacteristic getCharacteristic(BluetoothLeService srv, UUID uuid) {
		List<BluetoothGattService> list = srv.getSupportedGattServices();
		// Read once, so a setDisconnect on another thread cannot change it mid-loop.
		UUID suuid = UUID_SERVICE;
		if (list == null || suuid == null || uuid == null)
			return null;
		for (BluetoothGattService gs : list) {
			if (gs.getUuid().equals(suuid))
				return gs.getCharacteristic(uuid);
		}
		return null;
	}

	/**
	 * Writes the hex in 20-byte pieces, in order; the module needs a short gap between pieces.
	 */
	static void send(String cmd, boolean ctrl) {
		BluetoothLeService srv = service();
		if (srv == null || cmd == null)
			return;
		BluetoothGattCharacteristic ch = getCharacteristic(srv, ctrl ? UUID_CTRL : UUID_WRITE);
		if (ch == null) {
			LogManager.i("BluetoothControl", "no characteristic, skip " + cmd);
			return;
		}
		// 40 hex chars are 20 bytes, the default ATT payload (MTU 23 minus 3).
		String data = cmd.toUpperCase();
		do {
			// For example, 100 hex chars go out as 40, 40 and 20 with two pauses. An empty cmd
			// still writes one empty piece.
			String piece = data.length() > 40 ? data.substring(0, 40) : data;
			data = data.substring(piece.length());
			if (ctrl)
				srv.writeCtrl(ch, piece, 2);
			else
				srv.writeCharacteristic(ch, piece, 2);
			if (!data.isEmpty()) {
				try {
					// This blocks the calling thread 20ms per gap; an interrupt only cuts that gap
					// short.
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			}
		} while (!data.isEmpty());
	}

	public static void sendCfg(String cmd) {
		send(cmd, false);
	}

	public static void sendCtrl(String cmd) {
		send(cmd, true);
	}

	/**
	 * The BLE part of the app config, null when it has none.
	 */
	public static TreeNode bleCfg() {
		return UtilsApp.gsAppCfg().nodeGet("application.btble.OF");
	}

	/**
	 * Pre-authentication AES key of the module (32 hex) from the BLE config.
	 */
	public static String getMask() {
		TreeNode cfg = bleCfg();
		// "" without a BLE config.
		return cfg == null ? "" : cfg.get("mask");
	}

	public static void onReadRemoteRssi() {
		BluetoothLeService srv = service();
		if (srv != null) {
			srv.onReadRemoteRssi();
		}
	}

	static boolean granted(String permission) {
		// checkSelfPermission needs API 23; every path here reaches it only on 23 or later.
		return MyApplication.getInstance().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Scan and connect permissions from Android 12 on; before that, scanning needs location.
	 */
	public static boolean hasBlePermission() {
		if (Build.VERSION.SDK_INT >= 31)
			return granted(Manifest.permission.BLUETOOTH_SCAN) && granted(Manifest.permission.BLUETOOTH_CONNECT);
		return hasPermission();
	}

	public static boolean hasPermission() {
		if (Build.VERSION.SDK_INT < 23)
			return true;
		// Either fine or coarse location is enough.
		return granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/**
	 * 0 ready; below 0 Bluetooth cannot be used now (-1 no adapter, -2 switched off); above 0 the
	 * adapter is on but the app still needs the permission to use it.
	 */
	public static int isBLEOK(Context context) {
		BluetoothAdapter adapter = getAdapter(context);
		if (adapter == null)
			return -1;
		if (!adapter.isEnabled())
			return -2;
		if (!hasBlePermission())
			return 1;
		return 0;
	}

	/**
	 * Before a BLE command: below 0 no Bluetooth, 0 ready but the key is not linked, above 0 the user
	 * must switch Bluetooth on or allow it.
	 */
	public static int cmdCheckBLE(Context context) {
		int ret = isBLEOK(context);
		// Switched off (-2) becomes 1, so the caller asks the user to switch it on.
		if (ret == -1)
			return -1;
		if (ret == 0)
			return 0;
		return 1;
	}

	public static void checkBlePermission() {
		Activity act = ConfigActivity.topActivity();
		// The request needs an activity to show its dialog; without one nothing is asked.
		if (act == null || Build.VERSION.SDK_INT < 23)
			return;
		ArrayList<String> need = new ArrayList<>();
		if (Build.VERSION.SDK_INT >= 31) {
			if (!granted(Manifest.permission.BLUETOOTH_SCAN))
				need.add(Manifest.permission.BLUETOOTH_SCAN);
			if (!granted(Manifest.permission.BLUETOOTH_CONNECT))
				need.add(Manifest.permission.BLUETOOTH_CONNECT);
			// Advertising permission is needed only when the app works by advertising.
			if (UtilsField.isBleAdvice() && !granted(Manifest.permission.BLUETOOTH_ADVERTISE))
				need.add(Manifest.permission.BLUETOOTH_ADVERTISE);
		}
		// This runs on API 31 and later too, so missing location is requested there as well.
		if (!hasPermission())
			need.add(Manifest.permission.ACCESS_FINE_LOCATION);
		if (!need.isEmpty())
			act.requestPermissions(need.toArray(new String[0]), 706);
	}

	public static void enableBLE(Context context) {
		BluetoothAdapter adapter = getAdapter(context);
		if (adapter == null || adapter.isEnabled())
			return;
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// A failure to show the request is only logged.
			context.startActivity(intent);
		} catch (Exception e) {
			LogManager.e("BluetoothControl", "enable " + e);
		}
	}

	/**
	 * Shake detection runs only while the key is linked and shake is switched on.
	 */
	public static void checkShake() {
		if (mShake == null)
			return;
		// This is called on every connect and disconnect, so detection follows the link.
		if (isConnected() && UtilsField.btShake())
			mShake.checkShake();
		else
			mShake.releaseShake();
	}

	public static void updateShake() {
		if (mShake != null)
			mShake.initShakeParm();
	}

	public static void updateDisList() {
		UtilsApp.gsIbeacon().init();
	}
}

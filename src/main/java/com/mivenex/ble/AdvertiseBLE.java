package com.mivenex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;

import org.altbeacon.beacon.logging.LogManager;

/**
 * Connectionless key: puts the command of BleADNT1 on air as manufacturer data. The head gives the
 * company id (its first two bytes, little endian) and the start of the data; the payload follows.
 */
public class AdvertiseBLE {
	/**
	 * All state is static and changed under the class lock; the constructor only replaces the
	 * context for every caller.
	 */
	private static Context _context;
	private static BluetoothLeAdvertiser _advertiser;
	/**
	 * uuid+data of the advertisement on air or waiting for its start time; "" means none.
	 */
	private static String _onair = "";
	private static final Handler _handler = new Handler(Looper.getMainLooper());

	private static final AdvertiseCallback _callback = new AdvertiseCallback() {
		@Override
		public void onStartFailure(int errorCode) {
			LogManager.e("AdvertiseBLE", "start failed " + errorCode);
			synchronized (AdvertiseBLE.class) {
				// Clearing _onair makes the next start with the same payload advertise again
				// instead of only extending the end time.
				_onair = "";
			}
		}
	};

	private static final Runnable _stop = new Runnable() {
		@Override
		public void run() {
			stop();
		}
	};

	public AdvertiseBLE(Context context) {
		_context = context;
	}

	private static BluetoothLeAdvertiser advertiser() {
		Context ctx = _context != null ? _context : MyApplication.getInstance();
		BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
		// null when Bluetooth is missing or off; start then returns false.
		if (adapter == null || !adapter.isEnabled())
			return null;
		return adapter.getBluetoothLeAdvertiser();
	}

	private static boolean advertise(String head, String data) {
		byte[] h = Hex.hex2byte(head);
		// head needs at least two bytes (4 hex chars). For example, "3412" gives company 0x1234.
		int company = (h[0] & 0xFF) | ((h[1] & 0xFF) << 8);
		AdvertiseSettings settings = new AdvertiseSettings.Builder()
				.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
				.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
				.setConnectable(false)
				.setTimeout(0)
				.build();
		AdvertiseData adv = new AdvertiseData.Builder()
				.setIncludeDeviceName(false)
				.addManufacturerData(company, Hex.hex2byte(head.substring(4) + data))
				.build();
		try {
			// Success is not known here; a later failure arrives through _callback.
			_advertiser.startAdvertising(settings, adv, _callback);
		} catch (SecurityException e) {
			LogManager.e("AdvertiseBLE", "no permission " + e);
			_onair = "";
			return false;
		}
		return true;
	}

	/**
	 * Pressed: on air now until timeForceReset; a repeat of the running payload only moves the end.
	 * Released: the press is taken off air and the release goes on air at timeKeyCmd until
	 * timeForceReset. True when the advertisement is on air or scheduled.
	 */
	public static synchronized boolean start(boolean onoff, final String uuid, final String data, long sdt, long timeKeyCmd, long timeForceReset) {
		// Wall-clock ms, the same base as timeKeyCmd and timeForceReset.
		long now = System.currentTimeMillis();
		String air = uuid + data;
		// A repeated press of the running payload only moves the stop time.
		if (onoff && air.equals(_onair)) {
			_handler.removeCallbacks(_stop);
			_handler.postDelayed(_stop, Math.max(0, timeForceReset - now));
			return true;
		}
		// Anything else replaces the current advertisement; stop also drops pending runnables.
		stop();
		_advertiser = advertiser();
		if (_advertiser == null)
			return false;
		_onair = air;
		// A press goes on air now. A release waits until timeKeyCmd, and a time already past sends
		// at once.
		long delay = onoff ? 0 : timeKeyCmd - now;
		if (delay > 0) {
			_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					synchronized (AdvertiseBLE.class) {
						// The check keeps a replaced or stopped release from going on air.
						if (_onair.equals(uuid + data) && _advertiser != null)
							advertise(uuid, data);
					}
				}
			}, delay);
		} else if (!advertise(uuid, data)) {
			return false;
		}
		// The end is measured from this call, so it includes any release delay.
		_handler.postDelayed(_stop, Math.max(0, timeForceReset - now));
		return true;
	}

	public static synchronized void stop() {
		// also drops a release that is still waiting for its start time
		_handler.removeCallbacksAndMessages(null);
		// stopAdvertising runs only when an advertisement was started or scheduled.
		if (_advertiser != null && !_onair.isEmpty()) {
			try {
				_advertiser.stopAdvertising(_callback);
			} catch (SecurityException e) {
				LogManager.e("AdvertiseBLE", "no permission " + e);
			}
		}
		_onair = "";
	}
}

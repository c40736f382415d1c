/*
 * Chooses one IBleCmd implementation from app configuration and forwards Bluetooth commands,
 * firmware-update steps, lock actions and connection events to it. Each static entry point gets
 * the shared BLESend through UtilsApp.gsBleSend() and calls check() first, which builds or swaps
 * the implementation when the configured device type changes. When check() fails, the entry points
 * do nothing or return a fallback value. Static fields record the last disconnect time and device
 * id, so setConnect can tell a quick reconnect from a new session.
 */
package com.mivenex.ble;

import android.content.Context;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class BLESend {
	private IBleCmd _ble = new BleOFBT1();
	/**
	 * Holds the dtype string that built _ble; when the configured string differs, check() replaces
	 * the implementation.
	 */
	public String _bleins = "";
	
	/**
	 * Returns true only when an implementation is ready. In advertise mode it always returns true
	 * after making sure a BleADNT1 matches the AD dtype. Otherwise it needs a current device,
	 * trying UtilsApp.checkInit() once, and then picks the implementation from the OF dtype.
	 */
	private boolean check() {
		if (UtilsField.isBleAdvice()) {			
			String tt = UtilsApp.gsAppCfg().get("application.btble.AD.dtype");
			if (!_bleins.equals(tt) || _ble == null) {
				_ble = new BleADNT1();
				_bleins = tt;
			}
			return true;
		}else {			
			String tt = UtilsApp.gsAppCfg().get("application.btble.OF.dtype");
			if (UtilsField.curdev() == null) {
				UtilsApp.checkInit();
				if (UtilsField.curdev() == null) return false;
			}
			if (!_bleins.equals(tt) || _ble == null) {
				if (_ble != null) {
					// The old implementation is cleared before being dropped, so a type change
					// starts from a fresh object.
					UtilsApp.gsBleSend()._ble.clear();
					_ble = null;
				}			
				if (UtilsField.isBleAdvice()) {
					_ble = new BleADNT1();
					_bleins = tt;
				}else{
					if (UtilsField.bleMode()) {
						tt = UtilsApp.gsAppCfg().get("application.btble.OF.dtype");
						// Only 5-character types are matched, on characters 2 to 4: for "xxBT3",
						// substring(2,5) gives "BT3" and BleOFBT3 is chosen. For an unknown
						// suffix, BleOFTrs stays and _bleins is not updated, so the next call runs
						// the selection again.
						if (tt.length() == 5) {
							_ble = new BleOFTrs();
							String nn = tt.substring(2, 5);
							if (nn.equals("BT1")) {
								_ble = new BleOFBT1();
								_bleins = tt;
							}else if (nn.equals("BT3")) {
								_ble = new BleOFBT3();
								_bleins = tt;
							}else if (nn.equals("DS1")) {
								_ble = new BleOFDS01();
								_bleins = tt;
							}
						}
					}					
				}
			}
		}
		// Reached with null when bleMode() is false or the OF dtype is not 5 characters long.
		if (_ble == null) {
			return false;
		}
		return true;
	}
	
	public static boolean isObdConn() {
		if (bleobd == null) return false;
		return bleobd.isValid();
	}
	
	private static IBleCmd bleobd = null;	
	/**
	 * The bleobd thread check runs even while disconnected; the main implementation is checked
	 * only once BluetoothControl reports a connection.
	 */
	public static void checkThread() {
		if (bleobd != null) bleobd.checkThread();
		if (!BluetoothControl.isConnected()) {
			return;
		}
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.checkThread();
		}
	}
			
	public static void sendCmd(CmdRequest req) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.sendCmd(req);
		} else {
			if (req._hb != null) {
				req._hb.sendEmptyMessage(0);
			} else {
				UtilsDialog.hideWaiting();
			}
		}
	}
	
	public static boolean sendCmd(String req, boolean need, int slot, long del, long dl) {
		if (UtilsApp.gsBleSend().check()) {
			return UtilsApp.gsBleSend()._ble.sendCmd(req, need, slot, del, dl);
		}
		return false;
	}
	
	public static boolean sendObd(CmdRequest request) {		
		if (bleobd != null && bleobd.isValid()) {
			bleobd.sendCmd(request);
			return true;
		}
		return false;
	}
	
	public static void sendValid() {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.sendValid();
		}
	}
	
	public static String getValid() {
		if (UtilsApp.gsBleSend().check()) {
			return UtilsApp.gsBleSend()._ble.getValid();
		}
		return "";
	}
	
	public static void onRecvice(String rcvData) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.onRecvice(rcvData);
		}
	}
	
	public static boolean isValid() {
		// When the advertise flag is "1", the link counts as valid without building an
		// implementation.
		if (UtilsApp.gsAppCfg().get("application.btble.advertise").equals("1")) {
			return true;
		}
		if (UtilsApp.gsBleSend().check()) {
			return UtilsApp.gsBleSend()._ble.isValid();
		}
		return false;
	}
	
	public static boolean isConnected() {
		return BluetoothControl.isConnected();
	}
	
	public static boolean needOpenBLE(Context context) {
		return (BluetoothControl.isBLEOK(context) > 0);
	}
		
	public static void setScreen(boolean onoff) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.setScreen(onoff);
		}
	}
	
	public static void setConnect(boolean onoff) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.setConnect(onoff);
			// With the disconnect recorded by setDisConnect, this decides whether the session
			// continues. Example: a disconnect at 10000 ms and a connect at 13000 ms give 3000 <=
			// 4000. With the same tid and an iBeacon distance other than 3, the lock counters are
			// kept.
			long conn = System.currentTimeMillis();
			// a quick reconnect to the same device keeps the current state
			if (conn - _lastconn <= 4000 && (_ltid == null || _ltid.equals(UtilsField.tid())) && UtilsApp.gsIbeacon().getDistance() != 3) {
				return;
			}
			// A new session resets the iBeacon state, the connect time and every lock counter and
			// timestamp except _timmlock.
			UtilsApp.gsIbeacon().init();
			_lastconn = conn;
			_locked = _unlocked = 0;
			_timelock = _timeunlock = _tmlock = _tmunlock = 0;
			return;
		}		
	}
		
	/**
	 * Forwards the connect state without touching the reconnect timing or the lock counters.
	 */
	public static void retsetConnect(boolean onoff) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.setConnect(onoff);
		}
	}
	public static String _ltid = "";
	public static long _lastconn = 0;
	public static long _timmlock = 0;
	public static long _tmlock = 0;
	public static long _tmunlock = 0;
	public static int _unlocked = 0;
	public static int _locked = 0;
	public static long _timelock = 0;
	public static long _timeunlock = 0;
	
	/**
	 * Records when and for which tid the link dropped; setConnect reads these for its 4000 ms
	 * window.
	 */
	public static void setDisConnect() { 
		long conn = System.currentTimeMillis();
		_ltid = UtilsField.tid();
		_lastconn = conn;
	}
	
	public static void sendFirmInfo(String data) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.sendFirmInfo(data);
		}
	}
	
	public static void sendFirm(String data) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.sendFirm(data);
		}
	}
	
	public static void sendFirmCheck(String data) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.sendFirmCheck(data);
		}
	}
	
	public static void sendFirmUpdate(String data) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.sendFirmUpdate(data);
		}
	}
	
	public static void initFrimUpdate(IBleCmd.OnBleMsg app, int n) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.initFrimUpdate(app, n);
		}
	}
	
	public static int bleLockSet() {
		// -1 means no implementation or an invalid link; other values come from the
		// implementation.
		if (UtilsApp.gsBleSend().check() && UtilsApp.gsBleSend()._ble.isValid()) {
			return UtilsApp.gsBleSend()._ble.sendBleLockSet();
		}
		return -1;
	}
	
	public static int bleLock() {
		if (UtilsApp.gsBleSend().check() && UtilsApp.gsBleSend()._ble.isValid()) {
			return UtilsApp.gsBleSend()._ble.sendBleLock();
		}
		return -1;
	}
	
	public static int bleUnlock() {
		if (UtilsApp.gsBleSend().check() && UtilsApp.gsBleSend()._ble.isValid()) {
			return UtilsApp.gsBleSend()._ble.sendBleUnlock();
		}
		return -1;
	}
	
	public static void Shake() {
		if (UtilsApp.gsBleSend().check() && UtilsApp.gsBleSend()._ble.isValid()) {
			UtilsApp.gsBleSend()._ble.sendShake();
		}	
	}
	
	public static void Lock() {
		// Lock and Unlock run only when PKE or shake is enabled. Each builds a request aimed at
		// the configured server, expiring after its timeout, and the two differ only in _trcd.
		if (UtilsApp.gsBleSend().check() && (UtilsField.isBlePke() || UtilsField.isShake())) {
			CmdRequest request = new CmdRequest();
			request._keys = new TreeNode();
			request._ip = Server.getIp();
			request._domain = Server.getDomain();
			request._domain2 = Server.getDomain2();
			request._domain3 = Server.getDomain3();
			request._port = Server.getPortCmd();
			request._timeout = Server.getTimeout();
			request._expire = System.currentTimeMillis() + request._timeout;
			request._slot = -1;
			request._mode = 1;
			request._trcd = "303110";
			UtilsApp.gsBleSend()._ble.sendCmd(request);
		}
	}
	
	public static void Unlock() {
		if (UtilsApp.gsBleSend().check() && (UtilsField.isBlePke() || UtilsField.isShake())) {
			CmdRequest request = new CmdRequest();
			request._keys = new TreeNode();
			request._ip = Server.getIp();
			request._domain = Server.getDomain();
			request._domain2 = Server.getDomain2();
			request._domain3 = Server.getDomain3();
			request._port = Server.getPortCmd();
			request._timeout = Server.getTimeout();
			request._expire = System.currentTimeMillis() + request._timeout;
			request._slot = -1;
			request._mode = 1;
			request._trcd = "303115";
			UtilsApp.gsBleSend()._ble.sendCmd(request);
		}
	}
	
	/**
	 * Unlike Unlock, this has no PKE or shake check and also stamps the send time.
	 */
	public static void BleForceUnlock() {
		if (UtilsApp.gsBleSend().check()) {
			CmdRequest request = new CmdRequest();
			request._keys = new TreeNode();
			request._ip = Server.getIp();
			request._domain = Server.getDomain();
			request._domain2 = Server.getDomain2();
			request._domain3 = Server.getDomain3();
			request._port = Server.getPortCmd();
			request._timeout = Server.getTimeout();
			request._tmsend = System.currentTimeMillis();
			request._expire = System.currentTimeMillis() + request._timeout;
			request._slot = -1;
			request._mode = 1;
			request._trcd = "303117";
			UtilsApp.gsBleSend()._ble.sendCmd(request);
		}
	}
	
	public static void checkValid() {
		if (UtilsApp.gsBleSend().check()) {
			if(!UtilsApp.gsBleSend()._ble.isValid()) {
				// Calls the implementation's own setConnect, not the static one, so the lock
				// counters and timing stay as they are.
				UtilsApp.gsBleSend()._ble.setConnect(true);
			}
		}
	}
	
	public static byte[] scanRecord = null;
}

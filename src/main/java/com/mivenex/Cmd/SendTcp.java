/*
 * Builds one command request and routes it. Address and timeout start from Server, then per-device
 * auth, runtime srvauth or fixed-server rules override them. Commands starting with 303 go over
 * BLE after an authorisation date check, with hBt starting and hBs stopping the status poll from
 * SendJson. All others are built as TCP text, start the poll and are queued on ConnTcp, whose
 * reply reaches hCall. _mode, _cfg and _slot are set first because the handlers read them.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.ble.BLESend;
import com.mivenex.export.UtilsDialog;

public class SendTcp extends SendJson {

	/**
	 * Returns -1 only for codes shorter than six characters; other paths return 0, even refused or
	 * BLE-routed commands, so results arrive through the slot.
	 */
	public int send(String trcd, TreeNode cfg, TreeNode keys, int mode, int slot) {
		CmdRequest req = new CmdRequest();
		TreeNode dev = UtilsField.curdev();
		int isAuth = 0;

		_mode = mode;
        _cfg = cfg;
        _slot = slot;

		// The prefix checks below take substrings of up to six characters.
		if (trcd.length() < 6) {
			MainActivity._mainActivity.hideWaiting();
			return -1;
		}

		if (_call != null) _call.beginExecute(0, keys);

		req._keys = new TreeNode();
		req._cfg  = new TreeNode();
		if (cfg != null) req._cfg.copy(cfg);
		req._keys.copy(keys);
		req._ip = Server.getIp();
		req._domain = Server.getDomain();
		req._domain2 = Server.getDomain2();
		req._domain3 = Server.getDomain3();
		req._port = Server.getPortCmd();
		req._timeout = Server.getTimeout();
		// Absolute deadline read by setCheck; only the 100010 and 2030 branches recompute it after
		// the timeout changes.
		req._expire = System.currentTimeMillis() + req._timeout;
		req._slot = slot;
		req._mode = mode;
		req._trcd = trcd;
		req._h = hCall;
		req._hb = hBt;
		req._hbs = hBs;
		_req = req;

		if (trcd.substring(0, 3).equals("303") && (dev != null)) {
			dev.set("last_wcmd", trcd);
			// Device auth needs srvauth 1, an authkey over 12 characters, a domain, an ip and a
			// positive command port.
			if (dev.get("srvauth").equals("1") &&
				(dev.get("authkey").length() > 12) &&
				(!dev.get("domain").isEmpty() && !dev.get("ip").isEmpty() && (dev.getInt("portcmd") > 0))
			) {
				isAuth = 1;
				req._ip = dev.get("ip");
				req._domain = dev.get("domain");
				req._domain2 = dev.get("domain2");
				req._domain3 = dev.get("domain3");
				req._port = dev.getInt("portcmd");
			}
		}

		if (isAuth == 0) {
			if (UtilsField.runtime().get("srvauth.enable").equals("1")) {
				TreeNode srv = UtilsField.runtime().node("srvauth");

				req._ip = srv.get("ip");
				req._domain = srv.get("domain");
				req._domain2 = srv.get("domain2");
				req._domain3 = srv.get("domain3");
				req._port = srv.getInt("portcmd");

				if (trcd.substring(0, 3).equals("303")) {
					// Clamped to 6000 to 50000 ms: a ctrltimeout of 3000 becomes 6000, 80000
					// becomes 50000; mngtimeout below is held to 10000 to 50000.
					req._timeout = srv.getInt("ctrltimeout");
					if (req._timeout > 50000) req._timeout = 50000;
					if (req._timeout < 6000) req._timeout = 6000;
				} else {
					req._timeout = srv.getInt("mngtimeout");
					if (req._timeout > 50000) req._timeout = 50000;
					if (req._timeout < 10000) req._timeout = 10000;
				}
			} else {
				req._ip = Server.getIp();
				req._domain = Server.getDomain();
				req._domain2 = Server.getDomain2();
				req._domain3 = Server.getDomain3();
				req._port = Server.getPortCmd();
				req._timeout = Server.getTimeout();
			}
		}

		// These two prefixes always use Server, overriding the choices above; 100010 first reloads
		// Server from the application config.
		if (trcd.substring(0, 6).equals("100010"))
		{
			Server.init(UtilsApp.gsAppCfg().node("application.server"));
			req._ip = Server.getIp();
			req._domain = Server.getDomain();
			req._domain2 = Server.getDomain2();
			req._domain3 = Server.getDomain3();
			req._port = Server.getPortCmd();
			req._timeout = Server.getTimeout();
			req._expire = System.currentTimeMillis() + req._timeout;
		}
		else if(trcd.substring(0, 4).equals("2030")){
			req._ip = Server.getIp();
			req._domain = Server.getDomain();
			req._domain2 = Server.getDomain2();
			req._domain3 = Server.getDomain3();
			req._port = Server.getPortCmd();
			req._timeout = Server.getTimeout();
			req._expire = System.currentTimeMillis() + req._timeout;
		}

		// start blebridge
		if (trcd.substring(0, 3).equals("303")) {
			if (dev != null) {
				// Both dates are seconds, compared with now divided by 1000. Example: active_date
				// 200 seconds ahead gives dnow - expiryDate = -200, so the command is refused with
				// an alert and no slot reply.
				long expiryDate = dev.getLong("active_date");
				long expireDate = dev.getLong("expire_date");
				long dnow = System.currentTimeMillis()/1000;
				if((expiryDate > 0) && (dnow - expiryDate < 0)){
					UtilsDialog.hideWaiting();
					UtilsDialog.showAlert("输入错误", "授权还未开始:" + DateTime.format(expiryDate, "Y-M-D h:i:s", 0), "确定", null);
					return 0;
				}else if((expireDate > 0) && (dnow - expireDate > 0)){
					UtilsDialog.hideWaiting();
					UtilsBt.disconnect();
					UtilsDialog.showAlert("输入错误", "授权已经结束:" + DateTime.format(expireDate, "Y-M-D h:i:s", 0), "确定", null);
					return 0;
				}else {
					// No poll starts here; hBt calls setCheck when the BLE side signals it.
					ActionBleSync.addCtrl(_req);
					BLESend.sendCmd(_req);
					_blesend = true;
				}
			}
			else if (UtilsField.isBleAdvice()) {
				BLESend.sendCmd(_req);
				_blesend = true;
			}
			else {
				// No current device and no advertise mode: no channel carries a 303 command.
				UtilsMsg.response(slot, mode, "EC0110");
			}
		}
		else {
			// Non-303 commands only get TCP text, built from the original keys.
			req._req = CmdBuilder.getTcp(trcd, keys);
			setCheck();
			ConnTcp.putRequest(_req);
		}
		// end blebridge

		return 0;
	}

	/**
	 * Starts the status poll, then answers the slot with EC0177.
	 */
	Handler hBt = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message m) {
			setCheck();
			if (_req != null) {
				UtilsMsg.response(_req._slot, _req._mode, "EC0177");// bt next
			}
		}
	};

	/**
	 * Stops the status poll.
	 */
	Handler hBs = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message m) {
			clearCheck();
		}
	};

	public String type() {
		return "cmdtcp";
	}
}

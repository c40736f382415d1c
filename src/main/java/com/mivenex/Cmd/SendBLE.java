package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.ble.BLESend;
import com.mivenex.export.UtilsDialog;

/**
 * Sends a command to the vehicle over BLE. The BLE driver answers the slot itself on success;
 * the handlers here cover its other outcomes.
 */
public class SendBLE implements ICommand {
	IAction.Delegate _call;
	CmdRequest _req;

	public int send(String trcd, TreeNode cfg, TreeNode keys, int mode, int slot) {
		CmdRequest req = new CmdRequest();

		if (_call != null) _call.beginExecute(0, keys);

		req._keys = new TreeNode();
		if (keys != null) req._keys.copy(keys);
		req._cfg = new TreeNode();
		if (cfg != null) req._cfg.copy(cfg);
		req._ip = Server.getIp();
		req._domain = Server.getDomain();
		req._domain2 = Server.getDomain2();
		req._domain3 = Server.getDomain3();
		req._port = Server.getPortCmd();
		req._timeout = Server.getTimeout();
		req._tmsend = System.currentTimeMillis();
		req._expire = req._tmsend + req._timeout;
		req._slot = slot;
		req._mode = mode;
		req._trcd = trcd;
		req._h = hCall;
		req._hb = hBt;
		_req = req;

		BLESend.sendCmd(req);
		return 0;
	}

	/**
	 * A reply read from the device (arg2 999) or its timeout (arg2 -999, no reply text).
	 */
	Handler hCall = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			CmdRequest req = (CmdRequest) m.obj;
			TreeNode recv = new TreeNode();
			if (req._rsp.isEmpty() || !TreeJson.parse(recv, req._rsp)) {
				recv.clear();
				UtilsField.setRetCode(recv, "EC0121");
			}
			CmdHelper.sendMessage(req._slot, 0, recv);
		}
	};

	/**
	 * The driver could not take the command: with a reason (obj is the reply JSON with its code)
	 * the action reports it; with none there was no BLE driver to send it (EC0175, as the driver
	 * reports a link it cannot use).
	 */
	Handler hBt = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			UtilsDialog.hideWaiting();
			TreeNode info = new TreeNode();
			if (m.obj instanceof String && TreeJson.parse(info, (String) m.obj)) {
				CmdHelper.sendMessage(_req._slot, 0, info);
			} else {
				UtilsMsg.response(_req._slot, _req._mode, "EC0175");
			}
		}
	};

	@Override
	public String type() {
		return "cmdbt";
	}

	@Override
	public void setDelegate(IAction.Delegate delegate) {
		_call = delegate;
	}

	@Override
	public void onRequestCompleted(int ret, String msg) {
		if (_call != null) {
			TreeNode rsp = new TreeNode();
			UtilsField.setRetCode(rsp, msg);
			_call.finishExecute(ret, rsp);
		}
	}
}

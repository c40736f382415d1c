/*
 * Builds a CmdRequest from the step config, the keys and the current Server settings, then queues
 * it with ConnTcp. A main-thread Handler turns the reply into a TreeNode: a failure code, or the
 * parsed reply, which on success notifies the controllers and fills the "cache" entry. Each
 * handled reply goes to the delegate and then to the slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

/**
 * Background TCP command: no dialogs, toasts or sounds. One instance serves every request, so
 * each request gets its own reply handler. The slot always gets the reply, or the error code as
 * sys_head.ret_code.
 */
public class SendTcpBg implements ICommand {
	IAction.Delegate _call;

	public int send(String trcd, TreeNode cfg, TreeNode keys, int mode, final int slot) {
		final CmdRequest req = new CmdRequest();
		final TreeNode rcfg = new TreeNode();
		if (cfg != null) rcfg.copy(cfg);

		req._keys = new TreeNode();
		if (keys != null) req._keys.copy(keys);
		req._cfg = rcfg;
		req._ip = Server.getIp();
		req._domain = Server.getDomain();
		req._domain2 = Server.getDomain2();
		req._domain3 = Server.getDomain3();
		req._port = Server.getPortCmd();
		req._timeout = Server.getTimeout();
		// _expire is an absolute time in milliseconds: the current time plus _timeout.
		req._expire = System.currentTimeMillis() + req._timeout;
		req._slot = slot;
		req._mode = mode;
		req._trcd = trcd;
		req._req = CmdBuilder.getTcp(trcd, req._keys);
		// The handler is bound to the main looper, so reply handling runs on the UI thread; it
		// reads the reply text from the captured req.
		req._h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				TreeNode recv = new TreeNode();
				// A nonzero arg1 marks a failed request, with its error code as the String in
				// m.obj.
				if (m.arg1 != 0) {
					UtilsField.setRetCode(recv, (String) m.obj);
				} else if (TreeJson.parse(recv, req._rsp)) {
					recv.set("req_rsp", "1");
					if (UtilsField.getSucceed(recv, 0)) {
						ControllerHelper.onNotify(rcfg, recv);
						if (!rcfg.get("cache").isEmpty())
							UtilsApp.gsTxnCache().node(rcfg.get("cache")).copy(recv.node("body"));
					}
				} else {
					// Clears anything the failed parse may have set before the parse-failure code
					// is written.
					recv.clear();
					UtilsField.setRetCode(recv, "EC0150");
				}
				if (_call != null) _call.finishExecute(0, recv);
				CmdHelper.sendMessage(slot, 0, recv);
			}
		};

		// An empty built request is never queued: the slot gets -1 with no data, and the delegate
		// is not called.
		if (req._req.isEmpty()) {
			CmdHelper.sendMessage(slot, -1, null);
			return -1;
		}
		ConnTcp.putRequest(req);
		return 0;
	}

	@Override
	public String type() {
		return "cmdbg";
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

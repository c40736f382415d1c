package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

/**
 * Reports the stored push token and its channel for the logged-in user over the background TCP
 * channel. The transaction code is the step's "code", or application.push.code when called from
 * the push receivers. push.update is cleared once the server accepted the token.
 */
public class ActionDevicePushReg implements IAction, IAction.Delegate {
	static ActionDevicePushReg _instance;

	int _slot;
	int _myslot;

	public static synchronized ActionDevicePushReg instance() {
		if (_instance == null) _instance = new ActionDevicePushReg();
		return _instance;
	}

	@Override
	public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
		String token = UtilsVar.pushToken();
		String code = cfg.get("code");
		if (code.isEmpty()) code = UtilsApp.gsAppCfg().get("application.push.code");
		_slot = slot;

		// Nothing to report before login, without a token or without a code; the chain goes on.
		if (token == null || token.isEmpty() || UtilsField.uid().isEmpty() || code.isEmpty()) {
			CmdHelper.sendMessage(slot, 0, null);
			return 0;
		}

		TreeNode keys = new TreeNode();
		keys.set("uid", UtilsField.uid());
		keys.set("tid", UtilsField.tid());
		keys.set("token", token);
		keys.set("chnl", UtilsVar.pushChnl());

		_myslot = CmdHelper.getSlot(this, false);
		Command.sendTcpBg(code, cfg, keys, 0, _myslot);
		return 0;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode data) {
	}

	@Override
	public String type() {
		return "pushreg";
	}

	@Override
	public void beginExecute(int slot, TreeNode cmd) {
	}

	@Override
	public void endExecute(int slot, TreeNode rsp) {
	}

	@Override
	public void finishExecute(int ret, TreeNode rsp) {
		CmdHelper.delSlot(_myslot);
		if (UtilsField.getSucceed(rsp, ret)) UtilsVar.setPushUpdate("0");
		CmdHelper.sendMessage(_slot, ret, rsp);
	}

	@Override
	public void exceptinExecute(int ret, TreeNode rsp) {
		CmdHelper.delSlot(_myslot);
		CmdHelper.sendMessage(_slot, ret, rsp);
	}
}

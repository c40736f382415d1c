package com.mivenex.Utils;

import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;

/**
 * Hands command results back to whoever waits for them.
 */
public class UtilsMsg {
	/**
	 * Answers a slot that has no reply of its own with a return code. "" and "EC0177" (the BLE
	 * bridge took the command) let the action go on, so they answer with success.
	 */
	public static void response(int slot, int mode, String code) {
		TreeNode rsp = new TreeNode();
		if (code == null || code.isEmpty() || code.equals("EC0177"))
			UtilsField.setRetCode(rsp, UtilsField.gsCodeSuccessed, "");
		else
			UtilsField.setRetCode(rsp, code);
		CmdHelper.sendMessage(slot, 0, rsp);
	}

	/**
	 * Delivers a TCP outcome to the request's handler: ret 0 with the reply text (message obj is
	 * the request, its _rsp the text), otherwise ret with the error code as message obj.
	 */
	public static void process(CmdRequest req, int ret, String data) {
		if (req == null)
			return;
		req._ret = ret;
		if (ret == 0)
			req._rsp = data == null ? "" : data;
		else
			req._code = data;
		if (req._h != null) {
			Message msg = req._h.obtainMessage();
			msg.arg1 = ret;
			msg.obj = (ret == 0) ? req : data;
			req._h.sendMessage(msg);
		}
	}
}

package com.mivenex.Cmd;

import android.telephony.SmsManager;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;

/**
 * Hands the command to the phone's SMS service: to the step's "phone" or else the current
 * device's "phone", with the step's "sms" text or else the transaction code. The slot hears
 * success once the message is handed over, or EC0110 when there is no number or it fails.
 */
public class SendSms implements ICommand {
	IAction.Delegate _call;

	public int send(String trcd, TreeNode cfg, TreeNode keys, int mode, int slot) {
		TreeNode dev = UtilsField.curdev();
		String phone = cfg != null ? cfg.get("phone") : "";
		String text = cfg != null ? cfg.get("sms") : "";
		// The current device's number is used only when the step names none, and the text falls
		// back to the transaction code only when the step gives none.
		if (phone.isEmpty() && dev != null) phone = dev.get("phone");
		if (text.isEmpty()) text = trcd;

		// trcd may be null, so text is checked for null as well as for empty.
		if (phone.isEmpty() || text == null || text.isEmpty()) {
			UtilsMsg.response(slot, mode, "EC0110");
			return -1;
		}

		try {
			// No sent or delivery intents are passed, so success here only means the SMS service
			// took the message.
			SmsManager.getDefault().sendTextMessage(phone, null, text, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			UtilsMsg.response(slot, mode, "EC0110");
			return -1;
		}
		UtilsMsg.response(slot, mode, "");
		return 0;
	}

	@Override
	public String type() {
		return "cmdsms";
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

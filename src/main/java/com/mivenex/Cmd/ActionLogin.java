package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Steps "login" and "devlist": store the reply body handed on by the previous server step. "login"
 * makes it the session (UtilsField.setRuntime, which later requests read), takes its "dev" rows as
 * the device list, unlocks the app and closes the login page; "devlist" takes the "rows" as the
 * device list.
 */
public class ActionLogin implements IAction {

	public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
		TreeNode devs = new TreeNode();

		if (cfg.get("type").equals("login")) {
			// setRuntime drops "dev" from the body, so the rows are taken first.
			devs.copy(data.node("dev"));
			UtilsField.setRuntime(data);
			UtilsField.updateDevs(devs);
			UtilsField.setLogin(1);
			if (ConfigActivity.topActivity() != null && ConfigActivity.topActivity().isLocked())
				ControllerHelper.popControler(true);
		} else {
			devs.copy(data.node("rows"));
			UtilsField.updateDevs(devs);
		}

		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}

	public void finish(TreeNode cfg, TreeNode data) {
	}

	@Override
	public String type() {
		return "login";
	}
}

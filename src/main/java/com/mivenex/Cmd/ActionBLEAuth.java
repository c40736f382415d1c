/*
 * Records a Bluetooth key authorization. execute copies term_id, the converted paswd and the
 * atbgsdt/atedsdt range from data into a new entry of the authentication list from UtilsField,
 * saves the list back, pops the current controller and returns 0.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;

public class ActionBLEAuth implements IAction.Delegate, IAction {

    int _slot;
    int _vid;
    TreeNode _cfg;


	public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
		String mode = cfg.get("mode");

		if (mode.equals("add")) {
		} else if (mode.equals("del")) {
		}

		// 获取 authentication_info
		TreeNode auth_info = UtilsField.auths();
		// The entry key is the current time in milliseconds as a decimal string, taken separately
		// from auth_time.
		TreeNode ai = auth_info.node("" + System.currentTimeMillis());
		ai.set("tid", data.get("term_id"));
		ai.set("dev_name", data.get("term_id"));
		// The stored password is what UtilsBt.getPaswd returns for the raw value, not the raw
		// value.
		ai.set("paswd", UtilsBt.getPaswd(data.get("paswd")));
		ai.set("auth_time", "" + System.currentTimeMillis());
		ai.set("atbgsdt", data.get("atbgsdt"));
		ai.set("atedsdt", data.get("atedsdt"));

		// 加入数据
		UtilsField.saveAuths(auth_info);

		ControllerHelper.popControler(true);

		return 0;
	}

	public void finish(TreeNode cfg, TreeNode data) {

	}

	@Override
	public String type() {
		return "";
	}

    @Override
    public void finishExecute(int slot, TreeNode rsp) {

    }

    @Override
    public void beginExecute(int slot, TreeNode cmd) {

    }

    @Override
    public void endExecute(int slot, TreeNode rsp) {

    }

    @Override
    public void exceptinExecute(int slot, TreeNode rsp) {

    }
}

/*
 * Handles a Bluetooth key device action. execute disconnects through BluetoothControl only when
 * cfg's mode is exactly disconnect, ignores any other mode and returns 0, while the callback
 * methods do nothing.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ble.BluetoothControl;

public class ActionDeviceBtKey implements IAction.Delegate, IAction {

	int _slot;
	int _vid;
	TreeNode _cfg;

	public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
		String mode = cfg.get("mode");

		// The comparison is exact and case-sensitive.
		if (mode.equals("disconnect")) {
            BluetoothControl.disconnect();
		}

		return 0;
	}

	public void finish(TreeNode cfg, TreeNode data) {

	}

	@Override
	public String type() {
		return "";
	}

	@Override
	public void finishExecute(int slot, TreeNode cfg) {

	}

	@Override
	public void beginExecute(int slot, TreeNode cfg) {

	}

	@Override
	public void endExecute(int slot, TreeNode cfg) {

	}

	@Override
	public void exceptinExecute(int slot, TreeNode cfg) {

	}

}

package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * A transport that sends one transaction code (TCP, status TCP, BLE, SMS, HTTPS).
 */
public interface ICommand {
	int send(String trcd, TreeNode cfg, TreeNode keys, int mode, int slot);

	String type();

	void setDelegate(IAction.Delegate delegate);

	void onRequestCompleted(int ret, String msg);
}

package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * One step of a configured action chain, looked up by its step "type" in CmdHelper.
 */
public interface IAction {
	int execute(TreeNode cfg, TreeNode data, int slot, int vid);

	void finish(TreeNode cfg, TreeNode data);

	String type();

	/**
	 * Receives the outcome of a step or command. The int is the result code handed to
	 * CmdHelper.sendMessage (0 continues, -1 stops).
	 */
	interface Delegate {
		void beginExecute(int slot, TreeNode cmd);

		void finishExecute(int slot, TreeNode rsp);

		void endExecute(int slot, TreeNode rsp);

		void exceptinExecute(int slot, TreeNode rsp);
	}
}

/*
 * Decides whether the module named by the config's "module_id" may be used on the current device,
 * and reports the result on the caller's slot through CmdHelper.sendMessage. execute saves cfg,
 * slot and vid. It then checks the device's cached module table with checkModule. If that table is
 * missing or empty, it sends a module sync with this object as the delegate. finishExecute
 * receives that sync, refreshes the cache on code "201110" and runs qryCheckModule, which either
 * reports 0 or sends a buy or expire request.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionModuleCheck implements IAction, IAction.Delegate  {

	protected TreeNode _cfg;
	protected int _slot;
	protected int _vid;
	protected String _tid;

	Handler h1 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int id = msg.arg1;
			onAction(id);
		}
	};

	Handler h2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int id = msg.arg1;
			onAction(id);
		}
	};
	
	
	public ActionModuleCheck() {

	}
	
	@Override
	public String type() {
		return "if";
	}
	
	@Override
	public int execute(TreeNode cfg, TreeNode params, int slot, int vid) {
		TreeNode	pd = UtilsField.curdev();
		
		_cfg = cfg;
		_slot = slot;
		_vid  = vid;
		
		// With no current device the binding flow starts and nothing is sent on the slot.
		if(pd==null) {
			SendAction.bindDevice();
			UtilsDialog.hideWaiting();
			
			return 0;			
		}
		
		_tid = UtilsField.getTid(pd);
		// An empty tid reports 0 at once and skips every module check.
		if(_tid.isEmpty()) {
			CmdHelper.sendMessage(_slot, 0, null);
			
			return 0;
		}
		

		TreeNode module = UtilsField.modules(UtilsField.getTid(pd));
		if(module!=null && module.size()>0) {
			checkModule(module);
		} else {
			SendAction.modSync(_vid, this, "");
		}

		return 0;
	}
	
	
	/**
	 * Maps a result id to a branch of the config: -1 reports -1 on the slot, and any other id runs
	 * the subtree "case<id>", so id 2 runs cfg node "case2", or reports 0 if there is no such
	 * node.
	 */
	public void onAction(int id) {
		if(id==-1) {
			CmdHelper.sendMessage(_slot, -1, null);
			return;
		}
				
		String code = "case" + id;
		if(_cfg.has(code)) {
			CmdHelper.execute(_cfg.node(code), _vid, this, false, _cfg.get("session_trans"));
		} else {
			CmdHelper.sendMessage(_slot, 0, null);
		}
	}
	
	
	public void checkModule(TreeNode modules) {
		final long tick = System.currentTimeMillis()/1000;
		String mid  = _cfg.get("module_id");

		if(modules.has(mid)) {
			TreeNode	md = modules.node(mid);
			
			if(md.get("expire_date").isEmpty()) {
				UtilsDialog.hideWaiting();
				SendAction.modSync(_vid, this, "");
			} else {
				long expire = md.getLong("expire_date");
				// expire_date and tick are both in seconds; negative values and exactly 1 pass at
				// any time, otherwise tick 1000 with expire 1500 passes and expire 900 triggers a
				// fresh sync.
				if(expire<0 || expire==1 || expire-tick>0) {
					CmdHelper.sendMessage(_slot, 0, null);
				} else {
					SendAction.modSync(_vid, this, "");
				}
			}
		} else {
			UtilsDialog.hideWaiting();
			SendAction.modSync(_vid, this, "");
		}
    }
	
	
	public void qryCheckModule(TreeNode modules) {
		final long tick = System.currentTimeMillis()/1000;
		String mid  = _cfg.get("module_id");

		if(modules.has(mid)) {
			TreeNode	md = modules.node(mid);
			
			if(md.get("expire_date").isEmpty()) {
				UtilsDialog.hideWaiting();
				SendAction.modBuy(mid, _vid, null, "");
			} else {
				long expire = md.getLong("expire_date");
				// Unlike checkModule, a negative expire_date other than 1 meets this test, so it
				// leads to modExpire rather than to 0.
				if(expire!=1 && expire-tick<=0) {
					SendAction.modExpire(mid, _vid, this, "");
				} else {
					CmdHelper.sendMessage(_slot, 0, null);
				}
			}
		} else {
			UtilsDialog.hideWaiting();
			SendAction.modBuy(mid, _vid, null, "");
		}
    }
	
	
	@Override
	public void beginExecute(int slot, TreeNode rsp)  {
		return;
	}
	
	@Override
	public void finishExecute(int slot, TreeNode rsp) {
		if(rsp!=null) {
			// Only code "201110" refreshes the module cache from body.rows and reruns the check;
			// any other code ends here.
			if(rsp.get("sys_head.code").equals("201110")) {				
				UtilsField.updateModules(rsp.node("body.rows"));
				
				qryCheckModule(UtilsField.modules(_tid));
			}
		} else {
		    UtilsDialog.hideWaiting();
		}
	}

	@Override
	public void exceptinExecute(int slot, TreeNode rsp) 
	{
		UtilsDialog.hideWaiting();
	}
	
	@Override
	public void finish(TreeNode cfg, TreeNode fields) {
	
	}
	@Override
	public void endExecute(int slot, TreeNode rsp)  {
		return;
	}
}

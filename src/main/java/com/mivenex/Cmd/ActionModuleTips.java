/*
 * Shows an expiry reminder for the module named by "module_id" when fewer than the configured
 * number of days remain, without holding up the caller. execute reports 0 on the slot right after
 * checkModule, except when there is no current device, where it returns without a message.
 * checkModule works out the seconds left and hands them to showTips, which looks up the localized
 * tip and shows it on the top activity.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionModuleTips implements IAction, IAction.Delegate  {

	protected TreeNode 					_cfg;	
	protected int						_slot;
	protected int						_vid = 0;
	protected String 					_tid;

	
	public ActionModuleTips() {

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
		
		if(pd==null) {
			return 0;			
		}
		
		_tid = UtilsField.getTid(pd);
		if(_tid.isEmpty()) {
			CmdHelper.sendMessage(_slot, 0, null);
			
			return 0;
		}
		
		TreeNode module = UtilsField.modules(UtilsField.getTid(pd));
		if(module!=null && module.size()>0) {
			checkModule(module);
		}
	
		CmdHelper.sendMessage(_slot, 0, null);
		
		return 0;
	}

	public void showTips(final String mid, long diff) {
		// The threshold is "application.tips.module" days in seconds; with 7 it is 604800, so 3
		// days left (259200) shows the tip and 10 days does not, nor does a module with no tip
		// text.
		long mtips  = UtilsApp.gsAppCfg().getInt("application.tips.module")*86400L;
		if(diff>mtips || !Lang.has("lang.module.tips." + mid)) {
			return;
		}
		
		final TreeNode	tipsNode = Lang.node("lang.module.tips." + mid);		
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 0:
					// A message with what 0 on this handler runs the tip node as a view action.
					CmdHelper.viewAction(_vid, tipsNode, null, "");
					break;
				}
			}
		};
		
		String t = tipsNode.get("title");
		String m = tipsNode.get("msg");
		// The cast binds to diff before the division, giving whole days left, so 259200 becomes 3,
		// which fills the placeholder in msg.
		long id = (int)diff/86400L;
		m = String.format(m, id);
		
		MainActivity.topActivity().showTips(t, m, h, 8000);
    }
	
	public void checkModule(TreeNode modules) {
		final long tick = System.currentTimeMillis()/1000;
		String mid  = _cfg.get("module_id");

		if(modules.has(mid)) {
			TreeNode	md = modules.node(mid);
			
			if(md.get("expire_date").isEmpty()) {
			} else {
				long expire = md.getLong("expire_date");
				// Negative values and exactly 1 never show a tip, and neither does an expiry
				// already past.
				if(expire<0 || expire==1) {
				} else {
					long diff = expire - tick;
					if(diff>0) {
						showTips(mid, diff);
					}
				}
			}
		}
    }
	
	
	@Override
	public void beginExecute(int slot, TreeNode rsp)  {
		return;
	}
	
	@Override
	public void finishExecute(int slot, TreeNode rsp) {
		return;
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

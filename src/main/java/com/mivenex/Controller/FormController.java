/*
 * Config-driven form screen that loads its widget tree through loadView, wraps it in a ScrollView
 * when it is taller than the screen area, and binds it to device or trans data chosen by the
 * "bind" setting. viewDidAppear runs config actions, tips and query setup, and registers for
 * updates that viewDidDisappear removes.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsVar;

public class FormController extends ConfigController {
    protected View _baseView;
    protected boolean _setbg = false;
    protected ScrollView _scroll;
	
	public long queryTime = 0;
		
    public FormController(Context ctx) {
		super(ctx);
		_context = ctx;
	}
    
	@Override
	public String getName() {
		return getClass().getSimpleName();
	}
	
	@Override
	public void onResize() {
		// Recomputes the layout, reapplies the form background, then lets the widgets resize.
		onResizeView(0);
		setBackground("form");		
        ViewHelper.onResize(this._vid);
	}	
	
	protected void checkView() {
		// A non-zero result from loadView means nothing was built, so no scroll wrapper is added.
		if (loadView(0) != 0)
			return;
		
		// Only content taller than the available area moves into a ScrollView. lp2.width is still
		// FILL_PARENT (-1) when the height is computed, so -1/2 adds 0 in integer math.
		if (this._lrect.height() > this.playout.height) {
			LayoutParams lp2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			lp2.leftMargin = 0;
			lp2.topMargin = 0; 
			lp2.height = this._lrect.height() + lp2.width / 2;
			lp2.width = this.playout.width; 
			_scroll = new ScrollView(getContext());
			_scroll.setLayoutParams(this.playout);
			// _layout must leave this container before the ScrollView can take it as a child.
			removeView(_layout);
			
			_scroll.addView(_layout, lp2);
			_scroll.fullScroll(ScrollView.FOCUS_UP);
			addView(_scroll);
		}	
	}

	@Override
	public void viewDidLoad() {
		findView();
		checkView();
		initFormTitleView();
		setBackground("form");
	
		setTouchBack(_layout, true);
		_layout.setClickable(true);
	}
	
	protected void release() {
		if (_vid == -1)
			return;
		_layout.removeAllViews();
		ViewHelper.release(_vid);
		_vid = -1;
	}	
	
	@Override
	public void viewDidAppear() {
		UtilsField.regUpdate(this);
		if (_vcfg != null) {
			// Run the appear actions at most once every 3 seconds
			long temp = System.currentTimeMillis();
			if (temp - queryTime > 3000) {
				queryTime = System.currentTimeMillis();
				refreshData(0, null);
				String actions = _vcfg.get("didAppear");
				// didAppear actions run once per load, tracked by _loaded.
				if (!actions.isEmpty() && _loaded == 0) {
					CmdHelper.ctrlAction(actions, _vid, _trans);
					_loaded = 1;
				}
				String tips = _vcfg.get("tips");
				if (!tips.isEmpty()) {
					ToastUtil.makeText(Lang.get(tips), Gravity.CENTER);
				}	
				// With updatefield="1", an empty record is pushed through setField and then
				// updateField.
				if (_vcfg.get("updatefield").equals("1")) {
					TreeNode rec = new TreeNode();
					ViewHelper.setField(_vid, rec);
					ViewHelper.updateField(_vid, rec);
				}				
				if (!_vcfg.get("qryst").isEmpty()) {
					this.setDevQuery(_vcfg.getInt("qryst"));					
				}
				ViewHelper.viewDidAppear(_vid);
			}
		}
		
		// These checks sit outside the 3 second limit, so qryaction or refresh="1" turns device
		// queries on at every appear.
		if (!_vcfg.get("qryaction").isEmpty()) {
			this.setDevQuery(1);
		} else if (_vcfg.get("refresh").equals("1")) {
			this.setDevQuery(1);
		}			
		
		refreshTrans();
		super.viewDidAppear();
	}
	
	@Override
	public void viewDidDisappear() {

		UtilsField.unregUpdate(this);		
		super.viewDidDisappear();
		
		// When a screen with settings=1 closes, it marks the app settings for saving, sends them,
		// and asks the main activity to check for map changes.
		if (_vcfg != null && _vcfg.getInt("settings") == 1) {
			UtilsVar.setAppSave("1");
			SendAction.appSetSave();
			ConfigActivity._mainActivity.checkMapChange();
		}
	}	
	
	@Override
	synchronized 
	public void devQruery() {
		// Nothing is queried without a user id, and a qryaction replaces the base query.
		if (UtilsField.uid().isEmpty())
			return;
		
		if (!_vcfg.get("qryaction").isEmpty()) {
			CmdHelper.ctrlAction(_vcfg.get("qryaction"), _vid, _trans);
		} else
			super.devQruery();
	}
	
	public void refreshTrans() {
		// Runs only when bind mentions "trans" and a trans path is set.
		if (!_vcfg.get("bind").contains("trans"))
			return;
		if (_trans.isEmpty())
			return;
		
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				TreeNode curdev = UtilsApp.gsTrans().node(_trans);
				ViewHelper.updateField(_vid, curdev);
				if (_titleView != null)
					_titleView.refreshData(curdev);
			}
		});
	}	

	@Override
	public void refreshData(int tmr, TreeNode objects) {
		// "obddev" also contains "dev", so it passes this check and selects the OBD device; any
		// other bind value containing "dev" uses the current device.
		if (!_vcfg.get("bind").contains("dev"))
			return;
		
		TreeNode dev = _vcfg.get("bind").equals("obddev") ? UtilsField.obddev() : UtilsField.curdev();
		if (dev == null)
			return;
		
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				TreeNode curdev = _vcfg.get("bind").equals("obddev") ? UtilsField.obddev() : UtilsField.curdev();
				ViewHelper.updateField(_vid, curdev);
				if (_titleView != null)
					_titleView.refreshData(curdev);
			}
		});
	}
	
}

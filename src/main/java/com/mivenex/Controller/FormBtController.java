/*
 * Builds a config-driven form screen in code, with a title bar over a scaled content layout, and
 * keeps it updated with the current device while it is visible. viewDidLoad runs findView,
 * checkView and initTitleView in that order. checkView builds the widget tree once and keeps its
 * id in _vid, which release resets to -1. Between viewDidAppear and viewDidDisappear the
 * controller is registered with UtilsField for updates and Bluetooth offline mode is 1, and
 * refreshData pushes the current device into the widgets and the title on the UI thread.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

public class FormBtController extends ConfigController {

    protected View _baseView;
    protected RelativeLayout _root;
    protected MyRelativeLayout _layout;
    protected boolean _setbg = false;
    protected MyApplication _app;
	protected Context _context;
	protected int _showView = 0;
	
	public long queryTime = 0;
		
    public FormBtController(Context ctx) {
		super(ctx);
		_context = ctx;
	}
    
	@Override
	public String getName() {
		return getClass().getSimpleName();
	}
	
	@Override
    protected void findView(){
    	// Views are added layout first and title second, so the title bar draws above the content.
    	removeAllViews();
        _root = this;
        _titleView = new TitleBarView(getContext());
        _layout = new MyRelativeLayout(getContext());
        addView(_layout);
        addView(_titleView);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);        
		lp.leftMargin = 0;
		lp.topMargin = 0;
		lp.width = ConfigActivity._width;
		lp.height = ConfigActivity.appheight();
		setLayoutParams(lp);
		setBackgroundColor(getResources().getColor(R.color.white));
    }
	
	protected void initTitleView() {
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The left title button opens the controller named "LoginController" rather than
				// popping this screen.
				ControllerHelper.showLogin("LoginController");
			}
		});
	}

    /**
     * Sets _showView only while no widget tree exists (_vid == -1).
     */
    protected void showView() {
    	if (_vid != -1)
    		return;
    	
    	_showView = 1;
    }
	
	/**
	 * Builds the form once; it returns early when there is no context, no config, or when _vid
	 * already holds a tree.
	 */
	protected void checkView() {
		Rect dr = new Rect();
		final int tbHei = (int) getResources().getDimension(R.dimen.fragment_title_head);	
		if (_context == null) {
			Log.i("lzhTrackFragment gmap", "null");
			return;
		}
		
		if (_vcfg == null) {
			return;
		}
		
		if (this._vid != -1) {
			return;	
		}
		
		int tbHei2 = tbHei;
		// Configured titlebar.height is in dip, and results of 20 px or less fall back to the
		// default. For example, 5 dip at density 3 is 15 px, so tbHei is used.
		if (_vcfg.has("titlebar.height")) {
			tbHei2 = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
			tbHei2 = tbHei2 > 20 ? tbHei2 : tbHei; 
		} 
		
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		if (ScreenUtil.showFullScreen()) {
			lp.leftMargin = 0;
			lp.topMargin = 0;
			lp.width = ConfigActivity._width;
			lp.height = ConfigActivity._sttop + tbHei2; 
		} else {
			lp.leftMargin = 0;
			lp.topMargin = 0;
			lp.width = ConfigActivity._width;
			lp.height = tbHei2; 
		}
		_titleView.setLayoutParams(lp);
		
		dr.left = 0;
		dr.top = 0;
		dr.right = ConfigActivity._width;
		dr.bottom = tbHei2;
		_titleView.initView(dr);
		
		if (_vcfg.has("background")) { 
			final String path = _vcfg.get("background.image");
			if (!path.isEmpty()) {
				_root.setBackgroundResource(0);
				_root.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, path));
			}
		} else if (UtilsApp.gsAppCfg().has("widget.root.form")) {
			final String path = UtilsApp.gsAppCfg().node("widget.root.form").get("background.image");
			if (!path.isEmpty()) {
				_root.setBackgroundResource(0);
				_root.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, path));
			}
		}			
		
		this._vid = ViewHelper.getViewId();	
		
		// With full="1", lineOff is 0, so the content starts at the top behind the title bar
		// instead of below it.
		int lineOff = _vcfg.get("full").equals("1") ? 0 : tbHei2;
		LayoutParams lp2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// For example, in full-screen mode with _sttop 72, title 144 and appheight 1920, the
		// content gets topMargin 216 and height 1920-144-72 = 1704.
		if (ScreenUtil.showFullScreen()) {
			lp2.leftMargin = 0;
			lp2.topMargin = ConfigActivity._sttop + lineOff;
			lp2.width = ConfigActivity._width;
			lp2.height = ConfigActivity.appheight() - lineOff - ConfigActivity._sttop;
		} else {
			lp2.leftMargin = 0;
			lp2.topMargin = lineOff;
			lp2.width = ConfigActivity._width;
			lp2.height = ConfigActivity.appheight() - lineOff;
		}
		dr.set(0, 0, ConfigActivity._width, lp2.height);
	
	
		// _iw/_ih hold the real pixel size of the layout, and _vw/_vh hold the design size taken
		// from config.
		_layout._iw = ConfigActivity._width;
		_layout._ih = lp2.height;							
		_layout._vw = _vcfg.getInt("width");
		_layout._vh = _vcfg.getInt("height");
		
		dr.set(0, 0, lp2.width, lp2.height);
		
		this._vid = ViewHelper.create(_vcfg, _layout, dr);
		_titleView.setConfig(this, _vcfg);
		ViewHelper.setTrans(this._vid, this._trans);
		_layout.setClickable(true);
		_layout.setLayoutParams(lp2);
	}
	
	/**
	 * Once _vid is -1, a further call does nothing.
	 */
	protected void release() {
		if (_vid == -1)
			return;
		_layout.removeAllViews();
		ViewHelper.release(_vid);
		_vid = -1;
	}

	@Override
	public void viewDidLoad() {
		findView();
		checkView();
		initTitleView();
	}
	
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		UtilsField.regUpdate(this);
		// Paired with setBtOffline(0) in viewDidDisappear.
		UtilsField.setBtOffline(1);
	}
	
	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
		UtilsField.unregUpdate(this);
		UtilsField.setBtOffline(0);
			
	}	

	@Override
	public void refreshData(int tmr, TreeNode objects) {
		// With no current device there is nothing to show. The device is read again inside the
		// runnable because the UI thread runs it later.
		if (UtilsField.curdev() == null)
			return;
		
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				TreeNode curdev = UtilsField.curdev();
				ViewHelper.updateField(_vid, curdev);
				if (_titleView != null)
					_titleView.refreshData(curdev);
			}
		});
	}
		
}

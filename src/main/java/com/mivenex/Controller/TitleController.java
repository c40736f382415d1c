/*
 * Shows a page made of a title bar over a content layout built from the widget config. viewDidLoad
 * runs findView, checkView and initTitleView in that order: the first makes and adds the two
 * children, the second sizes them, applies a background and builds the config-driven view, and the
 * third makes the left title button start the login action. Appearing and disappearing register
 * and unregister the page for field updates, and release tears down the built view so checkView
 * can build it again.
 */
package com.mivenex.Controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.SendAction;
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

public class TitleController extends ConfigController {
	protected RelativeLayout _root;
	protected MyRelativeLayout _layout;
	protected MyApplication _app;
	protected View _baseView;
	protected Context _context;

	protected boolean _setbg = false;

	protected int _showView = 0;

	public TitleController(Context context) {
		super(context);
		// Kept so checkView can stop early when no context was given.
		_context = context;
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@SuppressLint("InflateParams")
	@Override
	protected void findView() {
		// 先清除所有子视图
		this.removeAllViews();

		_root = this;

		// 标题
		_titleView = new TitleBarView(getContext());

		// 内容
		_layout = new MyRelativeLayout(this.getContext());

		// The content goes in before the title bar, so the title bar is drawn on top of it.
		this.addView(_layout);
		this.addView(_titleView);

		_root.setBackgroundColor(getResources().getColor(R.color.white));

		// A clickable root consumes touches, so they don't pass through to views beneath this
		// page.
		_root.setClickable(true);
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		params.leftMargin = 0;
		params.topMargin = 0;
		params.width = ConfigActivity._width;
		params.height = ConfigActivity._screen_height;
		_root.setLayoutParams(params); // 设置
	}

	protected void initTitleView() {
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View parent) {
				SendAction.login();
			}
		});
	}

	protected void checkView() {
		RelativeLayout.LayoutParams params;

		Rect lrect = new Rect();

		if (_context == null) {
			Log.i("lzhTrackFragment", "null");
			return;
		}

		int titleheight = (int) getResources().getDimension(R.dimen.fragment_title_head);

		if (_vcfg == null)
			return;

		// Builds only while no view exists (_vid is -1); further calls change nothing until
		// release resets _vid.
		if (_vid != -1) {
			return;
		}

		// Any titlebar.height present counts here, with no check for a negative value; only
		// results above 20 px replace the default.
		if (_vcfg.has("titlebar.height")) {
			final int rh = DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.height"));
			if (rh > 20) {
				titleheight = rh;
			}
		}

		// 标题
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		if (ScreenUtil.showFullScreen()) {
			params.leftMargin = 0;
			params.topMargin = 0;
			params.width = ConfigActivity._width;
			params.height = ConfigActivity._sttop + titleheight;
		} else {
			params.leftMargin = 0;
			params.topMargin = 0;
			params.width = ConfigActivity._width;
			params.height = titleheight;
		}
		_titleView.setLayoutParams(params);

		// The title bar is initialised with the bare title height even in full-screen mode, while
		// its layout params add _sttop.
		lrect.left = 0;
		lrect.top = 0;
		lrect.right = ConfigActivity._width;
		lrect.bottom = titleheight;

		_titleView.initView(lrect);

		// The widget's own background.image takes precedence; the root form's image applies only
		// when the widget has no background node at all, and an empty path keeps the white colour
		// set in findView.
		if (_vcfg.has("background")) {
			String _bgValue = _vcfg.get("background.image");
			if (!_bgValue.isEmpty()) {
				_root.setBackgroundResource(0);
				_root.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, _bgValue));
			}
		} else {
			if (UtilsApp.gsAppCfg().has("widget.root.form")) {
				String _bgValue = UtilsApp.gsAppCfg().node("widget.root.form").get("background.image");
				if (!_bgValue.isEmpty()) {
					_root.setBackgroundResource(0);
					_root.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, _bgValue));
				}
			}
		}

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		if (ScreenUtil.showFullScreen()) {
			params.leftMargin = 0;
			params.topMargin = ConfigActivity._sttop + titleheight;
			params.width = ConfigActivity._width;
			// Full-screen height starts from _screen_height minus the title and status bar, while
			// the windowed height uses appheight(); for example, appheight 1800 with title 120
			// leaves 1680 for the content.
			params.height = ConfigActivity._screen_height - titleheight - ConfigActivity._sttop;
		} else {
			params.leftMargin = 0;
			params.topMargin = titleheight;
			params.width = ConfigActivity._width;
			params.height = ConfigActivity.appheight() - titleheight;
		}

		_layout._iw = ConfigActivity._width;
		_layout._ih = params.height;

		_layout._vw = _vcfg.getInt("width");
		_layout._vh = _vcfg.getInt("height");

		// ViewHelper builds the widget tree inside the content bounds and returns its id, which
		// the title bar config and the trans setting then use.
		lrect.set(0, 0, params.width, params.height);
		_vid = ViewHelper.create(_vcfg, _layout, lrect);

		_titleView.setConfig(this, _vcfg);
		ViewHelper.setTrans(_vid, _trans);

		_layout.setLayoutParams(params);
	}

	protected void release() {
		// Returns when no view exists, so the teardown below only runs for a created view.
		if (_vid == -1) {
			return;
		}

		_layout.removeAllViews();
		ViewHelper.release(_vid);
		_vid = -1;
	}

	@Override
	public void viewDidLoad() {
		this.findView();
		this.checkView();
		initTitleView();
	}

	@Override
	public void refreshData(int first, TreeNode refresh) {
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		UtilsField.regUpdate(this);
	}

	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
		UtilsField.unregUpdate(this);
	}

}

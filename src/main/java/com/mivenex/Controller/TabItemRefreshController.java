/*
 * Builds a pull-to-refresh tab page: a header inflated from a layout, a content layout and a title
 * bar are stacked in that order inside the page itself. resizeView takes the title height from a
 * dimension resource or the widget's titlebar.height and places the content below it, or below
 * only the status bar when the full flag is set. Lifecycle, query and refresh methods follow the
 * plain tab page pattern, without update registration or the account and address throttles.
 * Pulling down ends the refresh animation after a second and then asks for device status; loading
 * more only ends its animation.
 */
package com.mivenex.Controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRefreshRelativeLayout;
import com.mivenex.View.PullToRefreshLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

public class TabItemRefreshController extends PullToRefreshLayout {
	/**
	 * Reused on each resizeView call to carry the title bar bounds, so no new Rect is made per
	 * resize.
	 */
	Rect rect = new Rect();

	public TabItemRefreshController(Context context) {
		super(context);
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@SuppressLint("InflateParams")
	@Override
	protected void findView() {
		removeAllViews();

		// The page itself is the root, so the three children below go straight into it.
		_root = this;

		// 标题
		_titleView = new TitleBarView(getContext());

		// 内容
		_layout = new MyRefreshRelativeLayout(getContext());

		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		params.leftMargin = 0;
		params.topMargin = 0;
		params.width = ConfigActivity._width;
		params.height = ConfigActivity._screen_height;
		this.setLayoutParams(params); // 设置

		this.setBackgroundColor(this.getResources().getColor(R.color.white));

		// 下拉刷新页面
		refreshView = ConfigActivity._mainActivity.getLayoutInflater().inflate(R.layout.refresh_head, null);
		// The content layout is also handed to the pull-to-refresh base as its pullable child; the
		// header is added first, so the content and the title bar draw over it.
		pullableView = (MyRefreshRelativeLayout) _layout;

		this.addView(refreshView);
		this.addView(_layout);
		this.addView(_titleView);

		// MyListener decides what a completed pull or load-more does.
		setOnRefreshListener(new MyListener());
	}

	@Override
	public void setConfig(TreeNode cfg) {
		super.setConfig(cfg);
		_cfg = cfg;
		_vcfg = UtilsApp.gsAppCfg().node(_cfg.get("widget"));
	}

	private void resizeView() {
		final int screenWidth = ConfigActivity._width;

		final int tabheight = (int) UtilsField.mainTabHeight(_activity);
		final int screenHeight = ConfigActivity._app_height - tabheight;

		int titleheight = (int) getResources().getDimension(R.dimen.fragment_title_head);
		// Without a widget config nothing is resized, though the dimension lookup above has
		// already run.
		if (_vcfg == null) {
			return;
		}

		// A negative titlebar.height hides the title bar; a set value converted to pixels replaces
		// the default only above 20 px, so 8 dp at a density of 2 gives about 16 px and the
		// default stays.
		if (_vcfg.getInt("titlebar.height") < 0) {
			titleheight = 0;
		} else if (!_vcfg.get("titlebar.height").isEmpty()) {
			final int rh = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));

			if (rh > 20) {
				titleheight = rh;
			}
		}

		RelativeLayout.LayoutParams params;

		// 标题
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// In full-screen mode the title bar grows by the status bar height _sttop, so its contents
		// sit below the status bar.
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

		// 下拉视图
		RelativeLayout.LayoutParams relparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// With full set to "1", the content starts right under the status bar and the title bar
		// overlays it. Otherwise it begins below the title bar: app height 1920, tab 150, title
		// 120 and _sttop 60 in full screen give a height of 1770-120-60=1590 at a top of 180.
		if (_vcfg.get("full").equals("1")) {
			if (ScreenUtil.showFullScreen()) {
				relparams.leftMargin = 0;
				relparams.topMargin = ConfigActivity._sttop;
				relparams.width = ConfigActivity._width;
				relparams.height = screenHeight - ConfigActivity._sttop;
			} else {
				relparams.leftMargin = 0;
				relparams.topMargin = 0;
				relparams.width = ConfigActivity._width;
				relparams.height = screenHeight;
			}
		} else {
			if (ScreenUtil.showFullScreen()) {
				relparams.leftMargin = 0;
				relparams.topMargin = ConfigActivity._sttop + titleheight;
				relparams.width = ConfigActivity._width;
				relparams.height = screenHeight - titleheight - ConfigActivity._sttop;
			} else {
				relparams.leftMargin = 0;
				relparams.topMargin = titleheight;
				relparams.width = ConfigActivity._width;
				relparams.height = screenHeight - titleheight;
			}
		}

		// 初始化标题栏的布局，重新布局
		rect.left = 0;
		rect.top = 0;
		rect.right = ConfigActivity._width;
		rect.bottom = params.height;

		_titleView.reinitView(rect);

		// _ih and _iw hold the one-screen size before the width is doubled below, so the layout
		// keeps its visible area while being laid out twice as wide.
		_layout._ih = relparams.height;
		_layout._iw = screenWidth;

		relparams.width = relparams.width * 2;
		_layout.setLayoutParams(relparams);
	}

	@Override
	public void onResize() {
		onResizeView((int) UtilsField.mainTabHeight(getContext()));

		ViewHelper.onResize(_vid);
	}

	@Override
	public void viewDidLoad() {
		findView();
		loadView((int) UtilsField.mainTabHeight(getContext()));
		setBackground("tab");
	}

	@SuppressWarnings("unused")
	@Override
	public void viewDidAppear() {
		if (_skin.compareToIgnoreCase(_loadskin) != 0) {
			viewDidLoad();
		}

		ViewHelper.viewDidAppear(_vid);

		refreshData(0, null);

		if (!_vcfg.get("qryaction").isEmpty()) {
			setDevQuery(1);
		}

		if (UtilsField.curdev() != null) {
			UtilsField.curdev().set("lloc.trip.qryflag", "");
		}

		super.viewDidAppear();
	}

	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
	}

	@Override
	public synchronized void devQruery() {
		long qrytime = System.currentTimeMillis();
		if (UtilsField.uid().isEmpty() || _vcfg == null) {
			return;
		}

		if (!_vcfg.get("qryaction").isEmpty()) {
			CmdHelper.ctrlAction(_vcfg.get("qryaction"), _vid, _trans);
		} else {
			super.devQruery();
		}

		if (_vcfg.get("weather").equals("1") && UtilsField.curdev() != null) {
			if (!UtilsField.curdev().get("lloc.weather.txndate").equals(DateTime.format("Ymd"))) {
				SendAction.queryWeather();
			}
		}

		if (_vcfg.get("qrytrip").equals("1") && UtilsField.curdev() != null) {
			if (qrytime - UtilsField.curdev().getLong("lloc.trip.qry") > 10000) {
				UtilsField.curdev().set("lloc.trip.qry", "" + qrytime);
				SendAction.queryTrip();
			}
		}
	}

	@Override
	public void refreshData(int first, final TreeNode refresh) {
		TreeNode dev = UtilsField.curdev();
		if (dev != null) {
			if (_vcfg.get("qryaddr").equals("1")) {
				// Unlike the plain tab page there is no time throttle here, so each refresh that
				// finds an empty address sends another query.
				if (dev.get("lloc.addr").isEmpty()) {
					SendAction.queryAddr();
				}
			}

		}

		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TreeNode data = UtilsField.curdev();
				// Without a selected device nothing is rebound, so the views keep their last
				// values.
				if (data == null) {
					return;
				}

				// 更新ID
				ViewHelper.updateField(_vid, data);

				// 更新标题
				if (_titleView != null) {
					_titleView.refreshData(data);
				}
			}
		});
	}

	// 下拉刷新监听器
	public class MyListener implements PullToRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {

			// The Handler binds to the thread that calls onRefresh; the 1000 ms delay keeps the
			// header showing for a second before the status request goes out.
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					pullToRefreshLayout.refreshFinish(0);
					SendAction.queryDevSt();
				}
			}.sendEmptyMessageDelayed(0, 1000);
		}

		@Override
		public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					pullToRefreshLayout.loadmoreFinish(0);
				}
			}.sendEmptyMessageDelayed(0, 1000);
		}
	}
}

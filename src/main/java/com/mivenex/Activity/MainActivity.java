/*
 * Hosts the app's main screen: the first window focus shows a loading screen, and about two
 * seconds later the tabbed main layout is built from the app config tree. initMain picks a layout,
 * binds the views, resets the page pools and the tips overlay, creates one controller per
 * configured tab and can add a sliding left drawer. The tab map, controller list and selected
 * index are static, so they outlive a rebuild, and the selection is restored afterwards. The rest
 * handles tab switching, resizing when the navigation bar changes, lifecycle forwarding to the map
 * controller, the back key, and picking and uploading an avatar picture.
 */
package com.mivenex.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FileSelectUtils;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TabRelativeLayout;
import com.mivenex.ViewCreator.CreatorAbsImLstAmi;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.AdvertiseBLE;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.push.PushUtils;
import com.yarolegovich.slidingrootnav.SlidingRootNav;
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The tab, controller and config fields below are static, so every rebuild through initMain clears
 * and refills the same shared objects rather than new ones.
 */
public class MainActivity extends ConfigActivity {
	/**
	 * Kept so initTabView can pass the creation state to the map controller's onCreate when a map
	 * tab is built later.
	 */
	public static Bundle _savedInstanceState;

	/**
	 * Created in initMain only when the drawer is enabled; onResize resizes its content only when
	 * it is non-null.
	 */
	MyRelativeLayout _menuLeft;
	/**
	 * Stays null when no drawer is configured, and every menu method returns early in that case.
	 */
	SlidingRootNav sidingNav;

	//初始数据为了唯一性，不能为null;
	private static TreeNode _tcfg = new TreeNode();
	/**
	 * Config node of the left drawer, replaced in initMain with the node named by
	 * application.window.drawer.
	 */
	private static TreeNode _lmcfg = new TreeNode();
	private static TreeNode _rmcfg = new TreeNode();
	/**
	 * Keys are 0, 1, 2... for "tabitem" entries, -2, -3... for "tabbtn" entries and -1 for the
	 * single "button" entry, so a key of 0 or more is also an index into _ctls and _used.
	 */
	private static Map<Integer, TabItem> _tabs = new ArrayMap<>();
	/**
	 * Filled in step with _tabs and _used: each accepted tabitem adds one controller here and one
	 * page layout there, so index i means the same tab in all three.
	 */
	private static List<ConfigController> _ctls = new ArrayList<>();
	/**
	 * -1 means no tab is selected; being static it survives a rebuild, and initTabView reselects
	 * it when it is still in range.
	 */
	private static int _cursel = -1;
	private static IViewCreator _callView;
	private static MyRelativeLayout _layout;

	/**
	 * Text colours of normal and selected tab labels, set by initTab and then overridden by
	 * initTabView.
	 */
	private int _clrNor;
	private int _clrSel;
	private ImageView _imgBottom;
	private ImageView _imgLoading;
	private ImageView _imgTop;
	private Timer mTimer;
	private TimerTask mTimerTask;
	private String loadtabbar = "";
	/**
	 * Navigation bar height as last measured by the settings observer.
	 */
	int gsNavbar = 0;

	/**
	 * Becomes true at the end of init(), after the main views exist; postTimerTask then skips
	 * loadMain and onResume begins relayouts and login checks.
	 */
	public boolean _inited = false;

	/**
	 * View id returned by ViewHelper.create for the drawer content; 0 means no drawer was built,
	 * and only a positive id gets its fields refreshed.
	 */
	public int _lvid = 0;
	/**
	 * Set when the tab bar config has initvoice greater than 0.
	 */
	public boolean _voice = false;

	/**
	 * Tab controllers must be refreshed on the UI thread, so the loop is posted through
	 * runOnUiThread; each controller gets refreshData(0, null).
	 */
	@Override
	public void onUpdateStatus() {
		if (_ctls == null)
			return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (ConfigController ctr : _ctls) {
					ctr.refreshData(0, null);
				}
			}
		});
	}

	/**
	 * Bound to the main looper, so the runnable ReInitMain posts through it runs on the UI thread.
	 */
	Handler _hp = new Handler(Looper.getMainLooper());

	/**
	 * Loads the main screen only while init() has not finished, then always calls
	 * CmdHelper.restartCheck. postCheck runs it once on the calling thread and once more on the
	 * Timer thread.
	 */
	TimerTask postTimerTask = new TimerTask() {
		@Override
		public void run() {
			if (!_inited) {
				loadMain();
			}
			CmdHelper.restartCheck();
		}

	};
	Timer postTimer;

	/**
	 * Set by whichever loads the main screen first, the 2000 ms runnable or the resize fallback;
	 * the fallback loads only while it is false.
	 */
	boolean _initmain = false;
	/**
	 * Taken when the activity object is built; the resize fallback in initLoading waits until 2000
	 * ms have passed since then.
	 */
	long _stime = System.currentTimeMillis();
	/**
	 * The callback returns false, so it handles no messages; the handler only runs startRun
	 * through postDelayed on the looper of the thread that builds the activity.
	 */
	Handler startTimer = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	});
	Runnable startRun = null;

	/**
	 * Sets the shared context references, forces portrait, draws edge to edge under transparent
	 * system bars, watches the navigation bar setting and starts push setup. The main screen is
	 * not built here; onWindowFocusChanged starts that.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// These inherited references let helper classes reach this activity.
		_context = this;
		_mainActivity = this;
		_activity = this;

		_savedInstanceState = savedInstanceState;

        // Any failure while reading or setting the orientation is ignored; on API 26 the
        // setRequestedOrientation override drops the request anyway.
        try {
            if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {//1
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
        }

        //底部导航栏
		Window window = getWindow();
		// LAYOUT_STABLE, LAYOUT_HIDE_NAVIGATION and LAYOUT_FULLSCREEN let the content draw behind
		// the status and navigation bars while both bars stay visible.
		int newVisibility = 0;
    	window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		newVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		newVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		newVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		window.getDecorView().setSystemUiVisibility(newVisibility);
		// Without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS the window ignores the bar colours set below.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// 设置透明状态栏,这样才能让 ContentView 向上
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.setStatusBarColor(Color.TRANSPARENT); // 状态栏背景色
			window.setNavigationBarColor(Color.TRANSPARENT);
		}

		// Registered before any layout exists; the observer's onResize returns early while _main
		// is still null.
		registerNavigationBarObserver();
		ControllerHelper.resetStack(this);

		// On API 26 alone, the manifest orientation is cleared through reflection, and the
		// setRequestedOrientation override ignores all requests.
		if (Build.VERSION.SDK_INT == 26) {
			fixOrientation();
		}

		// initPush is guarded by initpush, so it runs once per activity instance.
		initPush();
	}



	/**
	 * Uses reflection to write -1 (SCREEN_ORIENTATION_UNSPECIFIED) into the mActivityInfo field of
	 * Activity, then restores the field's access flag. It returns true on success and false after
	 * logging any exception, such as the field not being found.
	 */
	@SuppressLint("SoonBlockedPrivateApi")
	private boolean fixOrientation() {
		try {
			Field field = Activity.class.getDeclaredField("mActivityInfo");
			field.setAccessible(true);
			ActivityInfo o = (ActivityInfo) field.get(this);
			o.screenOrientation = -1;
			field.setAccessible(false);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Paired with fixOrientation: on API 26 every request is dropped, including the portrait
	 * request made in onCreate and onResume.
	 */
	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		if (Build.VERSION.SDK_INT == 26) {
			return;
		}
		super.setRequestedOrientation(requestedOrientation);
	}

	/**
	 * Only the first call while postTimer is null has any effect: it runs the task at once on the
	 * caller's thread, then schedules a single further run 5000 ms later. Later calls do nothing
	 * until stopCheck resets the timer.
	 */
	public synchronized void postCheck() {
		if (postTimer == null) {
			postTimer = new Timer();
			postTimerTask.run();
			postTimer.schedule(postTimerTask, 5000);
		}
	}

	/**
	 * Called from onPause; cancels pending runs and clears the timer, so the next postCheck starts
	 * over.
	 */
	public synchronized void stopCheck() {
		if (postTimer != null) {
			postTimer.cancel();
			postTimer = null;
		}
	}

	/**
	 * Reinitialises Bluetooth and checks the window, then rebuilds the main screen and checks
	 * login without a resume flag.
	 */
	@Override
	public void reshowMain() {
		BluetoothControl.init();
		UtilsApp.checkWnd();
		loadMain();
		checkLogin(false);
	}

	/**
	 * Shows the loading screen first; the 2000 ms timer then replaces it through loadMain.
	 */
	private void preShow() {
		initLoading();
		startTimer();
	}

	/**
	 * Called from onResume when UtilsApp.checkWnd() returns true, so the loading screen and timer
	 * start again.
	 */
	private void reinitMain() {
		preShow();
	}
	/**
	 * Replaces the content view with the loading layout and sizes its images from the screen
	 * width. It also installs a resize callback that can load the main screen when sizes were
	 * never measured.
	 */
	private void initLoading() {
		UtilsApp.checkWnd();
		setContentView(R.layout.fragment_loading);
		_layout = (MyRelativeLayout) findViewById(R.id.layout);

		_imgLoading = findViewById(R.id.imageView1);

		_imgBottom = findViewById(R.id.img2);

		_imgTop = (ImageView) findViewById(R.id.top);
		_root = (RelativeLayout) findViewById(R.id.root);

		TreeNode cfg2 = UtilsApp.gsAppCfg().node("widget.loading");
		String loading = cfg2.get("background.image");
		loading = Distribute.getDistribute() + "/loading.png";
		if (!loading.isEmpty()) {
			// The full screen background comes from the distribution's loading.png through
			// AssetsUtil.
			_root.setBackground(AssetsUtil.getDrawable(MainActivity.this, loading));
		} else {
			_root.setBackground(AssetsUtil.getDrawable(MainActivity.this, Distribute.getLoadingFile()));
		}

		//底部图
		try {
			String bot = Distribute.distribute() + "/loading_icon.png";
			if (!bot.isEmpty()) {
				// The icon is a square as wide as the screen, centred vertically: on a 1080 x 2340
				// display topMargin is (2340 - 1080) / 2 = 630.
				int width = getWindowManager().getDefaultDisplay().getWidth();
				int height = getWindowManager().getDefaultDisplay().getHeight();
				android.widget.RelativeLayout.LayoutParams param = new android.widget.RelativeLayout.LayoutParams(
						android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
						android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);//创建布局管理
				param.leftMargin = 0;
				param.topMargin = (height - width) / 2;
				param.width = width;
				param.height = width;

				_imgLoading.setBackground(AssetsUtil.getDrawable(this, bot));
				_imgLoading.setLayoutParams(param);
			}
			// The bottom image is also a width-sized square, pushed to the bottom edge: with 1080
			// x 2340 its topMargin is 2340 - 1080 = 1260.
			if (!cfg2.get("bottom").isEmpty()) {
				bot = cfg2.get("bottom");
				if (!bot.isEmpty()) {
					int width = getWindowManager().getDefaultDisplay().getWidth();
					int height = getWindowManager().getDefaultDisplay().getHeight();
					android.widget.RelativeLayout.LayoutParams param = new android.widget.RelativeLayout.LayoutParams(
							android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
							android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);//创建布局管理
					param.leftMargin = 0;
					param.topMargin = 0 + (height - width);
					param.width = width;
					param.height = width;

					_imgBottom.setBackground(AssetsUtil.getDrawable(this, bot));
					_imgBottom.setLayoutParams(param);
				}
			}

			// The top image is a width-sized square at the top left, applied only when the loading
			// layout contains the top view.
			if (!cfg2.get("top").isEmpty()) {
				bot = cfg2.get("top");
				if (_imgTop != null) {
					int width = getWindowManager().getDefaultDisplay().getWidth();
					android.widget.RelativeLayout.LayoutParams param = new android.widget.RelativeLayout.LayoutParams(
							android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
							android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);//创建布局管理
					param.leftMargin = 0;
					param.topMargin = 0;
					param.width = width;
					param.height = width;

					_imgTop.setBackground(AssetsUtil.getDrawable(this, bot));
					_imgTop.setLayoutParams(param);
				}
			}
			//支持图片轮循
			if (cfg2.has("imglst")) {
				int width = getWindowManager().getDefaultDisplay().getWidth();
				int height = getWindowManager().getDefaultDisplay().getHeight();
				CreatorAbsImLstAmi aso = new CreatorAbsImLstAmi();
				Rect rt = new Rect();
				rt.left = 0;
				rt.top = 0;
				rt.right = width;
				rt.bottom = height;
				aso.create(0, _layout, cfg2.node("imglst"), rt, 0);
				cfg2.node("imglst").set("rflag", "1");					//标识给android使用为刷新
				aso.viewDidAppear();
				aso.updateField(cfg2.node("imglst"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Fallback load: when a resize arrives while ConfigActivity._width is still 0 or less, the
		// main screen is loaded once, but only if more than 2000 ms have passed since construction
		// and no load has set _initmain yet.
		_layout.setCallback(new MyRelativeLayout.onResize() {
			@Override
			public void layoutResize() {
				if (ConfigActivity._width <= 0) {
					Log.i("lzhlayoutResize ", " width=" + ConfigActivity._width + "  height=" + ConfigActivity._app_height);
					if (!_initmain) {
						if ((System.currentTimeMillis() - _stime) > 2000) {
							_initmain = true;
							loadMain();
						}
					}
				}
			}

		});
	}

	private synchronized void startTimer() {
		// The load is posted only when none is pending; startRun is cleared when it runs. After
		// 2000 ms on the main looper it sets _initmain and loads the main screen.
		if (startRun == null) {
			startRun = new Runnable() {
				@Override
				public void run() {
					startRun = null;
					_initmain = true;
					loadMain();
				}
			};
			startTimer.postDelayed(startRun, 2000);
		}
	}

	/**
	 * Rebuilds the main screen only when the current and stored map types are both non-empty and
	 * differ; _maptype is first stored when initTabView builds a map tab.
	 */
	public void checkMapChange() {
		String mapType = UtilsField.getMapType();
		if (!mapType.isEmpty()) {
			if (!_maptype.isEmpty()) {
				if (!mapType.equals(_maptype)) {
					loadMain();	
				}
			}
		}
	}
	/**
	 * Marks the app loaded, recomputes the screen sizes before building views, builds the main
	 * screen, checks login, then starts a silent update check.
	 */
	private void loadMain() {
		_loaded = true;
		reinitSize(_activity);
		initMain();
		checkLogin(false);

		//静默升级检查
		SendAction.chkupdateslience();
	}
	/**
	 * Rebuilds the main views with the current sizes, without the size recompute or login check
	 * that loadMain adds.
	 */
	@Override
	public void updMain() {
		initMain();
	}
    /**
     * Chooses the main layout from the tab bar config, binds its views, resets the pools, then
     * builds the tab bar and the optional drawer. The order matters because init and initTabView
     * need the views that findView binds.
     */
    private void initMain() {
		TreeNode cfg = UtilsApp.gsAppCfg().node("widget");
		TreeNode dev = UtilsField.curdev();
		String gs = UtilsField.getDevType(dev);
		String rid = UtilsField.runtime().get("roleid");
		// A role id shorter than three characters falls back to R02500; either way only the first
		// three characters are kept, e.g. "R02".
		if (rid.length() < 3)
			rid = "R02500";
		rid = rid.substring(0, 3);
		
		//tab
		_tcfg = UtilsApp.gsAppCfg().node("widget.root.tabbar");
		// fragment_main_tab is used unless tabheight is set explicitly to 0; an empty value also
		// selects the tab layout.
		if (_tcfg.get("tabheight").isEmpty()
				|| _tcfg.getInt("tabheight") != 0) {
			setContentView(R.layout.fragment_main_tab);
		} else {
			setContentView(R.layout.fragment_main);
		}
		findView();
		init();
        initView();
		// Tabs are built only when the chosen layout has a tab bar view; findView leaves _tab null
		// otherwise.
		if (_tab != null) {
			initTab();
			initTabView(_tcfg);
		}
		TreeNode cfg0 = UtilsApp.gsAppCfg().node("application.window");
		//menu
		if (cfg0.getFloat("drawer_left") > 0.1) {
			Rect mRect = new Rect();
			TreeNode cfg1 = UtilsApp.gsAppCfg().node(cfg0.get("drawer"));
			_lmcfg = cfg1;
			_menuLeft = new MyRelativeLayout(this);
			// _iw/_ih hold the real pixel size and _vw/_vh the design size from the drawer config,
			// from which the content is presumably scaled.
			_menuLeft._iw = ConfigActivity._width;
			_menuLeft._ih = _screen_height;
			_menuLeft._vw = _lmcfg.getInt("width");
			_menuLeft._vh = _lmcfg.getInt("height");
			_menuLeft.setClickable(true);		//这个地方可以吃终点击
			// Both branches set a black colour first; when drawer_background is given, its
			// drawable then replaces it as the background.
			if(cfg0.get("drawer_background").isEmpty()){
				_menuLeft.setBackgroundColor(getResources().getColor(R.color.black));
			}else{
				_menuLeft.setBackgroundColor(getResources().getColor(R.color.black));
				_menuLeft.setBackground(AssetsUtil.getDrawable(_menuLeft.getContext(),cfg0.get("drawer_background")));
			}

			//创建布局管理
			RelativeLayout.LayoutParams mRelParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);//创建布局管理
			mRelParam.leftMargin = 0;
			mRelParam.topMargin = 0;
			mRelParam.width = ConfigActivity._width;
			mRelParam.height = ConfigActivity._screen_height;
			// The drawer content is laid out in a full screen rectangle from (0,0) to width x
			// screen height.
			mRect.set(0, 0, mRelParam.width, mRelParam.height);

			//新建布局
			_lvid = ViewHelper.create(_lmcfg, _menuLeft, mRect);
			//切换主窗口
			UtilsApp.gsRuntime().set("main.idx", "0");
			// A positive view id means the drawer content was created, so its fields are filled
			// from the current device when there is one.
			if (_lvid > 0) {
				TreeNode node = UtilsField.curdev();
				if (node != null) {
					ViewHelper.updateField(_lvid, node);
				}
			}
			//避免被tab所有事件屏蔽点击事件
			getWindow().getDecorView().setClickable(false);
			// Tapping the window decor closes an open drawer with animation; it does nothing while
			// the drawer is closed or missing.
			getWindow().getDecorView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (sidingNav == null) {
						return;
					}

					if (!sidingNav.isMenuClosed()) {
						sidingNav.closeMenu(true);
					}
				}
			});
			// The drag distance is the screen width converted by DensityUtil.px2dip, times
			// drawer_left, so a 0.7 setting opens to 70% of that width. Scale 1 keeps the content
			// full size, and it ignores taps while the menu is open.
			sidingNav = new SlidingRootNavBuilder(this)
					.withMenuView(_menuLeft)
					.withContentClickableWhenMenuOpened(false)
					.withDragDistance((int) (DensityUtil.px2dip(this,_width) * cfg0.getFloat("drawer_left")))
					.withRootViewScale(1f)
					.withRootViewYTranslation(3)
					.inject();
		}
	}

	/**
	 * Closes without animation and only when the drawer is open; setTabItem calls this before
	 * every tab change.
	 */
	@Override
	public void closeMenu() {
		if (sidingNav == null) {
			return;
		}
		if (sidingNav.isMenuOpened())
			sidingNav.closeMenu(false);
	}
	/**
	 * Opens the drawer with animation.
	 */
	@Override
	public void openMenu() {
		if (sidingNav == null) {
			return;
		}
		sidingNav.openMenu(true);;
	}
	/**
	 * Locking stops the drawer from being opened by dragging.
	 */
	@Override
	public void lockMenu(boolean locked) {
		if (sidingNav == null) {
			return;
		}
		sidingNav.setMenuLocked(locked);
	}
	/**
	 * Toggles the drawer with animation in either direction.
	 */
	@Override
	public void switchMenu() {
		if (sidingNav == null) {
			return;
		}
		if (sidingNav.isMenuClosed())
			sidingNav.openMenu(true);
		else
			sidingNav.closeMenu(true);
	}
	/**
	 * Recomputes the shared screen sizes; onResume calls this only after the main views exist.
	 */
	private void initSize() {
		reinitSize(this);
	}
    /**
     * Binds views from whichever main layout was last set, so ids missing from it come back as
     * null; the callers check _tab and _lmap for that.
     */
    private void findView() {
    	_root = (RelativeLayout) findViewById(R.id.root);
    	
    	_main = (RelativeLayout) findViewById(R.id.main);
    	_lmap = (TabRelativeLayout) findViewById(R.id.lmap);
    	_layout0 = (TabRelativeLayout) findViewById(R.id.layout0);
    	_layout1 = (TabRelativeLayout) findViewById(R.id.layout1);
    	_layout2 = (TabRelativeLayout) findViewById(R.id.layout2);
    	_layout3 = (TabRelativeLayout) findViewById(R.id.layout3);
    	_layout4 = (TabRelativeLayout) findViewById(R.id.layout4);
    	_layout5 = (TabRelativeLayout) findViewById(R.id.layout5);

    	_login = (RelativeLayout) findViewById(R.id.login);
    	_pop = (RelativeLayout) findViewById(R.id.pop);
    	_tips = (MyRelativeLayout) findViewById(R.id.tips);
    	
    	_tabbg = (RelativeLayout) findViewById(R.id.tabbg);
    	_tab = (RelativeLayout) findViewById(R.id.tabbar);
		_map = findViewById(R.id.map);
		_push = (RelativeLayout) findViewById(R.id.pushctl0);

    	_root.setBackgroundColor(0xFF000000);
    }
    /**
     * Resets the shared pools and lists and hides and empties the pages before initTabView refills
     * them. The tips overlay is rebuilt here, and setting _inited marks the main screen as built.
     */
    private void init() {
    	_used.clear();
    	_unused.clear();
    	_ctls.clear();
    	_tabs.clear();

    	// Added in reverse, so the first non-map tab takes layout5, the next layout4, and so on
    	// down to layout0.
    	_unused.add(_layout5);
    	_unused.add(_layout4);
    	_unused.add(_layout3);
    	_unused.add(_layout2);
    	_unused.add(_layout1);
    	_unused.add(_layout0);
    	
		// Only layouts 0 to 3 are hidden and emptied here; initTabView empties a pooled layout
		// itself before adding a controller to it.
		_login.setVisibility(View.GONE);
		_pop.setVisibility(View.GONE);
		_layout3.setVisibility(View.GONE);
		_layout2.setVisibility(View.GONE);
		_layout1.setVisibility(View.GONE);
		_layout0.setVisibility(View.GONE);
		_main.setVisibility(View.VISIBLE);

		if (_tab != null) {
			_tab.setVisibility(View.VISIBLE);
		}
    	_layout3.removeAllViews();
    	_layout2.removeAllViews();
    	_layout1.removeAllViews();
    	_layout0.removeAllViews();
		_login.removeAllViews();
		_pop.removeAllViews();
		_tips.removeAllViews();

		// The tips overlay is created in a rectangle of screen width x 300 px.
		TreeNode cfg = UtilsApp.gsAppCfg().node("widget.root.tips");
		Rect mRect = new Rect();
		//创建Rect的公式是：(x,y) 和坐标点A(left,top)以及到坐标点B(right,bottom)的矩形
		mRect.left = 0;
		mRect.top = 0;
		mRect.right = _width;
		mRect.bottom = 300 ;
		_tips._iw = _width;
		// The scale is fractional: with _width 1080 and a config width of 375 it is 2.88. A
		// config width of 0 gives an infinite scale.
		_tips._sx = (float)_width / cfg.getInt("width");
		// The overlay height follows the same scale: with a scale of 2.88 and a config height of
		// 60 it is (int) 172.8 = 172 px.
		_tips._ih = (int)(_tips._sx * (float)cfg.getInt("height"));
		_tips._sy = 1f;
		_tips._vw = cfg.getInt("width");
		_tips._vh = cfg.getInt("height");
		_tvid = ViewHelper.create(cfg, _tips, mRect);
		//创建布局管理
		RelativeLayout.LayoutParams mRelParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);//创建布局管理
		mRelParam.leftMargin = 0; 
		mRelParam.width = ConfigActivity._width;
		// 状态条高度
		mRelParam.topMargin = ConfigActivity._sttop;  
		mRelParam.height = _tips._ih;
		_tips.setLayoutParams(mRelParam);           //把参数赋给布局
		_tips.setClickable(true);
		_tips.setOnClickListener(tipsClick);
		// From here on postTimerTask no longer calls loadMain, and onResume may relayout and check
		// login.
		_inited = true;

		// No pushed controller is tracked after a rebuild, so the back key skips that branch until
		// one is pushed.
		_ctrlpush = null;
    }
	/**
	 * Holds the tab key tdx, not the bar position, so a click selects the matching entry of _ctls
	 * and _used even when buttons sit between tabs.
	 */
	class  TabClickListener implements View.OnClickListener{
    	int _idx;
     	public TabClickListener (int idx){ 
     		_idx = idx;
     	}
    	@Override 
    	public void onClick(View v) {
    		setTabItem(_idx);
    	}
    }
    /**
     * nSel 1 moves to the previous tab and nSel 2 to the next; a move past either end returns
     * without change. Moving to a lower index uses the left-hand hide and show animations.
     */
    public void onFling(int nSel) {
    	int curidx = _cursel;
    	if (nSel == 1) {
    		curidx--;
    		if (curidx < 0)
    			return;
    	} else if (nSel == 2) {
    		curidx++;
    		if (curidx >= _used.size())
    			return;
    	}
    	int oldidx = _cursel;
    	// The old tab's normal image is restored only when it has a selected image, and its
    	// background is cleared only when it has one.
    	if (oldidx >= 0) {
			TabItem obj = _tabs.get(oldidx);
			obj._txt.setTextColor(_clrNor);
			if (!obj._cfg.get("image.selected").isEmpty()) {
				obj._img.setImageBitmap(AssetsUtil.getBitmap(_activity,obj._cfg.get("image.normal")));
			}
			if (!obj._cfg.get("image.background").isEmpty()) {
				obj._lay.setBackgroundResource(0);
			}
    	}

        // The old page is hidden and its controller told it disappeared before the new page
        // appears.
        if (_cursel >= 0) {
    		_used.get(_cursel).setVisibility(View.GONE);
    		_ctls.get(_cursel).viewDidDisappear();
        }
		_used.get(curidx).setVisibility(View.VISIBLE);
		_ctls.get(curidx).viewDidAppear();
        if (_cursel > curidx) {
	        if (_cursel >= 0) {
	    		_used.get(_cursel).setAnimation(ConfigActivity.getLeftHideMainAnimation());
	        }
			_used.get(curidx).setAnimation(ConfigActivity.getLeftShowMainAnimation());
        } else {
	        if (_cursel >= 0) {
				_used.get(_cursel).setAnimation(ConfigActivity.getHideMainAnimation());
	        }
			_used.get(curidx).setAnimation(ConfigActivity.getShowMainAnimation());
        }
    	_cursel = curidx;
		TabItem obj =  _tabs.get(_cursel);

		obj._txt.setTextColor(_clrSel);
		if (!obj._cfg.get("image.selected").isEmpty()) {
			obj._img.setImageBitmap(AssetsUtil.getBitmap(_activity,obj._cfg.get("image.selected")));
		}
		if (!obj._cfg.get("image.background").isEmpty()) {
			obj._lay.setBackground(AssetsUtil.getDrawable(_activity, obj._cfg.get("image.background")));
		}
    }
	/**
	 * Closes the drawer, then switches pages; choosing the current tab does nothing. Animations
	 * are set only when a tab was already selected, so the first selection appears without one.
	 */
	public void setTabItem(int idx) {
		closeMenu();
		if (_cursel == idx)
			return;
		int oldidx = _cursel;
		if (oldidx >= 0) { 
			TabItem obj = _tabs.get(oldidx);
			obj._txt.setTextColor(_clrNor);
			if (!obj._cfg.get("image.selected").isEmpty()) {
				obj._img.setImageBitmap(AssetsUtil.getBitmap(_activity,obj._cfg.get("image.normal")));
			}
			if (!obj._cfg.get("image.background").isEmpty()) {
				obj._lay.setBackgroundResource(0);
			}
    	} 

        if (_cursel >= 0) {
    		_used.get(_cursel).setVisibility(View.GONE);
    		_ctls.get(_cursel).viewDidDisappear();
        }
		_used.get(idx).setVisibility(View.VISIBLE);
		_ctls.get(idx).viewDidAppear();
        if (_cursel > idx) {
	        if (_cursel >= 0) {
	    		_used.get(_cursel).setAnimation(ConfigActivity.getLeftHideMainAnimation());
				_used.get(idx).setAnimation(ConfigActivity.getLeftShowMainAnimation());
	        }
        } else {
	        if (_cursel >= 0) {
				_used.get(_cursel).setAnimation(ConfigActivity.getHideMainAnimation());
				_used.get(idx).setAnimation(ConfigActivity.getShowMainAnimation());
	        }
        }
    	_cursel = idx;
		TabItem obj =  _tabs.get(_cursel);

		obj._txt.setTextColor(_clrSel);
		if (!obj._cfg.get("image.selected").isEmpty()) {
			obj._img.setImageBitmap(AssetsUtil.getBitmap(_activity,obj._cfg.get("image.selected")));
		}
		if (!obj._cfg.get("image.background").isEmpty()) {
			obj._lay.setBackground(AssetsUtil.getDrawable(_activity, obj._cfg.get("image.background")));
		}
		//对底部菜单进行快速切换
		UtilsApp.gsRuntime().set("main.idx", "" + _cursel);
		if (_lvid > 0) {
			TreeNode node = UtilsField.curdev();
			if (node != null) {
				ViewHelper.updateField(_lvid, node);
			}
		}
	}

	/**
	 * _idx is the slot position in the bar, counting every accepted item; _type 1 marks the single
	 * "button" entry, which gets a large centred image instead of icon and label.
	 */
	class TabItem {
		TreeNode _cfg;
		ImageView _img;
		TextView _txt;
		TabClickListener _clk; 
		RelativeLayout _lay;
		int _idx;
		int _type;
	}
	/**
	 * Rebuilds the tab bar from the items node in enumeration order. tdx numbers tabitems from 0,
	 * bdx numbers tabbtns from -2 downward, "button" uses -1, and tidx counts slots. Entries of
	 * other types, or tabitems with no controller, are skipped without taking a slot.
	 */
	public void initTabView(TreeNode cfg) {
		_tcfg = cfg;

		TreeNode tabh = _tcfg.node("items");
		Iterator<String> iter = tabh.enumerator(-14).iterator();

		int slide = _tcfg.getInt("slider");
		
		if (_tab == null)
			return;
		_ctrlpush = null;
		int tdx = 0;
		int bdx = -2;
		
		_tabs.clear();

		if (_tcfg.getInt("initvoice") > 0)
			_voice = true;

		_twidth = _width;
		_theight = (int)UtilsField.mainTabHeight(_activity);
		// When color_nor is set, color_sel is read too; otherwise gray and red are used.
		if (!_tcfg.get("text.color_nor").isEmpty()) {
			_clrNor = DensityUtil.getRgb(_tcfg.get("text.color_nor"));
			_clrSel = DensityUtil.getRgb(_tcfg.get("text.color_sel"));
		} else {
			_clrNor = getResources().getColor(R.color.gray);
	    	_clrSel = getResources().getColor(R.color.red);
		}
		//创建布局管理
		RelativeLayout.LayoutParams mRelParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);//创建布局管理
		mRelParam.leftMargin = 0; 
		mRelParam.topMargin = 0; 
		mRelParam.width = _width;
		mRelParam.height = _screen_height;
		// Runs before any page is added, so only the main, login, pop and tab bar sizes are
		// updated at this point.
		onResize();

		int tidx = 0;
		while (iter.hasNext()) {
			String key = iter.next();
			TabItem tabhDetail = new TabItem();
			TreeNode node = tabh.node(key);
			String type = node.get("type");

			tabhDetail._idx = tidx;
			tabhDetail._type = 0;
			if (type.equals("tabitem")) {
				//新建控制器
				ConfigController ctrl = ControllerHelper.createTabControler(node);
				// A tabitem whose controller cannot be created is skipped before any key,
				// controller or layout is allocated.
				if (ctrl == null)
					continue;
				tabhDetail._cfg = node;
				tabhDetail._img = new ImageView(_activity);
				tabhDetail._lay = new RelativeLayout(_activity);
				tabhDetail._txt = new TextView(_activity);
				TabClickListener click = new TabClickListener(tdx);
				tabhDetail._lay.setClickable(true);
				tabhDetail._lay.setOnClickListener(click);
				tabhDetail._clk = click;

				// tdx is incremented here, so tdx-1 below is this tab's index in _used and _ctls.
				_tabs.put(tdx++, tabhDetail);


		        ctrl._activity = this;
		        ctrl.setConfig(node);
		        _ctls.add(ctrl);
		        //添加到布局(这两个顺序不能反哟)
		        ctrl.viewDidLoad();
		        // Map pages reuse the single _lmap layout instead of a pooled one, store the map
		        // type for checkMapChange, and start the map controller at once with the saved
		        // state. _mapctrl is later paused and resumed with the activity.
		        if (_lmap != null && (node.get("layout").equals("map")
		        		|| node.get("controller").equals("TrackController")
                        ||node.get("controller").equals("TrackGPSController"))) {
		        	_used.add(_lmap);

		        	_maptype = UtilsField.getMapType();
		        	
		        	_mapctrl = ctrl;
		        	_mapctrl.onCreate(_savedInstanceState);
		        	_mapctrl.onResume();
	        	
					_used.get(tdx-1).addView(ctrl);

		        } else {
					// Takes the first pooled layout, so at most six non-map tabs fit; a seventh
					// finds the pool empty and _unused.get(0) throws.
					_used.add(_unused.get(0));
					_unused.remove(0);
	    	    	_used.get(tdx-1).removeAllViews();

					_used.get(tdx-1).addView(ctrl);
		        }
				_used.get(tdx-1).setLayoutParams(mRelParam);
				
				// With slider set to 1, the page layout is given this activity.
				if (slide == 1) {
					_used.get(tdx-1).setActivite(this);
				}
				
			} else if (type.equals("tabbtn")) {
				int tbidx = bdx;
				tabhDetail._cfg = node;
				tabhDetail._img = new ImageView(_activity);
				tabhDetail._lay = new RelativeLayout(_activity);
				tabhDetail._txt = new TextView(_activity);
				tabhDetail._type = 0;
				
				tabhDetail._lay.setOnClickListener(new View.OnClickListener() {
			    	@Override
			    	public void onClick(View v) {
						TabItem obj = _tabs.get(tbidx);
						if (obj != null) {
							CmdHelper.viewAction(0, obj._cfg, null, "");
						}
			    	}		
			    });
			
				_tabs.put(bdx--, tabhDetail);
			} else if (type.equals("button")) {
				tabhDetail._cfg = node;
				tabhDetail._img = new ImageView(_activity);
				tabhDetail._lay = new RelativeLayout(_activity);
				tabhDetail._txt = new TextView(_activity);
				tabhDetail._type = 1;
			
				// Down shows the pressed image and background and returns true, so the later
				// events reach this listener. Up restores them and runs the action, and cancel
				// only restores them.
				tabhDetail._lay.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						TabItem obj = _tabs.get(-1);
						if (obj == null)
							return false;
						int action = event.getAction();
						switch (action) {
						case MotionEvent.ACTION_DOWN:
							if (!obj._cfg.get("image.selected").isEmpty()) {
								obj._img.setImageBitmap(AssetsUtil.getBitmap(_activity,obj._cfg.get("image.selected")));
							}
							if (!obj._cfg.get("image.background").isEmpty()) {
								obj._lay.setBackground(AssetsUtil.getDrawable(_activity, obj._cfg.get("image.background")));
							}
							return true;
						case MotionEvent.ACTION_CANCEL:
							if (!obj._cfg.get("image.selected").isEmpty()) {
								obj._img.setImageBitmap(AssetsUtil.getBitmap(_activity,obj._cfg.get("image.normal")));
							}
							if (!obj._cfg.get("image.background").isEmpty()) {
								obj._lay.setBackgroundResource(0);
							}
							break;
						case MotionEvent.ACTION_UP:
							if (!obj._cfg.get("image.selected").isEmpty()) {
								obj._img.setImageBitmap(AssetsUtil.getBitmap(_activity,obj._cfg.get("image.normal")));
							}
							if (!obj._cfg.get("image.background").isEmpty()) {
								obj._lay.setBackgroundResource(0);
							}
							CmdHelper.viewAction(0, obj._cfg, null, "");
							return false;
						default:
							break;
						}
						return false;
					}
			    });
			
				// Only one "button" can exist: a later one replaces the earlier entry under key
				// -1.
				_tabs.put(-1, tabhDetail);
			} else {
				continue;
			}
			// Only accepted items reach here, so skipped entries leave no gap in the slot
			// positions.
			tidx++;

				// Every kept item gets a centred translated label, an optional custom font and its
				// normal image. Its layout goes into the tab bar with the image added before the
				// label.
				tabhDetail._txt.setGravity(Gravity.CENTER);
				tabhDetail._txt.setText(Lang.get(node.get("label")));
				tabhDetail._txt.setTextColor(_clrNor);
				
				String sfont = node.get("style.font");
				if (!sfont.isEmpty()) {
					Typeface f = FontUtil.getFont(_activity, sfont);
					if (f != null) {
						tabhDetail._txt.setTypeface(f);
					}
				}
				tabhDetail._img.setImageBitmap(AssetsUtil.getBitmap(_activity,node.get("image.normal")));

		        _tab.addView(tabhDetail._lay);
				tabhDetail._lay.addView(tabhDetail._img);
				tabhDetail._lay.addView(tabhDetail._txt);
		}
		// With a backrate above 0.01, the background drawable is set on the separate _tabbg view
		// instead of on the tab bar.
		if (_tcfg.getFloat("backrate") > 0.01) {
			//创建布局管理
			mRelParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);//创建布局管理
			mRelParam.leftMargin = 0; 
			mRelParam.width = _width;
			mRelParam.height = (int)(_width * _tcfg.getFloat("backrate"));
			mRelParam.topMargin = _app_height - mRelParam.height;
			//设置布局
			_tabbg.setBackground(AssetsUtil.getDrawable(_activity, _tcfg.get("background")));
		} else {
			_tab.setBackground(AssetsUtil.getDrawable(_activity, _tcfg.get("background")));
		}
		
		// _cursel is reset to -1 before the click so setTabItem does not treat the same index as a
		// no-op; a saved index out of range falls back to tab 0.
		if (!_ctls.isEmpty()) {
			if (_cursel != -1 && _cursel < _ctls.size()) {
				int dx = _cursel;
				_cursel = -1;
				_tabs.get(dx)._clk.onClick(null);
			} else {
				_cursel = -1;
				_tabs.get(0)._clk.onClick(null);
			}
		}
    	onTabAdjustLayout();
	}
    /**
     * Splits the bar into equal slots by item count, buttons included; the last slot takes the
     * rounding remainder. With 1080 px and 7 items each slot is 154 px, and the last starts at 924
     * and is 156 px wide.
     */
    public void onTabAdjustLayout() {
    	final Iterator<Integer> iterKey = _tabs.keySet().iterator();
    	int mcnt = _tabs.size();
    	if (mcnt == 0)
    		mcnt = 1;
    	int itemWidth = _twidth / mcnt;
    	if (_tabs.size() == 0)
    		itemWidth = _twidth;
    	while (iterKey.hasNext()) {
    		TabItem obj = _tabs.get(iterKey.next());
		
    		android.widget.RelativeLayout.LayoutParams param = 
					new android.widget.RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
    		param.leftMargin = (obj._idx) * itemWidth; 
    		param.topMargin = 0; 
    		param.width = itemWidth;
    		param.height = _theight;
    		if(obj._idx == mcnt-1){
    			param.width = _twidth - param.leftMargin;
    		}
    		obj._lay.setLayoutParams(param);
    		onTabAdjustItem(obj, param);
    	}
    }
    /**
     * Places the image and label inside one slot using the tab height _theight. With a height of
     * 150 and a 154 px slot, a type 1 button image is a 135 px square at left 77 - 67 = 10 and top
     * 7.
     */
    protected void onTabAdjustItem(TabItem obj, android.widget.RelativeLayout.LayoutParams parent) {
    	TreeNode cfg = obj._cfg;
        ImageView img = obj._img;
        TextView txt = obj._txt;
        if (obj._type == 1) {
        	android.widget.RelativeLayout.LayoutParams param = 
        			new android.widget.RelativeLayout.LayoutParams(
        					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
        					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
        	param.leftMargin = (int)(parent.width / 2 - parent.height * 0.45); 
            param.topMargin = (int)(_theight * 0.05); 
        	param.width = (int)(_theight * 0.9);
        	param.height =  (int)(_theight * 0.9);
            img.setLayoutParams(param);
        } else {
	        // With a label, the icon is a square half the bar height at 10% from the top, and the
	        // label fills the lower 45%. The second setTextSize, from half the label height,
	        // replaces the first.
	        if (txt.getText().length() > 0) {
	        	txt.setTextSize(_theight * 0.105f);
	        	
	        	android.widget.RelativeLayout.LayoutParams param = 
	        			new android.widget.RelativeLayout.LayoutParams(
	        					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
	        					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
	        	param.leftMargin = (int)(parent.width / 2 - parent.height * 0.25); 
	            param.topMargin = (int)(_theight * 0.1); 
	        	param.width = (int)(_theight * 0.5);
	        	param.height =  (int)(_theight * 0.5);
	
	        	android.widget.RelativeLayout.LayoutParams param2 =
	        			new android.widget.RelativeLayout.LayoutParams(
	        					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
	        					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
	            param2.leftMargin = 0;
	            param2.topMargin = (int)(_theight * 0.55);
	            param2.width = parent.width;
	            param2.height = (int)(_theight * 0.45);
	            
	            img.setLayoutParams(param);
	            txt.setLayoutParams(param2);
	            
	            txt.setGravity(Gravity.CENTER);
	            txt.setTextSize(DensityUtil.px2dip(_activity, param2.height * 0.5f));
	        } else {
	        	android.widget.RelativeLayout.LayoutParams param = 
	        			new android.widget.RelativeLayout.LayoutParams(
	        					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
	        					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
	            // Without a label, the image is 80% of the bar height, its width scaled by
	            // image.rate when positive and otherwise square, and centred in the slot.
	            param.topMargin = (int)(_theight * 0.1);
	            param.height = (int)(_theight * 0.8);
	            if (cfg.getFloat("image.rate") > 0f) {
	            	param.width = (int)(param.height * cfg.getFloat("image.rate"));
	            } else {
		            param.width = param.height;
	            }
	 			param.leftMargin = parent.width / 2 - param.width / 2; 
	            img.setLayoutParams(param);
	        }
        }
    }
    /**
     * Sets default white and red label colours; initTabView overwrites both right after this call.
     */
    public void initTab() {
    	_clrNor = getResources().getColor(R.color.white);
    	_clrSel = getResources().getColor(R.color.red);
    }
	
	/**
	 * Hides the waiting dialog, then closes a visible login page and tells the visible controllers
	 * they reappear. Up to nine pushed controllers are popped before tab 0 is selected.
	 */
	@Override 
	public void showMain() {
		UtilsDialog.hideWaiting();
		if (_login.getVisibility() == View.VISIBLE) {
			popController(true);
			_login.setVisibility(View.GONE);
			viewDidAppear();
		}
		for (int ii = 9; _ctrls.size() > 0 && ii > 0; ii--) {
			popController(false);
		}
		setTabItem(0);
	}

    /**
     * Reads the navigation bar setting named by ScreenUtil.getDeviceInfo, from System before API
     * 21 and Global after, with 0 as default. It then remeasures the bar and sizes and relays out
     * the screen.
     */
    private ContentObserver mNavigationBarObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			String navigationBarIsMin = ScreenUtil.getDeviceInfo();
			int value=0;
			if(Build.VERSION.SDK_INT < 21) {
				value = Settings.System.getInt(MainActivity.this.getContentResolver(), navigationBarIsMin, 0);
			}else{
				value = Settings.Global.getInt(MainActivity.this.getContentResolver(), navigationBarIsMin, 0);
			}
			Log.e("aaa","onChange: "+value);
			gsNavigationBarIsMin = value;
			gsNavbar = ScreenUtil.getNavigationBarHeightIfRoom(MainActivity.this);
			reinitSize(MainActivity.this);
			onResize();
		}
	};
	/**
	 * Watches the same setting URI the observer reads, including descendant URIs, so a change in
	 * navigation bar mode triggers a relayout.
	 */
	private void registerNavigationBarObserver() {
		String navigationBarIsMin = ScreenUtil.getDeviceInfo();
		if(Build.VERSION.SDK_INT < 21){
			getContentResolver().registerContentObserver(
					Settings.System.getUriFor(navigationBarIsMin), true,
					mNavigationBarObserver);
		}else {
			getContentResolver().registerContentObserver(
					Settings.Global.getUriFor(navigationBarIsMin), true,
					mNavigationBarObserver);
		}

    }

	/**
	 * Reapplies all sizes after a screen or bar change. It returns before the main views exist,
	 * and the map controller gets its own parameter object. The tab bar is pinned to the bottom:
	 * with _app_height 2340 and a 150 px tab it starts at 2190.
	 */
	public void onResize() {
    	if (_ctls == null)
    		return;
    	if (_main == null)
    		return;
		RelativeLayout.LayoutParams rparam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams mRelParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);//创建布局管理
		mRelParam.leftMargin = 0; 
		mRelParam.topMargin = 0; 
		mRelParam.width = _width;
		mRelParam.height = _screen_height;
		_login.setLayoutParams(mRelParam);
		_pop.setLayoutParams(mRelParam);
		RelativeLayout.LayoutParams mainParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);//创建布局管理
		mainParam.leftMargin = 0; 
		mainParam.topMargin = 0; 
		mainParam.width = _width;
		mainParam.height = _screen_height;
		_main.setLayoutParams(mainParam);
		
		//menu
		if (_menuLeft != null) {
			ViewHelper.onResize(_lvid);
		}
		//tab
		for (RelativeLayout ctr : _used) {
			ctr.setLayoutParams(mRelParam);
		}
		for (ConfigController ctr : _ctls) {
			if (_mapctrl == ctr) {
				rparam.leftMargin = 0; 
				rparam.topMargin = 0; 
				rparam.width = _width;
				rparam.height = _screen_height;
				ctr.setLayoutParams(rparam);
				ctr.onResize();
	    	} else {
				ctr.setLayoutParams(mRelParam);
				ctr.onResize();
	    	}
		}
		for (ConfigController ctr : _ctrls) {
			ctr.setLayoutParams(mRelParam);
			ctr.onResize();
		}
		//创建布局管理
		mRelParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);//创建布局管理
		mRelParam.leftMargin = 0; 
		mRelParam.width = _width;
		mRelParam.height = (int)UtilsField.mainTabHeight(this);
		mRelParam.topMargin = _app_height - mRelParam.height;
		_tab.setLayoutParams(mRelParam);
    }
	/**
	 * True until the first window focus, which starts the first load.
	 */
	boolean gsFirst = true;
    /**
     * gsActive mirrors the focus state; only the first gain of focus starts the load through
     * ReInitMain.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		UtilsApp.checkWnd();
		MyApplication.gsActive = hasFocus;
		if (hasFocus && gsFirst) {
			ReInitMain();
			gsFirst = false;
		}
	}
	/**
	 * Requests write access, shows the loading screen with its 2000 ms timer, and 700 ms later
	 * checks the TCP connection on the UI thread.
	 */
	protected void ReInitMain() {
    	Utils.requestWrite();
		UtilsApp.checkWnd();
   		preShow();
		_hp.postDelayed(new Runnable() {
			@Override
			public void run() {
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ConnTcpStatus.checkConn();
					}
				});
			}
		}, 700);
	}
	boolean initpush = false;
	/**
	 * Runs once per instance: loads the third-party setup, plays the configured greeting sound
	 * when set, and registers for push.
	 */
	protected void initPush() {
		if (initpush)
			return;
		initpush = true;

		MyApplication.getInstance().loadThird();
		if (!UtilsApp.gsAppCfg().get("application.sys.hellow").isEmpty()) {
			MediaUtil.onMP(UtilsApp.gsAppCfg().get("application.sys.hellow"), this, 1);
		}
		PushUtils.mainRegPush();
	}

	/**
	 * Resumes background work: a role id containing R025 fetches one list and any other non-empty
	 * id the other, and device queries restart. Once loaded, sizes and login are rechecked, but
	 * only after the main views exist.
	 */
	@Override
	protected void onResume () {
		super.onResume();

		Log.i("lzhMainActivity", "onResume" + ConfigActivity._width + " : " + ConfigActivity._app_height);
		UtilsDialog.hideWaiting();

		if (ScreenUtil.showFullScreen()){
			if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {//1
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		//加载多角色临时信息
		if (!UtilsField.roleid().isEmpty()) {
			if (UtilsField.roleid().contains("R025")) {
				SendAction.listtermst();
			} else {
				SendAction.listinstst();
			}
		}

		setDevQuery(1);
		startDevQuery();
		if (_loaded) {
			if (UtilsApp.checkWnd()) {
	    		reinitMain();
	    	}
			if (_inited && _root != null) {
				initSize();
			}

			if (_inited && _root != null) {
					checkLogin(true);
					_resume = true;
			}
		}

		if (_mapctrl != null)
			_mapctrl.onResume();

	}

	/**
	 * Stops the check timer, device queries and BLE advertising, saves the field data once the app
	 * has loaded, pauses the map and records when the screen was left.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		stopCheck();
		if (_loaded) {
			UtilsField.save();
		}
		if (_mapctrl != null)
			_mapctrl.onPause();
		_leaftime = System.currentTimeMillis();
		//终止接收数据的工作
		stopDevQuery();

		AdvertiseBLE.stop();
    }
	/**
	 * Forwards to the map controller and to the selected tab's controller, the latter only when
	 * _cursel is a valid index.
	 */
	@Override
	public void viewDidAppear() {
		if (_mapctrl != null) {
			_mapctrl.viewDidAppear();
		}
		if (_ctls.size() > 0 && _cursel < _ctls.size() && _cursel >= 0)
			_ctls.get(_cursel).viewDidAppear();
	}
	/**
	 * Only the map controller is notified on disappear.
	 */
	@Override
	public void viewDidDisappear() {
		if (_mapctrl != null) {
			_mapctrl.viewDidDisappear();
		}
	}
    /**
     * Time of the last exit prompt, used to detect the second back press.
     */
    private long currentTime;
    /**
     * Back closes, in order, an open drawer, a visible pop layer, or the top pushed controller,
     * which may consume the press itself. Otherwise the first press shows a prompt, and a second
     * one between 20 and 2000 ms later logs out, saves and exits the process.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (sidingNav != null && sidingNav.isMenuOpened()) {
				sidingNav.closeMenu(true);
				return true;
			}
			if (_pop != null && _pop.getVisibility() == View.VISIBLE) {
				removeWidget();
				return true;
			}
			if(_ctrls.size() > 0 && _ctrlpush != null) {
				if (!_ctrlpush.popController()) {
					popController(true);
				}
				return true;
			}
        	long time1 = System.currentTimeMillis();
        	// A press 800 ms after the prompt exits; one after 2500 ms, or within 20 ms, shows the
        	// prompt again and restarts the window.
        	if ((time1 - currentTime) >= 2000 || (time1 - currentTime) <= 20) {
	    		ToastUtil.makeText(this, Lang.get("lang.sys.info.exit"),
	    	            android.widget.Toast.LENGTH_SHORT, -1);
        		currentTime = time1;   
        		return true;
        	}
			UtilsField.setLogin(0);
			UtilsField.save();		//保存关闭时的状态数据
			System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	Log.e("lzhonActivityResult", "@Override");
		// Request 256, the file pick, is handed to _fileCall by ConfigActivity.onActivityResult.
    }

    /** Starts the system picker (request 256); the picked picture is copied to _avatarPath and sent by SendAvatar. */
    public void pickAvatar() {
    	// The callback is installed before the picker starts, so it is present when the result
    	// arrives. A null Uri is ignored.
    	_fileCall = new FileSelectUtils.Call() {
    		@Override
    		public void onFileSelect(Uri uri) {
    			if (uri == null)
    				return;
    			// The picture is copied into one fixed cache file, so each pick overwrites the
    			// last; a copy failure is logged and nothing is sent.
    			_avatarPath = new File(getCacheDir(), "avatar");
    			try (InputStream in = getContentResolver().openInputStream(uri);
    				 FileOutputStream out = new FileOutputStream(_avatarPath)) {
    				byte[] buf = new byte[8192];
    				for (int n; (n = in.read(buf)) > 0; )
    					out.write(buf, 0, n);
    			} catch (IOException e) {
    				e.printStackTrace();
    				return;
    			}
    			SendAvatar(_avatarPath.getPath());
    		}
    	};
    	startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), RESULT_FILE);
    }
    /**
     * Reads the whole file into a buffer sized to its length and stores it Base64 encoded under
     * swap key "context" for the upload action. It then refreshes the visible controllers; any
     * failure is only logged.
     */
    public void SendAvatar(String filepath) {
    	File file;
    	FileInputStream in;
    	try {
			file = new File(filepath);
			in = new FileInputStream(file);
			byte[] buffer = new byte[(int)file.length()];
			in.read(buffer);
			in.close();
			String base64Buffer = Base64Encoder.encode(buffer);
			UtilsApp.gsSwap().set("context", base64Buffer);
			CmdHelper.ctrlAction("actions.file.205201", -1, "");
			viewDidAppear();

    		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Results are passed on to the base class only on API 21 and above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
    }

	/**
	 * Its run only writes two log lines.
	 */
	private class SyncThread extends Thread {
		SyncThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			Log.e("lzhMainActivity", "MainActivity onCreate");
			Log.e("lzhMainActivity", "MainActivity onResume");
		}
	}
}

/*
 * Base activity that runs one shared stack of ConfigController views and several overlay slots.
 * Pushed controllers go into the `_push` container and are tracked in the static `_ctrls` list.
 * Login-type controllers go to the `_login` overlay instead, one popup widget sits in `_pop`, and
 * a timed tips banner is shown through `_tips`. Screen metrics and the controller stack are
 * static, so every activity instance reads and changes the same values; `reinitSize` fills the
 * metrics and the save/restore callbacks carry most of them across recreation. The class also runs
 * a repeating device-query timer and exposes WebView JavaScript hooks that hop onto the UI thread.
 */
package com.mivenex.Controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.FileSelectUtils;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsLoding;
import com.mivenex.Utils.WebUtils;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TabRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The global layout listener is registered in `onCreate`, but it only forwards events after the
 * first layout pass has finished.
 */
public class ConfigActivity extends FragmentActivity implements ViewTreeObserver.OnGlobalLayoutListener {

	public static final int REQUEST_CODE_GPS = 0x301; // gps
	public static final int RESULT_OTHER = 0x110;
	public final static int RESULT_FILE = 0x100;
	public final static int RESULT_LOAC = 705;
	/**
	 * The capture, pick, crop and two storage request codes are consecutive (200 to 204), so each
	 * result can be told apart in `onActivityResult`.
	 */
	public static final int REQUEST_CAPTURE = 200;
	public static final int REQUEST_PICK = REQUEST_CAPTURE + 1;
	public static final int REQUEST_CROP_PHOTO = REQUEST_CAPTURE + 2;
	public static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = REQUEST_CAPTURE + 3;
	public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = REQUEST_CAPTURE + 4;

	/**
	 * `_mainActivity` is the fallback for `topActivity()` when no other activity has set
	 * `_topActivity`.
	 */
	public static MainActivity _mainActivity;
	public static ConfigActivity _topActivity;
	/**
	 * `_width` is written by `reinitSize` and restored from the saved bundle; `_twidth` and
	 * `_theight` are only saved and restored in this class.
	 */
	public static int _width, _theight, _twidth;
	public static int _screen_height = 0;
	/**
	 * `_app_height` is the screen height minus the navigation bar, and minus the status bar as
	 * well unless full-screen mode is on.
	 */
	public static int _app_height = 0, _sttop = 0, _tabform_height2 = 0;
	public static int _nav_height = 0;
	public static TreeNode _tcfg = null;
	public static File _avatarPath = null;

	public ConfigActivity _activity = null;
	public Context _context = null;
	public RelativeLayout _root, _tab, _login, _main, _push, _pop, _tabbg;
	public View _map;
	public ConfigController _ctrl, _mapctrl;
	public TabRelativeLayout _layout0, _layout1, _layout2, _layout3, _layout4,
			_layout5;
	protected ConfigController _ctrlpush, _ctrlpop;
	/**
	 * This is the static stack of pushed controllers, shared across instances; the last element is
	 * the visible top.
	 */
	protected static List<ConfigController> _ctrls = new ArrayList<ConfigController>();
	/**
	 * `_htips` is the handler of the tip now showing. It gets message 0 when the tip is tapped, -1
	 * when another tip replaces it, and 1 when its timer expires.
	 */
	protected static Handler _htips = null;

	public long _leaftime = 0;
	public TabRelativeLayout _lmap;
	public List<TabRelativeLayout> _used = new ArrayList<TabRelativeLayout>();
	public List<TabRelativeLayout> _unused = new ArrayList<TabRelativeLayout>();
	public String _maptype = "";
	public boolean _resume = false;
	/**
	 * `_tvid` is the view id handed to `ViewHelper.updateField` when a tip's title and message are
	 * filled in.
	 */
	protected int _tvid = -1;// 弹窗
	public boolean _loaded = false;
	public boolean _forceground = false;
	public FrameLayout framelayout;

	protected MyRelativeLayout _tips;

	// 点击提示条：通知回调并隐藏
	public View.OnClickListener tipsClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Nulling `_htips` here makes the pending timeout's `h == _htips` check fail, so a
			// tapped tip never also reports a timeout.
			if (_htips != null) {
				_htips.sendEmptyMessage(0);
				_htips = null;
			}
			hideTips(true);
		}
	};

	/**
	 * Only empties the layout bookkeeping lists; the views themselves are not touched.
	 */
	public void resetUI() {
		this._used.clear();
		this._unused.clear();
	}

	public boolean isForceground() {
		return _forceground;
	}

	/**
	 * @return 应用可用高度
	 */
	public static int appheight() {
		return _app_height;
	}

	public static int screenheight() {
		return _screen_height;
	}

	/**
	 * Unlike `appheight()`, the status bar is not subtracted here. For example, screen 2340 with
	 * nav bar 130 gives 2210.
	 */
	public static int formheight() {
		return _screen_height - _nav_height;
	}

	/**
	 * @return 去掉标签栏后的窗体高度
	 */
	public static int tabFormheight() {
		return _tabform_height2;
	}

	/** 渐变动画 */
	public static Animation getShowAlphaAnimation() {
		AlphaAnimation an = new AlphaAnimation(0.2f, 1.0f);
		an.setDuration(500);
		an.setFillAfter(true);
		an.setFillBefore(true);
		an.setRepeatCount(0);
		return an;
	}

	public static Animation getHideAlphaAnimation() {
		AlphaAnimation an = new AlphaAnimation(1.0f, 0.2f);
		an.setDuration(500);
		an.setFillAfter(true);
		an.setFillBefore(true);
		an.setRepeatCount(0);
		return an;
	}

	/** 动画 */
	public static Animation getShowAnimation() {
		Animation an = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f);
		an.setDuration(500);
		return an;
	}

	/**
	 * Slides out to the right by one own width. The X fraction goes 0 to 1.
	 */
	public static Animation getHideAnimation() {
		Animation an = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f);
		an.setDuration(500);
		return an;
	}

	/**
	 * Slides out to the left by one own width. The X fraction goes 0 to -1.
	 */
	public static Animation getHideMainAnimation() {
		Animation an = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f);
		an.setDuration(500);
		return an;
	}

	public static Animation getShowMainAnimation() {
		Animation an = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f);
		an.setDuration(500);
		return an;
	}

	/**
	 * Same motion as `getHideAnimation`: exits to the right.
	 */
	public static Animation getLeftHideMainAnimation() {
		Animation an = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f);
		an.setDuration(500);
		return an;
	}

	/**
	 * Enters from one own width to the left. The X fraction goes -1 to 0.
	 */
	public static Animation getLeftShowMainAnimation() {
		Animation an = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f);
		an.setDuration(500);
		return an;
	}

	/**
	 * Drops in from one own height above. The Y fraction goes -1 to 0 over 390 ms.
	 */
	public static Animation getPopDownAnimation() {
		Animation an = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
				0f);
		an.setDuration(390);
		return an;
	}

	/**
	 * `hideTips` plays this after the banner is already GONE. Y starts at half its height and
	 * settles at 0.
	 */
	public static Animation getPopUpAnimation() {
		Animation an = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0f);
		an.setDuration(390);
		return an;
	}

	/**
	 * Falls back to the main activity, so the result is null only when neither static field is
	 * set.
	 */
	public static ConfigActivity topActivity() {
		if (_topActivity != null)
			return _topActivity;
		return _mainActivity;
	}

	public View getMapView() {
		return _map;
	}

	/**
	 * Height is tried in order: the real screen height; then the root view height if that is 0 and
	 * the API is 26 or higher; then display metrics if either dimension is still non-positive.
	 * Example: screen 2340, nav bar 130, status bar 80, not full screen gives `_app_height` 2130.
	 */
	public void reinitSize(Activity activity) {
		// 导航栏高度
		int resizeHeight = ScreenUtil.getNavigationBarHeightIfRoom(this);
		_sttop = ScreenUtil.getStatusBarHeight(this);
		_tcfg = UtilsApp.gsAppCfg().node("widget.root.tabbar");
		int app_height = 0, app_width = 0;
		// Needs `_mainActivity` to be set and its layout to hold `R.id.root`, so this must run
		// after the main activity has inflated its layout.
		final View activityRootView = _mainActivity.findViewById(R.id.root);

		app_width = activityRootView.getRootView().getWidth();
		app_height = ScreenUtil.getScreenRealHeight(this);
		if (app_height == 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				app_height = activityRootView.getHeight();
			}
		}
		if (app_height <= 0 || app_width <= 0) {
			// 尺寸无效时取显示区域尺寸
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			app_width = dm.widthPixels;
			app_height = dm.heightPixels;
		}

		_nav_height = resizeHeight;
		_screen_height = app_height;
		_app_height = app_height - resizeHeight;
		_width = app_width;
		if (!ScreenUtil.showFullScreen()) {
			_app_height -= _sttop;
		}
		MainActivity._width = _width;
		UtilsVar.setWidth(_width);
		UtilsVar.setHeight(_app_height);
		// The values are saved only after both are set, so the stored width and height come from
		// the same measurement.
		UtilsVar.save();
		// 标题栏高度
		if (_tcfg.get("tabheight").isEmpty()
				|| _tcfg.getInt("tabheight") != 0)
			MainActivity._tabform_height2 = (int) (MainActivity._app_height - UtilsField.mainTabHeight(this));
		else
			MainActivity._tabform_height2 = MainActivity._app_height;
		Log.i("dbgreinitSize width", " width=" + MainActivity._width
				+ "  height=" + _app_height);
	}

	/**
	 * Tapping the popup backdrop dismisses the current widget.
	 */
	public void initView() {
		if (this._pop != null) {
			this._pop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					removeWidget();
				}
			});
		}
	}

	/**
	 * Clears any spinner and popup, then pops one controller from the stack with animation.
	 */
	public void showMain() {
		hideWaiting();
		this.removeWidget();
		this.popController(true);
	}

	/**
	 * Created lazily by whichever loading method runs first; `hideWaiting` never creates it.
	 */
	private UtilsLoding _loading = null;

	public void showWaiting() {
		if (this._loading == null)
			this._loading = new UtilsLoding(this);
		this._loading.showWaiting();
	}

	public void hideWaiting() {
		if (this._loading != null) {
			this._loading.hideWaiting();
		}
	}

	public void addText(String msg) {
		if (this._loading == null)
			this._loading = new UtilsLoding(this);
		this._loading.addText(msg);
	}

	public void initLoadView() {
		if (this._loading == null)
			this._loading = new UtilsLoding(this);
		this._loading.initLoadView();
	}

	public void initFlag() {
		if (this._loading == null)
			this._loading = new UtilsLoding(this);
		this._loading.initFlag();
	}

	private void initMain() {
	}

	/**
	 * These are no-op hooks; subclasses override the ones they need.
	 */
	public void closeMenu() {
	}

	public void openMenu() {
	}

	public void switchMenu() {
	}

	public void lockMenu(boolean locked) {
	}

	public void reshowMain() {
	}

	public void updMain() {
	}

	public void onUpdateStatus() {
	}

	protected void onNavigationBarStatusChanged() {

	}

	public int getIcon() {
		return R.drawable.loading;
	}

	/**
	 * Always runs on the top activity's UI thread. It first settles the login overlay, then
	 * removes the top stacked controller and reveals the one beneath it, or the main view if the
	 * stack empties.
	 */
	public void popController(final boolean animated) {
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ConfigController ctrl;
				if (_activity == null)
					return;
				int count = _ctrls.size();
				if (_login == null)
					return;
				// Popping the last stacked controller returns to main, so the menu is unlocked up
				// front.
				if (count <= 1) {
					_mainActivity.lockMenu(false);
				}
				boolean bsendlogin = false;
				if (_login != null && _login.getVisibility() == View.VISIBLE) {
					// While not logged in, closing the overlay is allowed only for a
					// FormController; any other controller is replaced by a fresh login screen and
					// nothing is popped.
					if (UtilsField.login() <= 0) {
						if (_ctrlpush == null) {
							return;
						} else if (!_ctrlpush._title.equals("FormController")) {
							ControllerHelper.showLogin("LoginController");
							return;
						} else {
							bsendlogin = true;
						}

					}
					if (animated) {
						_login.startAnimation(getHideAnimation());
						_login.setVisibility(View.GONE);
					} else {
						_login.setVisibility(View.GONE);
					}
				}
				// The overlay controller or old top is going away; `_ctrlpush` is set again below
				// if the stack still has an entry.
				if (_ctrlpush != null)
					_ctrlpush = null;

				int n = _ctrls.size() - 1;
				if (n < 0) {
					return;
				}
				if (_mainActivity == null) {
					return;
				}
				ctrl = _ctrls.get(n);
				ctrl.getTitle();
				if (animated) {
					ctrl.startAnimation(getHideAnimation());
				}
				// `viewDidDisappear` is called before the view is detached, so the controller is
				// still attached while it cleans up.
				ctrl.viewDidDisappear();
				_push.removeView(ctrl);
				_ctrls.remove(n);
				ctrl.setVisibility(View.GONE);

				// With the stack empty the main view shows again and the lock or login check runs
				// once more.
				if (_ctrls.size() == 0) {
					_main.setVisibility(View.VISIBLE);
					viewDidAppear();
					checkLogin(false);
					return;
				} else {
					n = _ctrls.size() - 1;
					_ctrlpush = _ctrls.get(n);
					_ctrlpush.viewDidAppear();
				}
				// 键盘隐藏
				View view = _mainActivity.getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) _mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Flag 2 is `InputMethodManager.HIDE_NOT_ALWAYS`.
					inputmanger.hideSoftInputFromWindow(
							view.getApplicationWindowToken(), 2);
				}
				// The login action is sent only after the overlay is hidden and the stack has been
				// updated.
				if (bsendlogin) {
					SendAction.login();
				}
			}
		});
		return;
	}

	public void viewDidDisappear() {
	}

	public void viewDidAppear() {
	}

	/**
	 * Titles of login-type screens go to the `_login` overlay, and `LoginController` is always
	 * shown without animation. Every other controller is stacked in `_push` with the slide-in
	 * animation whatever `animated` says.
	 */
	public void pushController(ConfigController ctrl, boolean animated) {
		if (this._push == null)
			return;
		_mainActivity.closeMenu();
		_mainActivity.closeMenu();
		if (_mainActivity == null)
			return;
		String title = ctrl.getTitle();
		//权限申请、修改密码、解锁等也走login
		if (title.equals("LoginController"))
			topActivity().showLogin(ctrl, false);
		else if (title.equals("RegisgerController")
				|| title.equals("UnLockController")
				|| title.equals("DrawLock")
				|| title.equals("TouchID")
				|| title.equals("ResetPaswdController")
				|| title.equals("UnLockNumberController")) {
			topActivity().showLogin(ctrl, animated);
		} else {
			ctrl._activity = this;
			this._push.addView(ctrl);
			ctrl.startAnimation(getShowAnimation());
			ctrl.viewDidAppear();
			ctrl.setClickable(true);
			this._ctrlpush = ctrl;
			this._ctrls.add(ctrl);
			// The main view is not in `_ctrls`, so the first push must tell it by hand that it is
			// hidden and lock its menu.
			if (this._ctrls.size() == 1) {
				// main不加到top里面，这里手动处理
				_mainActivity.viewDidDisappear();
				_mainActivity.closeMenu();
				_mainActivity.lockMenu(true);
			}
		}
	}

	/**
	 * The overlay holds one controller at a time; whatever was shown before is removed.
	 */
	public void showLogin(final ConfigController ctrl, boolean animated) {
		if (_activity == null)
			return;
		this.removeWidget();
		ctrl._activity = this;
		String title;
		if (_ctrlpush != null) {
			title = _ctrlpush.getTitle();
			if (title.equals("LoginController")
					|| title.equals("RegisgerController")
					|| title.equals("UnLockController")
					|| title.equals("DrawLock") || title.equals("TouchID")
					|| title.equals("ResetPaswdController")
					|| title.equals("UnLockNumberController")) {
				// While a reset-password or registration screen is open in the overlay, a new
				// login request is ignored so that screen is not replaced.
				if (title.equals("ResetPaswdController")
						|| title.equals("RegisgerController"))
					return;
			}
		}

		if (this._login == null)
			return;
		ctrl.viewDidAppear();
		this._ctrlpush = ctrl;
		this._login.removeAllViews();
		this._login.addView(ctrl);
		this._login.setVisibility(View.VISIBLE);
		if (_mainActivity != null) {
			_mainActivity.lockMenu(true);
		}
	}

	/**
	 * Runs on the UI thread. The tip text goes into the `tips` node of the translation store and
	 * is pushed to view `_tvid`. `second` is passed to `postDelayed` as milliseconds (3000 hides
	 * after 3 s); 0 or less leaves the tip until tapped.
	 */
	public void showTips(final String ptitle, final String pmsg,
			final Handler h, final int second) {
		if (_tips == null)
			return;
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						String title = ptitle, msg = pmsg;
						_tips.setVisibility(View.GONE);
						TreeNode tips = UtilsApp.gsTrans().node("tips");
						tips.clear();
						if (title.isEmpty())
							title = Lang.get("lang.common.keys.info");
						tips.set("title", title);
						tips.set("msg", msg);
						// `sdt` is the show time in whole seconds since the epoch.
						tips.set("sdt", "" + System.currentTimeMillis() / 1000);

						ViewHelper.updateField(_tvid, tips);
						_tips.setVisibility(View.VISIBLE);
						_pop.startAnimation(getPopDownAnimation());
						if (_htips != null) {
							_htips.sendEmptyMessage(-1);
						}
						_htips = h;
						// Only one timeout is pending at a time; the previous tip's timer is
						// cancelled before a new one is armed.
						if (_r != null)
							_h.removeCallbacks(_r);
						_r = new Runnable() {

							@Override
							public void run() {
								// If a newer tip has replaced this one, the old timer does
								// nothing.
								if (h == _htips) {
									hideTips(true);
									if (h != null)
										h.sendEmptyMessage(1);
								}
							}
						};
						if (second > 0)
							_h.postDelayed(_r, second);
					}
				});

	}

	public void showTips(final TreeNode jdata, final Handler h, int second) {
		// The delay comes from the node's `delay` field, not from the `second` argument.
		showTips(jdata.get("title"), jdata.get("msg"), h, jdata.getInt("delay"));
	}

	public void showTips(String msg, final Handler h, final int second) {
		showTips(Lang.get("lang.common.keys.notify"), msg, h, second);
	}

	/**
	 * These fields are static, so the single pending tip timer is shared by all activities.
	 */
	static Runnable _r;
	static Handler _h = new Handler(Looper.getMainLooper());

	/**
	 * Acts only when the banner is visible, so repeated calls do not replay the animation.
	 */
	public void hideTips(boolean bAnimated) {
		if (_tips.getVisibility() != View.GONE) {
			_tips.setVisibility(View.GONE);
			if (bAnimated)
				_tips.startAnimation(ConfigActivity.getPopUpAnimation());
		}
	}

	/**
	 * Acts as a toggle: passing a controller whose title matches the open popup closes it and
	 * shows nothing.
	 */
	public void addWidget(final ConfigController ctrl, boolean animated) {
		if (this._ctrlpop != null && ctrl.getTitle().equals(this._ctrlpop.getTitle())) {
			this._ctrlpop.viewDidDisappear();
			this._ctrlpop = null;
			this._pop.setVisibility(View.GONE);
			return;
		}
		if (this._ctrlpop != null) {
			this._ctrlpop.viewDidDisappear();
			this._ctrlpop = null;
			this._pop.setVisibility(View.GONE);
		}
		this._pop.removeAllViews();
		this._pop.addView(ctrl);
		ctrl.viewDidAppear();
		this._pop.setVisibility(View.VISIBLE);
		if (animated) {
			Animation bottomAnimation = AnimationUtils.loadAnimation(
					ConfigActivity.topActivity(), R.anim.popup_alpha_out);
			this._pop.startAnimation(bottomAnimation);
		}

		this._ctrlpop = ctrl;
	}

	/**
	 * The fade runs whenever `_pop` exists, even if it was already hidden.
	 */
	public void removeWidget() {
		if (this._ctrlpop != null) {
			this._ctrlpop.viewDidDisappear();
			this._ctrlpop.removeAllViews();
			this._ctrlpop = null;
		}
		if (this._pop != null) {
			this._pop.setVisibility(View.GONE);
			Animation alphaout = AnimationUtils.loadAnimation(
					ConfigActivity.topActivity(), R.anim.popup_alpha_in);
			this._pop.startAnimation(alphaout);
		}
	}

	/**
	 * Returns true only when the activity is initialised and the login overlay is visible.
	 */
	public boolean lockView() {
		_used.size();
		if (this._activity == null)
			return false;
		if (this._login != null
				&& this._login.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	public boolean isLocked() {
		if (this._login != null
				&& this._login.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	public Class getMainClass() {
		return MainActivity.class;
	}

	/**
	 * Always returns true. When not logged in and no overlay is shown, TouchID takes precedence
	 * over the drawn lock; with neither enabled the session is simply marked logged in (1).
	 */
	public boolean checkLogin(boolean update) {
		TreeNode cfg = UtilsField.config();
		if (this.lockView())
			return true;
		if (UtilsField.login() <= 0) {
			if (_login == null || _login.getVisibility() != View.VISIBLE) { // 登录页面没有显示
				if (cfg.get("touchid").equals("1")) { // 手指识别
					ControllerHelper.showLogin("TouchID");
				} else if (cfg.get("drawpwd").equals("1")) { // 手势识别
					ControllerHelper.showLogin("DrawLock");
				} else {
					UtilsField.setLogin(1);
				}
			}
		}

		if (_resume) {
			_resume = false;
		}
		return true;
	}

	/**
	 * Does nothing until `_loaded` is set. The license dialog is shown only when the app config
	 * defines that key.
	 */
	public void checkShowLogin() {
		if (UtilsField.login() > 0) {
			return;
		}
		if (_loaded) {
			checkLogin(false);
			if (UtilsApp.gsAppCfg().has("application.user.license"))
				UtilsDialog.showLience();
		}
	}

	/**
	 * Becomes true from a post that runs after the first layout, so layout callbacks fired during
	 * initial inflation are ignored.
	 */
	private boolean mLayoutComplete = false;

    @Override
    public void onGlobalLayout() {
        if (!mLayoutComplete) {
            return;
        }
        onNavigationBarStatusChanged();

    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this._context = this;
		this._activity = this;
		_savedInstanceState = savedInstanceState;
		// The receiver is unregistered in `onDestroy`, which swallows the
		// `IllegalArgumentException` thrown if it was never registered.
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        FrameLayout content = (FrameLayout) findViewById(android.R.id.content);
        content.post(new Runnable() {
            @Override
            public void run() {
                mLayoutComplete = true;
                Log.e("dbgonGlobalLayout", "content 布局完成");
            }
        });

         ViewTreeObserver observer = content.getViewTreeObserver();
         observer.addOnGlobalLayoutListener(this);

	}

	/**
	 * For both the home key and the recent-apps key, the leave time is recorded and the login is
	 * reset to 0, so the lock check applies again. Only the home key also clears `_forceground`.
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {

		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";
		String SYSTEM_HOME_KEY_LONG = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					_forceground = false;
					_leaftime = System.currentTimeMillis();
					UtilsField.setLogin(0);
				} else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
					_leaftime = System.currentTimeMillis();
					UtilsField.setLogin(0);
				}

			}
		}
	};
	public Bundle _savedInstanceState = null;
	public int _updst = 0;// 0 不请求，1 查询状态，2 查询地图
	Handler _hp2 = null;
	Runnable _hpr = null;

	public void setDevQuery(int st) {
		_updst = st;
		devQruery();
	}

	/**
	 * Builds a single polling loop: the first run comes after 10 s, then every 6 s. The `_hp2 ==
	 * null` guard keeps a second call from starting a duplicate loop.
	 */
	public void poststCheck() {
		if (_hp2 == null) {
			_hp2 = new Handler(Looper.getMainLooper());
			_hpr = new Runnable() {

				@Override
				public void run() {
					_activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Reposting before querying keeps the loop alive even while it skips
							// queries for being logged out or in the background.
							_hp2.postDelayed(_hpr, 6000);
							if (UtilsField.login() > 0
									&& !UtilsField.background()) {
								devQruery();
							}
						}
					});

				}
			};
			_hp2.postDelayed(_hpr, 10000);
		}
	}

	/**
	 * Without a uid nothing is sent. `_updst` picks a status query (1) or a map query (2); the
	 * app-save sync runs whatever `_updst` is.
	 */
	public synchronized void devQruery() {
		if (UtilsField.uid().isEmpty())
			return;
		if (_updst == 1) {
			SendAction.queryDevSt();
		} else if (_updst == 2) {
			SendAction.queryDevMap();
		}
		if (UtilsVar.appSave().equals("1")) {
			SendAction.appSetSave();
		}
	}

	public void startDevQuery() {
		synchronized (this) {
			poststCheck();
		}
	}

	/**
	 * Nulling both fields lets a later `startDevQuery` build a fresh loop. `onPause` calls this,
	 * and `onResume` here does not restart it.
	 */
	public void stopDevQuery() {
		synchronized (this) {
			if (_hp2 != null && _hpr != null) {
				_hp2.removeCallbacks(_hpr);
				_hp2 = null;
				_hpr = null;
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		UtilsApp.checkWnd();
		MyApplication.gsActive = hasFocus;
	}

	@Override
	protected void onResume() {
		super.onResume();
		this._forceground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		this._forceground = false;
		stopDevQuery();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(mHomeKeyEventReceiver);
		} catch (IllegalArgumentException e) {

		}
		UtilsDialog.hideWaiting();
		if (_mapctrl != null)
			_mapctrl.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Only the width and the app, tab and `_t` values are stored. `_screen_height`, `_nav_height`
	 * and `_sttop` are not restored, and are only set again by `reinitSize`.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i("dbgrestore", "onSaveInstanceState");
		MyApplication.getInstance().onSaveInstanceState(outState);
		outState.putInt("_iw", _width);
		outState.putInt("_tabform_height2", _tabform_height2);
		outState.putInt("_app_height", _app_height);
		outState.putInt("_twidth", _twidth);
		outState.putInt("_theight", _theight);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.i("dbgrestore", "onRestoreInstanceState");

		MyApplication.getInstance().onRestoreInstanceState(
				savedInstanceState);
		_width = savedInstanceState.getInt("_iw");
		_tabform_height2 = savedInstanceState.getInt("_tabform_height2");
		_app_height = savedInstanceState.getInt("_app_height");
		_twidth = savedInstanceState.getInt("_twidth");
		_theight = savedInstanceState.getInt("_theight");
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Under moderate or complete memory pressure the activity finishes itself instead of
		// trimming caches.
		if (level == TRIM_MEMORY_MODERATE || level == TRIM_MEMORY_COMPLETE) {
			finish();
		}

	}
	
	public FileSelectUtils.Call _fileCall = null;
	
	public int gsNavigationBarIsMin = 0;

	// --------------------------- callback -----------------------------------
	public IViewCreator _callView;

	public void setCallView(IViewCreator call) {
		this._callView = call;
	}

	/**
	 * A one-shot callback: it is cleared after one delivery, so a second result with no new
	 * `setCallView` is dropped.
	 */
	public void invCallView(String field) {
		if (this._callView != null) {
			this._callView.setField(field);
			this._callView = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("dbgonActivityResult", "@Override");
		// The picked file's Uri is handed to the registered `FileSelectUtils.Call`.
		if (requestCode == RESULT_FILE) {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				if (uri != null) {
					if (_fileCall != null)
						_fileCall.onFileSelect(uri);
				} else
					_fileCall.onFileSelect(null);
			}

		}
		// Request 0 is the code scanner started by CreatorScanCode: its text goes to the row that
		// registered with setCallView.
		if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
			invCallView(data.getStringExtra(DECODED_CONTENT_KEY));
		}
	}

	/**
	 * This is the intent extra name read for the scanner's decoded text.
	 */
	public final String DECODED_CONTENT_KEY = "codedContent";

	/**
	 * JavaScript interface methods are called on a WebView background thread, so each of them
	 * posts its work to the UI thread.
	 */
	@JavascriptInterface
	public void actionFromJsScanCode() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@JavascriptInterface
	public void actionFromJsSaveImage(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebUtils.url2bitmap(url);
			}
		});

	}

	@JavascriptInterface
	public void actionFromJsShowLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showWaiting();
			}
		});

	}

	@JavascriptInterface
	public void actionFromJsHideLoading() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				hideWaiting();
			}
		});
	}

	@JavascriptInterface
	public void actionFromJsCloseWnd() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				popController(true);
			}
		});

	}
	
	/**
	 * Any message pops the top controller; it is used as the dismissal handler of the alert below.
	 */
	Handler hClose = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        	popController(true);
        }
    };

	@JavascriptInterface
	public void actionFromJsCloseWnd(final String title, final String txt) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UtilsDialog.showAlert(title, txt, Lang.get("lang.common.keys.ok"), hClose);
			}

		});

	}

	/**
	 * Answers only while `_webview` is set and still on its own page. `llat` and `llng` come from
	 * the runtime location fields, and other keys come from the swap store; the reply calls the
	 * page's `setSwap(key, value)`.
	 */
	@JavascriptInterface
	public void actionFromJsGetSwap(final String key) { // llat
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_webview != null && _webown) {
					String arg = "";
					if (key.equals("llat")) {
						arg = UtilsApp.gsRuntime().get("location.phlat");
						_webview.loadUrl("javascript:setSwap(" + jsString(key) + "," + jsString(arg) + ")");
					} else if (key.equals("llng")) {
						arg = UtilsApp.gsRuntime().get("location.phlng");
						_webview.loadUrl("javascript:setSwap(" + jsString(key) + "," + jsString(arg) + ")");
					} else {
						arg = UtilsApp.gsSwap().get(key);
						_webview.loadUrl("javascript:setSwap(" + jsString(key) + "," + jsString(arg) + ")");
					}
				}
			}
		});
	}

	private static String jsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('\'');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		sb.append('\'');
		return sb.toString();
	}

	/**
	 * Set by whoever hosts the page; `actionFromJsGetSwap` does nothing while it is null.
	 */
	public WebView _webview;
	/** False while _webview shows a page from another origin than the one its web box loaded. */
	public volatile boolean _webown = true;

}

/*
 * Presents a drawn-pattern lock screen that runs in one of three modes chosen in viewDidLoad:
 * check (_mode 1) logs the user in, set (_mode 0) records a new pattern drawn twice, and reset
 * (_mode 2) verifies the old pattern before recording a new one twice. viewDidLoad picks the
 * config node, then builds views through findView, initTitleView, the mode loader and initView in
 * that order, since each later step uses views or config set by the earlier ones. After that the
 * pattern listener drives everything, keeping _step and _retury as state across drawings, and
 * finishHandler performs the full wipe on reset or after five failed checks.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LockPatternUtils;
import com.mivenex.View.LockPatternView;
import com.mivenex.View.TitleBarView;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.util.List;

//可以设置，校验登录，重置密码 三种状态
public class UnLockController extends ConfigController {

	private View _baseView;
	private LockPatternUtils _lutil = new LockPatternUtils();

	private String _pwd;
	private String _npwd;
	/**
	 * In set mode it runs 0 then 1, in reset mode 0, 1, 2; a mismatch on the final entry returns
	 * it to 0.
	 */
	private int _step=0;// 当前输入步骤：重置模式先校验原密码，之后两次输入新密码
	private Button _login;
	private LockPatternView _lock;
	private TextView _ver;
	
	private RelativeLayout _root;
	private ImageView _topimg;
	/**
	 * Counts wrong patterns in check mode; nothing here resets it while the controller lives, so
	 * the fifth miss in total triggers the wipe alert.
	 */
	private int _retury=0;
	private Context _context;
	public static final String MODE_SET = "set";	//1.设置密码
	public static final String MODE_CHK = "chk";	//2.校验密码
	public static final String MODE_RESET = "reset";//3.重置密码
	public static final String MODE = "mode";
	/**
	 * 1 = check, 0 = set, 2 = reset; onPatternDetected branches on this number, not on the string
	 * constants above.
	 */
	private int _mode;

	public UnLockController(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	protected void findView() {
		// Reads top.image, top.width and top.rate from _vcfg, so viewDidLoad must assign _vcfg
		// before calling this.
		_baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_login_pattern, null);
		_titleView = (TitleBarView) _baseView.findViewById(R.id.title_bar);
		_lock = (LockPatternView) _baseView.findViewById(R.id.lpv_lock);
		_ver = (TextView)_baseView.findViewById(R.id.ver);
		_login = (Button)_baseView.findViewById(R.id.login);
		_topimg = (ImageView)_baseView.findViewById(R.id.plogin_top_img);
		
		_root = (RelativeLayout) _baseView.findViewById(R.id.lroot);
		

		_login.setText(Lang.get("lang.common.keys.reset"));
		
		_lock.setOnPatternListener(pattern);
		
		//init topimg
		{
			String img = _vcfg.get("top.image");
			float w = _vcfg.getFloat("top.width");
			float rate = _vcfg.getFloat("top.rate");
			
			if(img.isEmpty()==false) {
				_topimg.setImageBitmap(AssetsUtil.getBitmap(getContext(), img));
				_topimg.setVisibility(VISIBLE);
				
				RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) _topimg.getLayoutParams();
				// Width is a fraction of the screen width and height follows the aspect rate: with
				// a 1080 px screen, top.width 0.5 and top.rate 0.4 the image is 540 x 216, and
				// leftMargin (1080-540)/2 = 270 centres it.
				ll.width = (int) (ConfigActivity._width*w);
				ll.height = (int) (ll.width*rate);
				
				ll.leftMargin = (ConfigActivity._width - ll.width)/2;
				_topimg.setLayoutParams(ll);
			}
		}

		// 设置显示控件大小
		android.widget.RelativeLayout.LayoutParams lParam = new android.widget.RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lParam.leftMargin = 0;
		lParam.topMargin = 0;
		lParam.width = ConfigActivity._width;
		lParam.height = ConfigActivity.appheight();
		addView(_baseView, lParam);
		
		_ver.setText("V"+Distribute.getAppVersion());

		// A clickable root consumes touches on its empty areas instead of letting them reach views
		// behind it.
		this.setClickable(true);
	}
	
    /**
     * Title height is the larger of the default dimension and the configured dip height converted
     * to pixels; in full-screen mode the status bar height _sttop is added to the layout height,
     * while the Rect given to initView keeps only the bar's own height.
     */
    private void initTitleView() {
    	//init title
        Rect titleViewSize = new Rect();
        int defHeight = (int) getResources().getDimension(R.dimen.main_title_bar_height);
        if(_cfg.has("titlebar.layout.height")){
        	int height = DensityUtil.dip2px(getContext(),_cfg.getInt("titlebar.layout.height"));
        	if(height>defHeight){
        		defHeight = height;
        	}
        }
        
        RelativeLayout.LayoutParams lParam = new android.widget.RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if(ScreenUtil.showFullScreen()) {
        	lParam.leftMargin = 0;
        	lParam.topMargin = 0;
        	lParam.width = ConfigActivity._width;
        	lParam.height = ConfigActivity._sttop+defHeight;
        }else {
            lParam.leftMargin = 0;
            lParam.topMargin = 0;
            lParam.width = ConfigActivity._width;
            lParam.height = defHeight;
        }
        _titleView.setLayoutParams(lParam);

        titleViewSize.left = 0;
        titleViewSize.top = 0;
        titleViewSize.right = ConfigActivity._width;
        titleViewSize.bottom = defHeight;
        _titleView.initView(titleViewSize);
    	
    	_titleView.setCommonTitle(View.GONE, 0, View.GONE, View.GONE);
    }

	/**
	 * Check mode: the bottom button offers a reset which, through finishHandler, wipes the pattern
	 * and saved devices.
	 */
	protected void loadCheckView(){
    	_titleView.setCommonTitle(View.GONE, 0, View.GONE, View.GONE);

		_titleView.setTitleText(Lang.get("lang.sys.pattern.title_pattern_check"));
		
		_login.setOnClickListener(login);
		
		_ver.setText("V"+Distribute.getAppVersion());
	}
	
	/**
	 * Set and reset modes hide the reset button and version label and show a back button that pops
	 * this controller without saving anything.
	 */
	protected void loadSetView(){
		_login.setVisibility(View.GONE);	//设置登录页面不显示
		_ver.setVisibility(View.GONE);
		
    	_titleView.setCommonTitle(View.VISIBLE, 0, View.GONE, View.GONE);
		
		_titleView.setTitleText(Lang.get("lang.sys.pattern.title_pattern_set"));

		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ControllerHelper.popControler(true);
			}
		});
	}

	//成功清除绘图密码并将跳转到登陆页面
	Handler finishHandler = new Handler(Looper.getMainLooper()) {
		// Clears the pattern, empties and saves the device list, resets the default tid, marks the
		// user logged in, drops the Bluetooth link and turns touchid and drawpwd off before saving
		// config and showing the main screen; it is bound to the main looper because it touches
		// UI.
		public void handleMessage(Message msg) {
			UtilsField.setPattern("");//清除绘图密码
			
			TreeNode dvs = UtilsField.devices();
			dvs.clear();
			UtilsField.saveDevs(dvs);
			UtilsField.setDefaultTid();
			
			UtilsField.setLogin(1);
			BluetoothControl.disconnect();
			UtilsField.config().set("touchid", "0");
			UtilsField.config().set("drawpwd", "0");
			UtilsField.saveConfig();
			ConfigActivity.topActivity().showMain();
		}
	};
	
	// 点击重置按钮弹出确认框，确认后清除绘图密码
	private OnClickListener login = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// finishHandler is only handed to the confirm dialog; this click itself changes no
			// state.
			UtilsDialog.showConfirm(null, Lang.get("lang.ble.alert.blereset.title"), Lang.get("lang.ble.alert.blereset.message"),
					Lang.get("lang.ble.alert.blereset.button1"), Lang.get("lang.ble.alert.blereset.button2"), finishHandler, null);
		}
	};
	
	LockPatternView.OnPatternListener pattern = new LockPatternView.OnPatternListener() {

		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		}

		@Override
		public void onPatternStart() {
		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			// In every mode a pattern whose string form is shorter than 4 characters is rejected
			// before any mode logic, and the current step is kept.
			if (LockPatternUtils.patternToString(pattern).length() < 4) {
				ToastUtil.makeText(UnLockController.this._context, Lang.get("lang.sys.pattern.set_step_less"), Toast.LENGTH_SHORT, -1);
				return;
			}
			
			if(_mode == 1) {
				// checkPattern gives 0 on a match and 1 on a mismatch; any other value is treated
				// as an error, clearing the drawing without counting a retry.
				int ret = _lutil.checkPattern(pattern);
				switch (ret) {
				case 0: {
					_lock.clearPattern();
					UtilsField.setLogin(1);
					UtilsField.save();
					ConfigActivity.topActivity().showMain();
				}
					break;
				case 1: {
					// On a mismatch the drawing stays on screen in Wrong display mode rather than
					// being cleared.
					_lock.setDisplayMode(LockPatternView.DisplayMode.Wrong);
					
					_retury++;
					// The fifth miss opens an alert carrying finishHandler; earlier misses show
					// the attempts left, e.g. after the second miss 5-2 = 3.
					if(_retury >= 5) {
			            String title = Lang.get("lang.ble.alert.blereset.title");	//绘图密码错误5次,将清除绘图密码
			            String content = Lang.get("lang.ble.alert.blereset.message");
			            String lf = Lang.get("lang.ble.alert.blereset.button1");
			            String ml = Lang.get("lang.ble.alert.blereset.button2");
			            UtilsDialog.showAlert(title, content, lf, finishHandler);
					}else {
						String msg = String.format(Lang.get("lang.sys.pattern.retry"), 5-_retury);
						ToastUtil.makeText(UnLockController.this._context, msg, Toast.LENGTH_SHORT, -1);
					}
				}
					break;
				default: {
					_lock.clearPattern();

					ToastUtil.makeText(UnLockController.this._context, Lang.get("lang.sys.pattern.error"), Toast.LENGTH_SHORT, -1);
				}
					break;
				}		
			}else if(_mode == 2) {
				// A correct old pattern moves to step 1 without clearing the drawing or showing a
				// toast; the next drawing is then taken as the first new entry.
				if (_step == 0) {
					// 1.验证密码
					if (0 == _lutil.checkPattern(pattern)) {
						_step = 1;
					} else {
						_lock.clearPattern();
						ToastUtil.makeText(UnLockController.this._context, Lang.get("lang.sys.pattern.error"), Toast.LENGTH_SHORT, -1);
						return;
					}
				} else if (_step == 1) {
					// 2.记录第一次输入密码
					_pwd = LockPatternUtils.patternToString(pattern);

					_titleView.setTitleText(Lang.get("lang.sys.pattern.set_step3_title"));
					
					ToastUtil.makeText(UnLockController.this._context, Lang.get("lang.sys.pattern.title_pattern_times"), Toast.LENGTH_SHORT, -1);
					_lock.clearPattern();
					_step = 2;
				} else {
					// 3.验证第二次输入密码并保存
					_npwd = LockPatternUtils.patternToString(pattern);
					// On a match the new pattern is saved and the user logged in; on a mismatch
					// _step returns to 0, which in reset mode means the old pattern must be
					// verified again.
					if (_pwd.compareTo(_npwd) == 0) {
						ToastUtil.makeText(UnLockController.this._context, Lang.get("lang.sys.pattern.title_register_success"), Toast.LENGTH_SHORT, -1);
						_lutil.saveLockPattern(_pwd);
						_lock.clearPattern();
						
						UtilsField.setLogin(1);
						
						ConfigActivity.topActivity().showMain();
					} else {
						_titleView.setTitleText(Lang.get("lang.sys.pattern.title_pattern_notfit"));
						ToastUtil.makeText(UnLockController.this._context, Lang.get("lang.sys.pattern.title_pattern_notfit"), Toast.LENGTH_SHORT, -1);
						_lock.clearPattern();
						_step = 0;
					}
				}
			}else {
				// Set mode: step 0 records the first entry and step 1 confirms it; a mismatch
				// restarts from the first entry.
				if (_step == 0) {
					// 1.记录第一次输入密码
					_pwd = LockPatternUtils.patternToString(pattern);

					_titleView.setTitleText(Lang.get("lang.sys.pattern.set_step3_title"));
					
					ToastUtil.makeText(UnLockController.this._context, Lang.get("lang.sys.pattern.title_pattern_times"), Toast.LENGTH_SHORT, -1);
					_lock.clearPattern();
					_step = 1;
				} else {
					// 2.验证第二次输入密码并保存
					_npwd = LockPatternUtils.patternToString(pattern);
					if (_pwd.compareTo(_npwd) == 0) {
						ToastUtil.makeText(UnLockController.this._context, Lang.get("lang.sys.pattern.title_register_success"), Toast.LENGTH_SHORT, -1);
						_lutil.saveLockPattern(_pwd);
						_lock.clearPattern();

						// Saving a pattern turns drawpwd on and touchid off, then closes this
						// screen.
						UtilsField.config().set("touchid", "0");
						UtilsField.config().set("drawpwd", "1");
						UtilsField.saveConfig();
						
						ControllerHelper.popControler(true);
					} else {
						_titleView.setTitleText(Lang.get("lang.sys.pattern.title_pattern_notfit"));
						ToastUtil.makeText(UnLockController.this._context, Lang.get("lang.sys.pattern.title_pattern_notfit"), Toast.LENGTH_SHORT, -1);
						_lock.clearPattern();
						_step = 0;
					}
				}
			}
		}

		@Override
		public void onPatternCleared() {
		}
	};
	
	/**
	 * The controller's own background.image is used when _vcfg has a background node, otherwise
	 * the app-level widget.root.login node; an empty image name leaves the layout's background as
	 * it is, and setBackgroundResource(0) drops the existing resource before the drawable is
	 * applied.
	 */
	public void initView() {
		_titleView.setConfig(this, _vcfg);
		
		if (_vcfg.has("background")) {
			String icon = _vcfg.get("background.image");
			if (!icon.isEmpty()) {
				_root.setBackgroundResource(0);
				_root.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, icon));
			}
		}else if(UtilsApp.gsAppCfg().has("widget.root.login")) {
			String icon = UtilsApp.gsAppCfg().node("widget.root.login").get("background.image");
			if (!icon.isEmpty()) {
				_root.setBackgroundResource(0);
				_root.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, icon));
			}
		}
	}
	
	@Override
	public void viewDidLoad() {
		// _mode starts as check and changes only if the chosen config's mode is set or reset. A
		// drawlock.mode value in the swap store selects the config node and is cleared at once so
		// it applies to this load only; the check branch matches the literal "check".
		_mode = 1;
		if(UtilsApp.gsSwap().get("drawlock.mode").equals(MODE_SET)){
			UtilsApp.gsSwap().set("drawlock.mode", "");
			_cfg = UtilsApp.gsAppCfg().node("widget.model.drawlockset");
			_vcfg = _cfg;
		}else if(UtilsApp.gsSwap().get("drawlock.mode").equals("check")){
			UtilsApp.gsSwap().set("drawlock.mode", "");
			_cfg = UtilsApp.gsAppCfg().node("widget.model.drawlockcheck");
			_vcfg = _cfg;
		}else if(UtilsApp.gsSwap().get("drawlock.mode").equals(MODE_RESET)){
			UtilsApp.gsSwap().set("drawlock.mode", "");
			_cfg = UtilsApp.gsAppCfg().node("widget.model.drawlockreset");
			_vcfg = _cfg;
		}else{
			// With no swap value, an existing _cfg is kept only when its mode is set; any other
			// mode, or no config at all, falls back to the drawlockcheck node.
			if(_cfg != null) {
				String mode = UtilsField.getMode(_cfg);
				if(mode.equals(MODE_SET) == false) {
					_cfg = UtilsApp.gsAppCfg().node("widget.model.drawlockcheck");
					_vcfg = _cfg;
				}
			}else {
				_cfg = UtilsApp.gsAppCfg().node("widget.model.drawlockcheck");
				_vcfg = _cfg;
			}
		}
		
		// findView must run before initTitleView and the mode loaders, which all use the views it
		// looks up.
		findView();
		initTitleView();
		
		if(_cfg != null) {
			String mode = UtilsField.getMode(_cfg);
			if(mode.equals(MODE_SET)) {
				loadSetView();
				_mode = 0;
			}else if(mode.equals(MODE_RESET)) {
				loadSetView();
				_mode = 2;
			}else {
				loadCheckView();
			}
		}else {
			loadCheckView();
		}
		
	    UtilsDialog.hideWaiting();		
	    
	    initView();
	    loadTitleLabel();
	    
	    // The permission check is deferred 2000 ms and then posted to the top activity's UI
	    // thread.
	    _hp.postDelayed(new Runnable() {
			@Override
			public void run() {
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.checkPermission();
					}
				});
			}		
	    }, 2000);
	}
	
    Handler _hp = new Handler(Looper.getMainLooper());
	
	void loadTitleLabel() {
		
	}

	@Override
	public void viewDidAppear() {
		
	}

	@Override
	public void viewDidUnload() {
		
	}

}

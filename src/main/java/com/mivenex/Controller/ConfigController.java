/*
 * A RelativeLayout base for config-driven screens. setConfig resolves the screen's TreeNode,
 * following a "widget" reference into the app config, and findView creates the title bar and
 * content layout. loadView then sizes both from screen metrics and the config and has ViewHelper
 * build the widget tree, whose id lands in _vid. viewDidAppear and viewDidDisappear start and stop
 * a periodic device query on the main looper, chosen by _updst. setConfig must run before
 * loadView, and findView before both loadView and setBackground, because they read _vcfg,
 * _titleView, _layout and _root.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.ActionModuleTips;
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
import com.mivenex.export.UtilsVar;

public class ConfigController extends RelativeLayout implements Comparable
{
	/**
	 * Static skin name that each constructor copies into _skin, so setSkin only affects
	 * controllers created after it is called.
	 */
	protected static String _loadskin = "";
	protected String _skin = "";
	protected String _title = "";
	protected String _cfgPath = "";
    /**
     * _cfg is the node handed to setConfig; _vcfg is the node the view is built from, either _cfg
     * itself or the node its "widget" entry points to.
     */
    protected TreeNode _cfg = null;
    protected TreeNode _vcfg = null;
    /**
     * Id returned by ViewHelper.create; it stays -1 until loadView runs and is used for triggers,
     * translations, tips and light queries.
     */
    protected int _vid = -1;
    protected int _slot = -1;
    public int _loaded = 0;
    protected long _updsdt = 0;
    protected long _updtime = 0;
    public String _trans = "";
	protected Context _context;
    public ConfigActivity _activity;
    protected MyApplication _app;
    protected RelativeLayout _root;
    protected TitleBarView _titleView;
    protected MyRelativeLayout _layout;
    
    protected Rect _lrect = new Rect();
    protected int _ori_vid;
    
    public void init(){}
    public void onSaveInstanceState(Bundle outState){}
    /**
     * Discards any existing children, then adds _layout before _titleView so the title bar is
     * drawn above the content. The same full-screen params object is applied to both this view and
     * _layout.
     */
    protected void findView(){
        
        removeAllViews();
        _root = this;
        _titleView = new TitleBarView(getContext());
        _layout    = new MyRelativeLayout(getContext());
        addView(_layout);
        addView(_titleView);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = ConfigActivity._width;
        params.height = ConfigActivity._screen_height;
     
    	setLayoutParams(params);
    	_layout.setLayoutParams(params);
    	setBackgroundColor(getResources().getColor(R.color.white));
    }
    protected void initFormTitleView(){
        // The default back handler is installed only when the config defines no left title-bar
        // action. It asks popController first, which returns false here, so the generic pop runs
        // unless a subclass handles it.
        if (!_vcfg.has("titlebar.left.action"))
        {
	        _titleView.setBtnLeftOnclickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	                if (false == popController())
	                {
	                    ControllerHelper.popControler(true);
	                }
	            }
	        });
        }
    }
    /**
     * Returns -1 without building anything when no view config is set, else 0. The title bar
     * height defaults to the dimen resource; a negative "titlebar.height" hides it, and a
     * non-empty value is converted from dip and used only if it exceeds 20 px. For example, 48 dip
     * at density 2 gives 96 px.
     */
    protected int loadView(int bottominset){
        int w = ConfigActivity._width;
    	int w_topbar = (int)this.getResources().getDimension(R.dimen.fragment_title_head);
        Rect rect = new Rect();
        if (null == _vcfg) return -1;
        if (_vcfg.getInt("titlebar.height") < 0)
        {
        	w_topbar = 0;
        }
        else if (!_vcfg.get("titlebar.height").isEmpty())
        {
        	int ttwh = DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.height"));
        	if (ttwh > 20)
        		w_topbar = ttwh;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = ConfigActivity._width;
        params.height = ConfigActivity.appheight();
     
        RelativeLayout.LayoutParams pt = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // In full-screen mode the title bar also covers the status bar, so its height adds _sttop.
        if (ScreenUtil.showFullScreen()) {
    		pt.leftMargin = 0;
    		pt.topMargin = 0;
    		pt.width = ConfigActivity._width;
    		pt.height = ConfigActivity._sttop+w_topbar;
		} else {
			pt.leftMargin = 0;
			pt.topMargin = 0;
			pt.width = ConfigActivity._width;
			pt.height = w_topbar;
		}
    	_titleView.setLayoutParams(pt);
    	
        playout = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // Three content placements: "fullstate" covers everything, "full" starts below the status
        // bar, and the default starts below the title bar. Example with appheight 1920, _sttop 60,
        // bar 96 and inset 0: top 156, height 1764.
        if (_vcfg.get("fullstate").equals("1")) //全屏
        {
            playout.leftMargin = 0;
            playout.width = ConfigActivity._width;
            playout.topMargin = 0;
            playout.height = ConfigActivity.appheight()-bottominset;
        }
        else if (_vcfg.get("full").equals("1")) //全屏
        {
            playout.leftMargin = 0;
            playout.width = ConfigActivity._width;
            playout.topMargin = ConfigActivity._sttop;
            playout.height = ConfigActivity.appheight()-ConfigActivity._sttop-bottominset;
        }
        else
        {
        	playout.leftMargin = 0;
			playout.topMargin = w_topbar+ConfigActivity._sttop;
			playout.width = ConfigActivity._width;
			playout.height = ConfigActivity.appheight() - w_topbar -  ConfigActivity._sttop - bottominset;
		
        }
		        	
        rect.left = 0;
        rect.top = 0;
        rect.right = ConfigActivity._width;
        rect.bottom = w_topbar;
        _titleView.initView(rect);
        
        // _ih/_iw record the space available to content and _vw/_vh the designed size from config;
        // _title_height includes the status bar when full-screen.
        _layout._ih = playout.height;
    	_layout._iw = w;
    	_layout._vw = _vcfg.getInt("width");
        _layout._vh = _vcfg.getInt("height");
        _layout._title_height = pt.height;//titleview高度+状态高度
        _lrect.set(0, 0, _layout._iw, _layout._ih);
        
        // Builds the widget tree into _layout within _lrect; the translation is attached only
        // after the id exists.
        _vid = ViewHelper.create(_vcfg,_layout,_lrect);
        
        _titleView.setConfig(this,_vcfg);
        
        ViewHelper.setTrans(_vid, _trans);
        // If the content fits, the layout gets the full screen height. Otherwise it gets content
        // height plus half the screen width, e.g. 2000 + 1080/2 = 2540.
        if(_lrect.height()<=playout.height){
        	playout.height = ConfigActivity._screen_height;
        	_layout.setLayoutParams(playout);
        }else{
        	params = new RelativeLayout.LayoutParams(
	    	        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
	    	        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	    	params.leftMargin = playout.leftMargin;
	        params.topMargin = playout.topMargin;
	        params.width = ConfigActivity._width;
	        params.height = _lrect.height()+params.width/2;
        	_layout.setLayoutParams(params);
        }
        return 0;
    }
    /**
     * Last content layout params computed by loadView or onResizeView; each call replaces it.
     */
    protected RelativeLayout.LayoutParams playout;
    public void onResize(){}
    /**
     * Repeats loadView's size calculation without rebuilding views. The bottom inset only reduces
     * _ih, because playout's height is reset to appheight before it is applied.
     */
    protected void onResizeView(int bottom)
    {
    	int w = ConfigActivity._width;
    	int w_topbar = (int)this.getResources().getDimension(R.dimen.fragment_title_head);
        if (null == _vcfg) return;
        if (_vcfg.getInt("titlebar.height") < 0)
        {
        	w_topbar = 0;
        }
        else if (!_vcfg.get("titlebar.height").isEmpty())
        {
        	int ttwh = DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.height"));
        	if (ttwh > 20)
        		w_topbar = ttwh;
        }
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = ConfigActivity._width;
        params.height = ConfigActivity.screenheight();
    	setLayoutParams(params);
    	
        playout = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        if (_vcfg.get("fullstate").equals("1")) //全屏
        {
            playout.leftMargin = 0;
            playout.width = ConfigActivity._width;
            playout.topMargin = 0;
            playout.height = ConfigActivity.appheight() - bottom;
        }
        else if (_vcfg.get("full").equals("1")) //全屏
        {
            playout.leftMargin = 0;
            playout.width = ConfigActivity._width;
            playout.topMargin = ConfigActivity._sttop;
            playout.height = ConfigActivity.appheight() - ConfigActivity._sttop - bottom;
        }
        else
        {
        	playout.leftMargin = 0;
			playout.topMargin = w_topbar+ConfigActivity._sttop;
			playout.width = ConfigActivity._width;
			playout.height = ConfigActivity.appheight() - w_topbar -  ConfigActivity._sttop - bottom;
        }
        _layout._ih = playout.height;
        _layout._iw = w;
        _layout._vw = _vcfg.getInt("width");
        _layout._vh = _vcfg.getInt("height");
        playout.height = ConfigActivity.appheight();
        _layout.setLayoutParams(playout);
    	return ;
    }
    protected void setBackground(String nameString){
    	// The screen's own "background" wins over the app-wide "widget.root.<name>" entry; within
    	// either, an image wins over a color. The resource is cleared first so the new drawable
    	// replaces it.
    	if (_vcfg.has("background"))
        {
	        String bkimg = _vcfg.get("background.image");
	        if (bkimg!=null&&!bkimg.isEmpty())
	        {
	        	_root.setBackgroundResource(0);
	        	_root.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, bkimg,false));
	        }else if (!_vcfg.get("background.color").isEmpty()) {
	        	_root.setBackgroundColor(DensityUtil.getArgb(_vcfg.get("background.color")));
			}
        }
        else if (UtilsApp.gsAppCfg().has("widget.root."+nameString))
        {
        	TreeNode tn = UtilsApp.gsAppCfg().node("widget.root."+nameString);
        	String bkimg = tn.get("background.image");
	        if (bkimg!=null&&!bkimg.isEmpty())
	        {
	        	_root.setBackgroundResource(0);
	        	_root.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, bkimg,false));
	        }else if (!tn.get("background.color").isEmpty()) {
	        	_root.setBackgroundColor(DensityUtil.getArgb(tn.get("background.color")));
			}
        }
    }
    public void refreshData(int what, TreeNode data){}
    
    /**
     * Each constructor captures the current static skin.
     */
    public ConfigController(Context context) {
        super(context);
        _context = context;
        _skin = _loadskin;
    }
    public ConfigController(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        _skin = _loadskin;
    }
    public ConfigController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
        _skin = _loadskin;
    }
    
    public void onNotify(TreeNode notify,TreeNode config){}
    public boolean popController(){ return false; }
    public void onTrigger(TreeNode config){
    	// Forwards the trigger to the widget tree identified by _vid.
    	ViewHelper.sendTrigger(_vid, config);
    }
    
    public void setOriVid(final int vid){
    	_ori_vid = vid;
    }
    public static void setSkin(final String skin){
        _loadskin = skin;
    }

    public String getTitle(){ return _title; }
    public void setTitle(final String title){ _title = title; }
    
    public void setTrans(final String trans){
    	_trans = trans;
    }
    public String getTrans(){
    	return _trans;
    }
    /**
     * Resolves the path in the app config; the TreeNode overload may then replace _cfgPath with
     * the widget path.
     */
    public void setConfig(final String path)
    {
        _cfgPath = path;
        _cfg = UtilsApp.gsAppCfg().node(_cfgPath);
        setConfig(_cfg);
    }
    public void setConfig(final TreeNode config)
    {
        _cfg = config;
        // Follows only one level of "widget" indirection; an empty value means the node describes
        // the view directly.
        if (!_cfg.get("widget").isEmpty())
        {
            _cfgPath = _cfg.get("widget");
            _vcfg = UtilsApp.gsAppCfg().node(_cfgPath);
        }
        else
        {
            _vcfg = _cfg;
        }
    }
    public void onResume(){
    	UtilsField.checkDefaultTid();
    }
    public void onPause()
    {
    	
    }
    public void viewDidAppear(){
    	// A non-zero _updst starts the timer and queries once right away instead of waiting for
    	// the first tick. A non-empty _trans is published as the global "cur_trans".
    	if (_updst != 0)
        {
            startDevQuery();
            devQruery();
        }
	    UtilsField.checkDefaultTid();
    	if (_trans.isEmpty() == false)
    	{
	    	UtilsApp.gsTrans().set("cur_trans", _trans);
    	}
    	moduleTips();
    }
    public void viewDidDisappear(){
    	// Stops polling; "cur_trans" is cleared only when this screen had set one.
    	stopDevQuery();
    	if (_trans.isEmpty() == false)
    	{
    		UtilsApp.gsTrans().set("cur_trans", "");
    	}
    }
    public boolean keyBackClicked(){
    	return true;
    }
    public void viewDidLoad(){
    	
    }
    public void viewDidUnload(){}
    private boolean showtips = false;
    public void moduleTips(){
    	if (_vcfg==null) return;
		// showtips limits the tips action to once per instance, and only when "mod_tips" is "1".
		// It passes _vid, so loadView should have run first.
		if (!showtips && _vcfg.get("mod_tips").equals("1")){
			showtips = true;
			new ActionModuleTips().execute(_vcfg, UtilsApp.gsTrans(),0, _vid);
		}
	}
	
	public void onDestroy(){}
    public void onCreate(final Bundle savedInstanceState)
    {
    	
    }
    public void checkSync(int property){
    	
    }
    public View findViewByid(int viewid){
    	return null;
    }
    //检查设备并更新状态
    //0:不自动更新  1:刷新状态  2:刷新报警状态  3:刷新灯
    public int _updst = 0;
    /**
     * A non-null _hp2 means polling is active, which keeps postCheck from scheduling a second
     * loop.
     */
    Handler _hp2=null;
    Runnable _hpr=null;
    /**
     * The first tick runs after 5 s. Each tick reschedules itself before querying, using
     * "qry_delay" ms, with 8000 when the value is 0 or reading it throws. The query is skipped
     * while logged out or in background, but rescheduling continues. Each tick goes through
     * _activity, which must be set before the first tick.
     */
    public void postCheck()
	{
		if (_hp2==null){
			_hp2 = new Handler(Looper.getMainLooper());
            _hpr=new Runnable(){

                @Override
                public void run()
                {
                	_activity.runOnUiThread(new Runnable()
                	{
	                	@Override
	                	public void run()
	                    {
							int qrydelay = 8000;
							if (_vcfg != null) {
								try {
									qrydelay = _vcfg.getInt("qry_delay");
								} catch (Exception e) {
									qrydelay = 8000;
								}
							}
							if (qrydelay == 0) qrydelay = 8000;//8000ms
		                	_hp2.postDelayed(_hpr, qrydelay);
		                	if (UtilsField.login()>0 && !UtilsField.background()) 
		                	{
		                		devQruery();
		                	}
	                    }
	                });
                }
            };
            _hp2.postDelayed(_hpr, 5*1000);
		}
	}
    /**
     * Sets the mode and queries once; it does not start the periodic timer.
     */
    public void setDevQuery(final int flag){
    	//0:不刷新  1:刷新状态命令  2:刷新报警命令 3刷新灯
    	_updst = flag; //更新状态方式
    	devQruery();
    }
    public synchronized void devQruery(){
    	// Without a user id nothing is sent. Mode 3 passes _vid so the light query targets this
    	// view. The save command is sent whenever appSave is "1", even in mode 0.
    	if (UtilsField.uid().isEmpty())
    		return;
    	if (_updst == 1)
    		SendAction.queryDevSt();
    	else if (_updst == 2)
    		SendAction.queryDevMap();
    	else if (_updst == 3)
    		SendAction.queryDevLight(_vid);
    	//保存至设备
	    if (UtilsVar.appSave().equals("1"))
	    {
	    	SendAction.appSetSave();
	    }
    }
    public synchronized void startDevQuery(){
    	postCheck();
    }
    public synchronized void stopDevQuery(){
    	// Removes the pending tick and drops both references so a later startDevQuery builds a
    	// fresh handler.
    	if (_hp2 != null){
			if (_hpr != null){
				_hp2.removeCallbacks(_hpr);
				_hp2 = null;
				_hpr = null;
			}
		}
    }
    @Override
	public int compareTo(Object o) {
		ConfigController aContent = (ConfigController)o;
		return _title.compareTo(aContent.getTitle());
	}
    public String getName(){
    	// Returns the runtime subclass's simple name.
    	return getClass().getSimpleName();
    }
    
    /**
     * Touch start point, last move point and down time. They are shared by every view given
     * setTouchBack on this controller.
     */
    float mPosX;
	float mPosY;
	float mCurPosX;
	float mCurPosY;
	GestureDetector mDetector;
	long ttm = 0;
	protected final static float FLIP_DISTANCE = 50;
	RelativeLayout touchLayout;//滑动所有
	/**
	 * Treats a quick rightward swipe as back. It must finish within 200 ms of the down event. When
	 * it starts within 30 px of the left edge it needs more than width/6; elsewhere it needs more
	 * than width/3.5 (180 px versus about 309 px at width 1080). Every event returns iss, so true
	 * consumes touches and stops them reaching views below.
	 */
	public void setTouchBack(View view, final boolean iss /*是否屏蔽事件穿透*/){
		if(view == null) return;
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					mPosX = event.getX();
					mPosY = event.getY();
					mCurPosX = mPosX;
					mCurPosY = mPosY;
					ttm = System.currentTimeMillis();
				}
					break;
				case MotionEvent.ACTION_MOVE:
					mCurPosX = event.getX();
					mCurPosY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
				{
					if (System.currentTimeMillis() - ttm < 200) {
						if (mCurPosX - mPosX > 0) {
							// 当前右滑
							if (mPosX < 30) {
								if (Math.abs(mCurPosX - mPosX) > ConfigActivity._width / 6) {
									ControllerHelper.popControler(true);
								}
							} else {
								if (Math.abs(mCurPosX - mPosX) > ConfigActivity._width / 3.5) {
									ControllerHelper.popControler(true);
								}
							}
						} else {
							if (mCurPosX - mPosX < -FLIP_DISTANCE) {
								// 当前左滑
							}
						}
					}
				}
					break;
				}
				return iss;
			}
		});
	}
	
	/**
	 * Shows the checked image while the button is pressed, hovered or moved, and the normal one
	 * otherwise, loading the drawable on each event. Returning false leaves click handling to the
	 * button.
	 */
	public static void setButtonBg(Button pushButton, final String normal,
			final String checked) {
		pushButton.setBackground(AssetsUtil.getDrawable(pushButton.getContext(), normal));
		pushButton.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_BUTTON_PRESS
						|| event.getAction() == MotionEvent.ACTION_HOVER_ENTER
						|| event.getAction() == MotionEvent.ACTION_MOVE) {
					pushButton.setBackground(AssetsUtil.getDrawable(pushButton.getContext(), checked));
				} else {
					pushButton.setBackground(AssetsUtil.getDrawable(pushButton.getContext(), normal));
				}
				return false;
			}
		});
	}
}

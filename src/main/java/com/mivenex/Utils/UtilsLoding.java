/*
 * Shows a modal loading dialog over the top activity, optionally with a configurable sequence of
 * state images that blink in place of plain text. showWaiting reads the timeout, builds and shows
 * the dialog through createLoadingDialog, records the show time and starts a 500 ms timer whose
 * ticks auto-hide the dialog and call checkStatus to step the animation. initLoadView, initCustom
 * and initCustLoad add the state images under _root, so createLoadingDialog must have run first.
 * addText switches the current state or updates the tip text. _state, _flag and _loop are shared
 * between the timer thread and callers under _lock.
 */
package com.mivenex.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UtilsLoding {
  private boolean _flag;
  /**
   * Time of the previous back-key event seen by dlbBack; it starts at 0, so the first press always
   * lands in the toast branch.
   */
  private long currentTime = 0;
  private ImageView _img;
  /**
   * Remaining selected ticks for the current state before checkStatus moves on to its "next"
   * state.
   */
  private int _loop;
  Activity _act;
  private String _state = "";
  private TextView _tiptext;
  private Lock _lock = new ReentrantLock();
  /**
   * Show guard: showWaiting builds a dialog only while this is 0. createLoadingDialog and initFlag
   * set it to 1, initLoadView to 2, and hideWaiting and initTip reset it to 0.
   */
  private int _tini = 0;
  private String _tips = "";
  private MyRelativeLayout _layout;
  private TreeNode _cfg;
  private TreeNode _bgcfg;
  private ImageView _bgimg;
  private Map<String, ImageView> _imgs = new TreeMap<>();
  private Map<String, TreeNode> _cfgs = new TreeMap<>();
  private Timer _timer;
  private Dialog dlg;
  private View _v;
  private RelativeLayout _root;
  /**
   * Milliseconds after showtm at which a timer tick hides the dialog; a value of 0 or less
   * disables auto-close.
   */
  private int autoclose = 0;
  private long showtm = 0;

  public UtilsLoding(Activity act) {
    _act = act;
  }

  /**
   * The timer runs on its own background thread, first after 500 ms and then every 500 ms. With
   * autoclose 3000, the tick at about 3500 ms after showing hides the dialog. That tick still
   * calls checkStatus once more.
   */
  public void check() {
    _timer = new Timer();
    _timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (autoclose > 0 && (System.currentTimeMillis() - showtm) > autoclose) {
          UtilsLoding.this.hideWaiting();
        }
        checkStatus();
      }
    }, 500, 500);
  }

  public synchronized void showWaiting() {
    try {
      // A configured value of 0 falls back to the server timeout.
      autoclose = UtilsApp.gsAppCfg().getInt("application.sys.loadingtimeout");
      if (autoclose == 0) {
        autoclose = Server.getTimeout();
      }
      _act = ConfigActivity.topActivity();
      // Keeps repeated calls from stacking dialogs while one is up.
      if (_tini == 0) {
        _tini = 1;
        try {

          // Clears any leftover dialog and timer first. This also resets _tini to 0, and
          // createLoadingDialog sets it back to 1.
          hideWaiting();
          dlg = createLoadingDialog();
          dlg.show();
          showtm = System.currentTimeMillis();
          check();
        } catch (Exception ex) {
          ex.printStackTrace();

        }
      }
    } catch (Exception ex) {

    }
  }

  /**
   * _tini is reset before dismissing, so a later showWaiting can rebuild even if dismiss throws.
   * Android's dismiss throws IllegalArgumentException when the window is no longer attached.
   */
  public synchronized void hideWaiting() {
    _tini = 0;
    try {
      if (dlg != null) {
        dlg.dismiss();
        dlg = null;
      }
      if (_timer != null) {
        _timer.cancel();
        _timer = null;
      }
    } catch (IllegalArgumentException ex) {
    }
  }

  /**
   * Returns false when no load step is set or the config has no "widget.loading.<step>" node; the
   * caller then falls back to the default view.
   */
  public boolean initCustom() {
    String strat = CmdHelper.getLoadStep();
    if (strat.isEmpty()) {
      return false;
    }
    TreeNode cfg;
    if (!strat.isEmpty()) {
      String xpath = "widget.loading." + strat;
      if (UtilsApp.gsAppCfg().has(xpath)) {
        cfg = UtilsApp.gsAppCfg().node(xpath);
        initCustLoad(cfg);
      } else {
        return false;
      }
    } else {
      if (UtilsApp.gsAppCfg().has("widget.loading.default")) {
        cfg = UtilsApp.gsAppCfg().node("widget.loading.default");
        initCustLoad(cfg);
      } else {
        return false;
      }
    }
    // Hides the spinner from createLoadingDialog unless the config's "loading" value is "1".
    if (!cfg.get("loading").equals("1")) {
      _img.setVisibility(View.GONE);
    }
    return true;
  }

  /**
   * Builds one centered box shared by the background image and the item layout. For example, with
   * screen width 1080 and swidth 0.5 the width is 540. With sheight 0 the height falls back:
   * config width 200 and height 100 give 540*100/200=270, and leftMargin is (1080-540)/2=270.
   */
  public void initCustLoad(TreeNode cfg) {
    _state = "lang.tips.loading";
    _cfg = cfg;
    RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    layoutParams1.width = (int) (ConfigActivity._width * cfg.getFloat("swidth"));
    layoutParams1.height = (int) (ConfigActivity.appheight() * cfg.getFloat("sheight"));
    if (layoutParams1.height <= 0) {
      // 未配置高度时按宽高比计算,否则取正方形
      if (cfg.getFloat("height") > 0 && cfg.getFloat("width") > 0) {
        layoutParams1.height = (int) (layoutParams1.width * cfg.getFloat("height") / cfg.getFloat("width"));
      } else {
        layoutParams1.height = layoutParams1.width;
      }
    }
    layoutParams1.leftMargin = (ConfigActivity._width - layoutParams1.width) / 2;
    layoutParams1.topMargin = (ConfigActivity.appheight() - layoutParams1.height) / 2;
    //图片,在中央区域
    _bgcfg = cfg.node("background");
    cfg.getFloat("swidth");
    Drawable drawable;
    String inst = _bgcfg.get("init");
    {
      _bgimg = new ImageView(_root.getContext());
      drawable = AssetsUtil.getDrawable(_root.getContext(), inst);
      _bgimg.setBackground(drawable);
      _root.addView(_bgimg, layoutParams1);
    }
    {
      _layout = new MyRelativeLayout(_root.getContext());
      // The configured design size and the computed pixel size go to the layout, whose
      // getX/getW/getY/getH place the items below.
      _layout._vw = _cfg.getInt("width");
      _layout._vh = _cfg.getInt("height");
      _layout._ih = layoutParams1.height;
      _layout._iw = layoutParams1.width;
      _root.addView(_layout, layoutParams1);
    }
    // 各状态图片
    TreeNode items = cfg.node("items");
    // Items with an empty state are skipped. Each view starts hidden until updateImage first shows
    // it. A repeated state replaces the map entries, but both views stay in the layout.
    for (String linode : items.enumerator(-1)) {
      TreeNode item = items.node(linode);
      String state = item.get("state");
      if (!state.isEmpty()) {
        float w = item.getFloat("width");
        float h = item.getFloat("height");
        float ml = _layout.getX(item.getFloat("left"), w, h);
        float mw = _layout.getW(w, w, h);
        float mt = _layout.getY(item.getFloat("top"), mw, w, h);
        float mh = _layout.getH(h, mw, w, h);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.width = (int) mw;
        layoutParams.height = (int) mh;
        layoutParams.leftMargin = (int) ml;
        layoutParams.topMargin = (int) mt;

        ImageView btn = new ImageView(_root.getContext());
        Drawable draw = AssetsUtil.getDrawable(_root.getContext(), item.get("image.init"));
        btn.setBackground(draw);
        _layout.addView(btn, layoutParams);
        btn.setVisibility(View.GONE);
        _imgs.put(state, btn);
        _cfgs.put(state, item);
      }
    }
  }

  /**
   * Called on every timer tick; it draws the current state's selected or normal image and then
   * flips _flag. With loop=2 and _flag false: tick 1 shows normal; tick 2 shows selected and takes
   * _loop to 1; tick 3 shows normal; tick 4 shows selected and then switches to the next state.
   * After the switch, _flag ends true, so the next tick shows the new state's selected image.
   */
  public void checkStatus() {
    if (!_state.isEmpty() && _cfgs.get(_state) != null) {
      _lock.lock();

      updateImage(_state, _flag);

      if (_flag) {
        if (_loop - 1 == 0) {
          TreeNode item = _cfgs.get(_state);
          if (_cfgs.get(item.get("next")) != null) {
            _state = item.get("next");
            // Only advances when the "next" state exists in _cfgs; otherwise the current state
            // keeps cycling.
            _loop = _cfgs.get(_state).getInt("loop");
            _flag = false;
            updateImage(_state, _flag);
          }
        } else {
          _loop -= 1;
        }
      }
      _flag = !_flag;
      _lock.unlock();
    }
  }

  /**
   * The tips key also serves as the animation state, so it animates only if an item has that
   * state.
   */
  public void initTip() {
    _tini = 0;
    _tips = Lang.get("lang.tips.loading");
    _state = "lang.tips.loading";
    if (_tiptext != null) {
      _tiptext.setText(_tips);
    }
  }

  /**
   * The early checks run on the caller's thread so nothing is posted when there is no image. The
   * UI runnable then looks the config and view up again at run time.
   */
  public void updateImage(final String imgf, final boolean state) {
    final TreeNode cfg = _cfgs.get(imgf);
    if (cfg == null || _imgs.get(imgf) == null) {
      return;
    }
    String image = state ? cfg.get("image.selected") : cfg.get("image.normal");
    if (image.isEmpty()) {
      return;
    }
    _act.runOnUiThread(new Runnable() {
      public void run() {
        try {
          TreeNode cfg = _cfgs.get(imgf);
          String image = state ? cfg.get("image.selected") : cfg.get("image.normal");
          ImageView btn = _imgs.get(imgf);
          if (btn != null) {
            if (btn.getVisibility() == View.GONE) {
              btn.setVisibility(View.VISIBLE);
            }
            btn.setBackground(AssetsUtil.getDrawable(_root.getContext(), image));
          }
        } catch (Exception ex) {
        }
      }
    });
  }

  public void initFlag() {
    _tini = 1;
  }

  /**
   * If no custom config applies, the custom views' state is cleared, so addText takes its text
   * branch because _bgimg is null.
   */
  public void initLoadView() {
    _tini = 2;
    if (!initCustom()) {
      _bgimg = null;
      _bgcfg = null;
      _imgs.clear();
      _cfgs.clear();
      initDefault();
    }
  }

  /**
   * In custom mode, text is a state key, and unknown keys are ignored. The previous state is left
   * on its selected image, and the new state starts with _loop taken from its config and _flag
   * false.
   */
  public void addText(String text) {
    if (_bgimg != null) {
      if (_cfgs.get(text) != null) {
        TreeNode cfg = _cfgs.get(text);
        _lock.lock();
        if (!_state.isEmpty()) {
          updateImage(_state, true);
        }
        _state = text;
        _flag = false;
        _loop = cfg.getInt("loop");
        updateImage(_state, true);
        _lock.unlock();
      }
    } else {
      // createLoadingDialog leaves _tiptext null, so this branch has no view to update after it.
      if (_tiptext == null)
        return;
      _tips = Lang.get(text);
      Log.i("dbgtips", Lang.get(text));

      _act.runOnUiThread(new Runnable() {
        public void run() {
          try {
            _tiptext.setText(_tips);
          } catch (Exception ex) {
          }
        }
      });
    }
  }

  /**
   * Runs the loading animation on _img unless "widget.root.loading.indicator" is "0".
   */
  public void initView() {
    boolean indicator = !UtilsApp.gsAppCfg().get("widget.root.loading.indicator").equals("0");
    if (indicator) {//动画
      Animation animation;
      animation = AnimationUtils.loadAnimation(_act, R.anim.loading_animation);
      _img.startAnimation(animation);
    }
  }

  /**
   * 得到自定义的progressDialog
   */
  public Dialog createLoadingDialog() {
    boolean indicator;

    // The view is inflated without a parent so _root can become the dialog's content.
    _v = LayoutInflater.from(_act).inflate(R.layout.dialog_loading, null);// 得到加载view
    _root = (RelativeLayout) _v.findViewById(R.id.dialog_view);
    LinearLayout layout = (LinearLayout) _v.findViewById(R.id.dialog_loading_view);// 加载布局
    _tiptext = (TextView) _v.findViewById(R.id.tipTextView);

    String loadingImg;

    _img = (ImageView) _v.findViewById(R.id.img);
    _tiptext.setVisibility(View.GONE);

    indicator = !UtilsApp.gsAppCfg().get("widget.root.loading.indicator").equals("0");
    if (indicator) {//动画
      loadingImg = UtilsApp.gsAppCfg().get("widget.root.loading.icon");
      if (!loadingImg.isEmpty()) {
        _img.setImageDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, loadingImg));
      }
    }
    // With the indicator turned off, the whole spinner container is hidden, not only the image.
    if (!indicator) {
      LinearLayout loading = (LinearLayout) _v.findViewById(R.id.dialog_loading);
      loading.setVisibility(View.GONE);
    }
    UtilsApp.gsAppCfg().get("widget.root.loading.text");
    _tiptext = null;
    initTip();
    initView();

    _tini = 1;
    Dialog loadingDialog = new Dialog(_act, R.style.MyDialogStyle);
    // The dialog is not cancelable, so the back key and outside touches do not close it; only
    // hideWaiting does.
    loadingDialog.setCancelable(false);
    loadingDialog.setCanceledOnTouchOutside(false);
    loadingDialog.setContentView(_root, new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));// 设置布局
    Window window = loadingDialog.getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    // The window spans the full width, wraps its height and is centered.
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    window.setGravity(Gravity.CENTER);
    window.setAttributes(lp);
    window.setWindowAnimations(R.style.PopWindowAnimStyle);
    // The dialog is already shown before it is returned.
    loadingDialog.show();

    return loadingDialog;
  }

  public void initDefault() {

  }

  /**
   * Exits when two key events arrive between 150 ms and 2 s apart; any other event shows the exit
   * toast and is consumed. For example, a press at 0 ms shows the toast, and a second press at 800
   * ms logs out and finishes the activity. Android delivers both the down and the up event of a
   * press here, so pairs closer than 150 ms are not counted.
   */
  DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener() {
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      // 两次按键间隔在150ms到2s之间则退出
      long currentTimeMillis = System.currentTimeMillis();
      Log.i("dbgOnKeyListener", "" + currentTimeMillis);
      if (currentTimeMillis - currentTime < 2000 && currentTimeMillis - currentTime > 150) {
        UtilsField.setLogin(0);//退出
        _act.finish();//退出
        currentTime = currentTimeMillis;
        return false;
      }
      ToastUtil.makeText(_act, Lang.get("lang.tooltip.exit"), 0, -1);
      currentTime = currentTimeMillis;
      return true;
    }
  };
}

/*
 * Shows a short-lived tip dialog with a message and an icon on top of the current activity,
 * closing it after two seconds. All state is static, so only the latest dialog is tracked in dlg.
 * showTips moves creation onto the UI thread, and createLoadingDialog hides any previous dialog,
 * then posts the show and the delayed dismiss. hideTips hides the tracked dialog from any thread.
 */
package com.mivenex.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.core.R;

import java.util.Timer;

public class UtilsTips {
  Activity _act;
  private static long currentTime = 0;
  private static RelativeLayout _root;
  private static Timer _timer;
  private static Dialog dlg;
  private static View _v;

  private static TextView _tiptext;
  private static ImageView _img;
  /**
   * All three handlers run on the main looper. _hp handles showing and the delayed dismiss, and
   * _hp2 handles posted hides and also serves as showTips' lock object.
   */
  static Handler _hp = new Handler(Looper.getMainLooper());
  static Handler _hp3 = new Handler(Looper.getMainLooper());
  static Handler _hp2 = new Handler(Looper.getMainLooper());

  public UtilsTips(Activity act) {
    _act = act;
  }

  /**
   * On the main thread the hide happens at once; otherwise it is posted to run there.
   */
  public static void hideTips() {
    if (Utils.isInMainThread()) {
      hideTips2();
    } else {
      _hp2.post(new Runnable() {
        public void run() {
          hideTips2();
        }
      });
    }
  }

  /**
   * The dialog is hidden rather than dismissed; clearing dlg keeps createLoadingDialog from hiding
   * it again, and its pending 2 s dismiss still runs.
   */
  private static void hideTips2() {
    if (dlg != null) {
      try {
        dlg.hide();
        dlg = null;
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Returns silently when there is no top activity. The lock only orders the dispatch; the dialog
   * itself is built on the UI thread.
   */
  public static void showTips(final String msg, final String img) {
    if (ConfigActivity.topActivity() == null) {
      return;
    }
    synchronized (_hp2) {
      if (Utils.isInMainThread()) {
        {
          try {
            createLoadingDialog(msg, img);// 刷新ui
          } catch (RuntimeException ex) {
            ex.printStackTrace();
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      } else {
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
          public void run() {
            try {
              createLoadingDialog(msg, img);// 刷新ui
            } catch (RuntimeException ex) {
              ex.printStackTrace();
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        });
      }
    }
  }

  /**
   * When "application.system.tips" is "white", the text color and background layer are taken from
   * config. Showing is posted to _hp, so the dialog appears after the current main-thread work,
   * and the 2000 ms dismiss is counted from that show.
   */
  public static Dialog createLoadingDialog(final String msg, String img) {

    _v = LayoutInflater.from(MainActivity.topActivity()).inflate(R.layout.dialog_tips, null);// 得到加载view
    _root = (RelativeLayout) _v.findViewById(R.id.dialog_view);
    LinearLayout layout = (LinearLayout) _v.findViewById(R.id.dialog_loading_view);// 加载布局
    LinearLayout layout2 = (LinearLayout) _v.findViewById(R.id.dialog_loading);// 加载布局
    _img = (ImageView) _v.findViewById(R.id.img);
    _tiptext = (TextView) _v.findViewById(R.id.tipTextView);
    Drawable r = AssetsUtil.getDrawable(ConfigActivity._mainActivity, img);
    _img.setImageDrawable(r);
    _tiptext.setText(msg);
    if (UtilsApp.gsAppCfg().get("application.system.tips").equals("white")) {
      _tiptext.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.tips.text.color")));
      layout2.setAlpha(1f);
      layout2.setBackground(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.tips.layer")));
    }

    final Dialog loadingDialog = new Dialog(MainActivity.topActivity(), R.style.MyDialogStyle);
    loadingDialog.setCancelable(false);
    loadingDialog.setCanceledOnTouchOutside(false);
    loadingDialog.setContentView(_root, new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));// 设置布局
    Window window = loadingDialog.getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    window.setGravity(Gravity.CENTER);
    window.setAttributes(lp);
    window.setWindowAnimations(R.style.PopWindowAnimStyle);
    // The replaced dialog is only hidden here; its own delayed dismiss remains queued.
    if (dlg != null) {
      dlg.hide();
    }
    dlg = loadingDialog;
    // 显示后2秒自动关闭
    _hp.post(new Runnable() {
      public void run() {
        try {
          loadingDialog.show();
          _hp.postDelayed(new Runnable() {
            public void run() {
              try {
                loadingDialog.dismiss();
              } catch (Exception ex) {
              }
            }
          }, 2000);

        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
    return loadingDialog;
  }
}

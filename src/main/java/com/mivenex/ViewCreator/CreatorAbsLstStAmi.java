/*
 * Shows one image in the parent layout, with its visibility and picture chosen from bound data,
 * and plays a timed frame animation on trigger events. create adds the view hidden, and
 * updateField maps the data node's values through the "visibile" and "image" tables. onTrigger
 * fills the frame list and starts a Timer whose ticks post frame changes to the UI thread. While
 * _run is set, updateField only records the static picture in _simg; stopTimer then clears _simg
 * and replays the current device data, which restores it.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CreatorAbsLstStAmi
    extends IViewCreator {

  boolean visible;
  ImageView _image;
  Timer timer;
  String _hidden_field, _simg;
  boolean _run = false;
  /**
   * Absolute wall-clock deadline in milliseconds: the event's timeout added to the current time
   * when the animation begins.
   */
  long _timeout;
  int _delay;
  ArrayList<String> _imglst;
  int _ppos = 0, _pos;
  TreeNode _imgs;

  int mode = 0;

  Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      _pos++;
      if (_pos >= _imglst.size()) { _pos = 0;}

      if (_imglst.size() > 0) {
        _image.setBackground(AssetsUtil.getDrawable(_parent.getContext(), _imglst.get(_pos)));
      }
    }
  };

  @Override
  public int create(int idx, MyRelativeLayout rl, TreeNode node, Rect rc1, float scale) {
    super.create(idx, rl, node, rc1, scale);
    int rc = 0;

    _image = new ImageView(rl.getContext());

    _vidx = idx;
    _trans = rl.trans();

    _prect = new Rect(rc1);
    _node = node;

    _parent = rl;

    initSize();

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    params.leftMargin = (int) il;
    params.topMargin = (int) it;
    params.width = (int) iw;
    params.height = (int) ih;

    // Frame interval in milliseconds; values under 100 are raised to 100 below, so a delay of 40
    // runs at 100.
    _delay = node.getInt("delay");

    _simg = node.get("image.default");

    _image.setBackground(AssetsUtil.getDrawable(rl.getContext(), _simg));
    _image.setVisibility(View.GONE);

    _hidden_field = node.get("visibile.field");

    if (_hidden_field.isEmpty()) {
      _hidden_field = node.get("field");
    }

    if (_delay < 100){ _delay = 100;}
    _imglst = new ArrayList<String>();

    _image.setVisibility(View.GONE);
    _run = false;

    rl.addView(_image, params);

    return rc;    
  }

  @Override
  public boolean verify() {
    return false;
  }

  @Override
  public boolean updateField(TreeNode node) {
    TreeNode visibile = _node.node("visibile");

    String field = _node.get("field");

    if (node == null){
      return false;
    }

    // 当有图片模式
    boolean do_visibile = false, do_image = false;
    int ix = 0;
    do {
      // A non-empty dimage mode skips the visibility tables and goes straight to image selection.
      // Otherwise visibility is evaluated only when a field is configured, and with neither set
      // the method changes nothing.
      if (!_node.get("style.dimage.mode").isEmpty()){
        do_visibile = false;
        do_image = true;
        break;
      }

      if (field.isEmpty() == false){
        do_visibile = true;

        break;
      }
    } while (false);

    if (do_visibile) {
      String v = "";
      // With "sys_sync", the values of field, field1, field2 and so on are joined in order until
      // the next numbered field has an empty value, so values "A" and "B" give "AB". The image key
      // below is built the same way.
      if (visibile.get("field").equals("sys_sync")) {
        field = _node.get("field");

        do {
          v += node.get(field);

          ix++;
          field = _node.get("field" + ix);
        } while (!node.get(field).isEmpty());
      }
      else {
        v = node.get(field);
      }

      // Any positive integer becomes "1"; zero, negative or non-numeric text becomes "0", so "5"
      // gives "1" and "on" gives "0".
      if (visibile.get("compare").equals("bool")) {
        try {
          int b = Integer.parseInt(v);

          v = b > 0 ? "1" : "0";
        }
        catch (Exception e) {
          v = "0";
        }
      }

      if (v.isEmpty() == true) {
        v = visibile.get("empty").isEmpty() ? "default" : "empty";
      }

      String s = visibile.get(v);
      if (s.isEmpty() == true) {
        s = visibile.get("default");
      }

      // Only "1" or "true", in any case, shows the image. Hiding is skipped while an animation
      // runs, so frames stay visible until it ends.
      if (s.equals("1") || s.equalsIgnoreCase("true")) {
        if (_image.getVisibility() != View.VISIBLE) {
          _image.setVisibility(View.VISIBLE);
        }

        visible=true;

        do_image = true;
      }
      else {
        if (_run == false && _image.getVisibility() != View.GONE) {
          _image.setVisibility(View.GONE);
        }

        visible=false;

        do_image = false;
      }
    }

    if (do_image == false) {
      return true;
    }

    TreeNode imgs = _node.node("image");
    String bind = "";

    // ix restarts from 0 for the bind loop
    ix = 0;
    field = _node.get("field");
    do {
      bind += node.get(field);

      ix++;
      field = _node.get("field" + ix);
    } while (!node.get(field).isEmpty());

    if (bind.isEmpty()) {
      bind = "default";
    }

    String img = imgs.get(bind);

    if (img.isEmpty()) {
      img = imgs.get("default");
    }

    // A key that maps to the picture already shown causes no reload, and an empty picture clears
    // the background. During an animation only _simg is updated, for use when the timer stops.
    if (_run == false) {
      if (img.isEmpty()==false) {
        if (img.equals(_simg) == true){
          return true;
        }

        _simg = img;

        _image.setBackground(AssetsUtil.getDrawable(_image.getContext(), img));
      }
      else {
        _image.setBackgroundResource(0);
      }
    }
    else {
      _simg = img;
    }

    return true;
  }

  @Override
  public void onTrigger(TreeNode event) {
    String type = event.get("event");
    String action = event.get("action");
    TreeNode animates = _node.node("animate");

    // Only event types listed under "animate" are handled: "begin" (re)starts the animation and
    // any other action stops it.
    if (animates.has(type) == true){
      if (action.equals("begin")){
        _timeout = System.currentTimeMillis() + event.getInt("timeout");

        TreeNode imgs = animates.node(type + ".image");
        _imglst.clear();
        int idx = 0;

        String tmp;

        String fmt = "%d";

        // Frames come from keys "0", "1", "2" and onward until the first missing key, so keys 0, 1
        // and 3 give two frames.
        while (true) {
          tmp = String.format(fmt,idx++);

          if (imgs.has(tmp) == false){
            break;
          }
          _imglst.add(imgs.get(tmp));
        }

        _ppos = 0;
        _run = true;
        startTimer();
      }
      else {
        _run = false;

        Log.e("imglst", "end");
        stopTimer();
      }
    }
  }

  @Override
  public void onResize() {
    initSize();

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    params.leftMargin = (int) il;
    params.topMargin = (int) it;
    params.width = (int) iw;
    params.height = (int) ih;

    _image.setLayoutParams(params);
  }

  @Override
  public String getLabel() {
    return null;
  }

  @Override
  public boolean setField(TreeNode node) {
    return true;
  }

  @Override
  public void viewDidAppear() {
    // The timer pauses while off screen, but _timeout is not moved, so a deadline that passed
    // meanwhile ends the animation on the first tick.
    if (_run) {
      startTimer();
      Log.e("imglst", "viewDidAppear");
    }
  }

  @Override
  public void viewDidDisappear() {
    if (_run) {
      stopTimer();

      Log.e("imglst", "viewDidDisappear");
    }
  }

  public synchronized void startTimer() {
    if (timer == null && _delay > 0) {
      timer = new Timer();

      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          // The index advances before a frame is shown, so three frames play 1, 2, 0, 1 and so on.
          _ppos++;

          if (_ppos >= _imglst.size()) {
            _ppos = 0;
          }

          Log.e("imglst", "" + _imglst.size());

          if (_imglst.isEmpty()) {
            return;
          }

          // TimerTask runs on the Timer's own thread, so view changes are posted to the top
          // activity's UI thread.
          ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Log.e("imglst", "" + _run);

              long tm = System.currentTimeMillis();

              if (tm > _timeout) {
                _run = false;
              }

              if (_run) {
                _image.setBackground(AssetsUtil.getDrawable(_parent.getContext(), _imglst.get(_ppos)));

                Log.e("imglst", _imglst.get(_ppos));
              }
              else {
                // After the deadline the view shows _simg if the last visibility decision was
                // visible, and is hidden otherwise.
                if (visible){
                  _image.setBackground(AssetsUtil.getDrawable(_parent.getContext(), _simg));
                  _image.setVisibility(View.VISIBLE);
                }
                else {
                  _image.setVisibility(View.GONE);
                }
              }

              if (tm > _timeout) {
                stopTimer();

                Log.e("imglst", "_timeout");
              }
            }
          });
        }
      }, _delay, _delay);
    }
  }
  public synchronized void stopTimer() {
    if (timer != null) {
      timer.cancel();
      timer = null;

      // Clearing _simg defeats updateField's same-picture check, so replaying the device data
      // redraws the static image.
      _simg = "";

      TreeNode device = UtilsField.curdev();

      if (device != null) {
        this.updateField(device);
      }
    }

    Log.e("imglst", "stop");
  }
}

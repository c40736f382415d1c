/*
 * Runs a screen that records Bluetooth signal samples into six lists and turns two of them, _carin
 * and _carnear, into four distance thresholds. viewDidLoad builds a title bar and a config-driven
 * layout through findView and checkView. A main-looper timer then refreshes a label every second
 * with the sizes of those two lists. The check button toggles a capture: the first click attaches
 * the list chosen by the form's mode field to the UtilsApp.gsIbeacon() object, and the second
 * detaches it and flags every list holding more than 20 samples. The commit button reduces _carin
 * and _carnear to thresholds, stores them and sends a device action.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Locale;

public class BleNetController extends ConfigController {

    protected Context           _context;
    protected MyApplication _app;
    protected View                _baseView;
    protected boolean           _setbg = false;
    protected int                   _showView = 0;
    protected RelativeLayout    _root;
    protected MyRelativeLayout  _layout;
    /**
     * Empty while no capture runs; otherwise holds the mode read when the check button started a
     * capture. Both the check and stop handlers branch on it.
     */
    private String              _mode = "";
    private int                 _finish = 0;
    /**
     * Sample lists that fill only while attached through setCapture. Their sizes drive the label
     * and the more-than-20 flags, and _carin and _carnear also feed onClickCommit.
     */
    private ArrayList<Double>   _carin = new ArrayList<>();
    private ArrayList<Double>   _cardor = new ArrayList<>();
    private ArrayList<Double>   _carnear = new ArrayList<>();
    private ArrayList<Double>   _carleaf1 = new ArrayList<>();
    private ArrayList<Double>   _carleaf2 = new ArrayList<>();
    private ArrayList<Double>   _carleaf3 = new ArrayList<>();
    protected Button            _btnstop;
    protected Button            _btnchk;
    protected Button            _btncmt;
    protected TextView          _label;

    public BleNetController(Context context) {
        super(context);
        _context = context;
    }

    public String getName() { return this.getClass().getSimpleName(); }

    /**
     * Clears any earlier children, then adds the title bar before the content layout, and sizes
     * this controller to the full app width and height.
     */
    protected void findView() {
        removeAllViews();
        _root = this;

        _titleView = new TitleBarView(getContext());
        _layout = new MyRelativeLayout(getContext());

        this.addView(_titleView);
        this.addView(_layout);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = ConfigActivity._width;
        params.height = ConfigActivity.appheight();
        this.setLayoutParams(params);
        this.setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * The title bar's left button pops this controller off the controller stack.
     */
    protected void initTitleView() {
        _titleView.setBtnLeftOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerHelper.popControler(true);
            }
        });
    }

    /**
     * Posts to the main looper, so _hpr already runs on the UI thread before it calls
     * runOnUiThread.
     */
    Handler _hp2 = new Handler(Looper.getMainLooper());
    // Refreshes the sample counters once a second and reschedules itself
    Runnable _hpr = new Runnable() {
        public void run() {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_label != null) {
                        _label.setText(String.format("车内样本[%d],周边样本[%d]", _carin.size(), _carnear.size()));
                    }
                    // Rescheduling from inside the run keeps the refresh going until a caller
                    // removes _hpr from _hp2.
                    postCheck();
                }
            });
        }
    };

    public long queryTime = 0L;

    /**
     * Each call queues one more run. viewDidAppear removes pending runs first, so checkView's call
     * followed by viewDidAppear still leaves a single chain.
     */
    public void postCheck() { _hp2.postDelayed(_hpr, 1000); }

    protected void checkView() {
        Rect rect = new Rect();
        int titleHeight = (int) getResources().getDimension(R.dimen.fragment_title_head);
        RelativeLayout.LayoutParams params;

        if (_context == null) {
            Log.i("devTrackFragment gmap", "null");
            return ;
        }
        if (_vcfg == null) {
            return ;
        }
        // The layout is built only while _vid is -1. release resets it, so a second call does
        // nothing until the view is released.
        if (_vid != -1) {
            return ;
        }
        // A configured title height replaces the dimension resource only when it converts to more
        // than 20 pixels.
        if (_vcfg.has("titlebar.height")) {
            int h = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
            if (h > 20) {
                titleHeight = h;
            }
        }
        params = new RelativeLayout.LayoutParams(-1, -1);
        // In full-screen mode the title bar also covers the status-bar height _sttop, but the
        // content below still starts at titleHeight.
        if (ScreenUtil.showFullScreen()) {
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = ConfigActivity._width;
            params.height = ConfigActivity._sttop+titleHeight;
        } else {
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = ConfigActivity._width;
            params.height = titleHeight;
        }
        _titleView.setLayoutParams(params);
        rect.left = 0;
        rect.top = 0;
        rect.right = ConfigActivity._width;
        rect.bottom = titleHeight;
        _titleView.initView(rect);

        // The view's own background takes precedence. The app-wide widget.root.form background is
        // used only when the view config has no background node, and an empty image name leaves
        // the current background unchanged.
        if (_vcfg.has("background")) {
            String img = _vcfg.get("background.image");
            if (!img.isEmpty()) {
                _root.setBackgroundResource(0);
                _root.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, img));
            }
        } else if (UtilsApp.gsAppCfg().has("widget.root.form")) {
            String img = UtilsApp.gsAppCfg().node("widget.root.form").get("background.image");
            if (!img.isEmpty()) {
                _root.setBackgroundResource(0);
                _root.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, img));
            }
        }

        _vid = ViewHelper.getViewId();
        params = new RelativeLayout.LayoutParams(-1, -1);
        params.leftMargin = 0;
        params.topMargin = titleHeight;
        params.width = ConfigActivity._width;
        // The content area fills the rest of the app height, for example 1920 - 150 = 1770 pixels,
        // and _vw/_vh pass the config's design size to MyRelativeLayout for scaling.
        params.height = ConfigActivity.appheight()-titleHeight;
        rect.set(0, 0, ConfigActivity._width, params.height);
        _layout._iw = ConfigActivity._width;
        _layout._ih = params.height;
        _layout._vw = _vcfg.getInt("width");
        _layout._vh = _vcfg.getInt("height");
        _layout.setClickable(true);
        rect.set(0, 0, params.width, params.height);
        _vid = ViewHelper.create(_vcfg, _layout, rect);
        _titleView.setConfig(this, _vcfg);

        ViewHelper.setTrans(_vid, _trans);
        _layout.setLayoutParams(params);

        // Each named widget is optional. A missing label, check, stop or commit creator just
        // leaves that field null and unwired.
        IViewCreator creator = ViewHelper.getCreator(_vid, "label");
        if (creator != null) {
            _label = (TextView) creator.getView();
        }

        creator = ViewHelper.getCreator(_vid, "check");
        if (creator != null) {
            _btnchk = (Button) creator.getView();
            if (_btnchk != null) {
                _btnchk.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the current form values into tn, so mode is whatever the form's
                        // mode field holds at click time.
                        TreeNode tn = new TreeNode();
                        ViewHelper.setField(_vid, tn);
                        String mode = tn.get("mode");
                        // If the field itself is empty, _mode stays empty, so the button text
                        // changes to the end label while no capture is active and the next click
                        // starts again. A mode matching none of the six codes still starts the
                        // toggle, but it attaches no list.
                        if (_mode.isEmpty()) {
                            _mode = mode;
                            if (_mode.equals("11")) {
                                UtilsApp.gsIbeacon().setCapture(_carin);
                            } else if (_mode.equals("12")) {
                                UtilsApp.gsIbeacon().setCapture(_cardor);
                            } else if (_mode.equals("13")) {
                                UtilsApp.gsIbeacon().setCapture(_carnear);
                            } else if (_mode.equals("21")) {
                                UtilsApp.gsIbeacon().setCapture(_carleaf1);
                            } else if (_mode.equals("22")) {
                                UtilsApp.gsIbeacon().setCapture(_carleaf2);
                            } else if (_mode.equals("23")) {
                                UtilsApp.gsIbeacon().setCapture(_carleaf3);
                            }
                            _btnchk.setText(Lang.get("lang.common.keys.end"));
                        } else {
                            // Detaching the list before reading the sizes stops further samples
                            // from arriving during the check.
                            UtilsApp.gsIbeacon().setCapture(null);
                            tn = new TreeNode();
                            ViewHelper.setField(_vid, tn);
                            // A flag is set only above 20 samples, so a list with exactly 20 stays
                            // unflagged. Flags are only ever set to 1 here and never cleared.
                            if (_carin.size() > 20) tn.set("dis0", "1");
                            if (_cardor.size() > 20) tn.set("dis1", "1");
                            if (_carnear.size() > 20) tn.set("dis2", "1");
                            if (_carleaf1.size() > 20) tn.set("go1", "1");
                            if (_carleaf2.size() > 20) tn.set("go2", "1");
                            if (_carleaf3.size() > 20) tn.set("go3", "1");
                            ViewHelper.updateField(_vid, tn);
                            _mode = "";
                            _btnchk.setText(Lang.get("lang.common.keys.learn"));
                        }
                    }
                });
            }
        }

        creator = ViewHelper.getCreator(_vid, "stop");
        if (creator != null) {
            _btnstop = (Button) creator.getView();
            if (_btnstop != null) {
                _btnstop.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the list for the selected mode, but only while no mode is active.
                        // _mode is empty again afterwards, so the next check click starts a capture.
                        TreeNode tn = new TreeNode();
                        ViewHelper.setField(_vid, tn);
                        String mode = tn.get("mode");
                        if (_mode.isEmpty()) {
                            _mode = mode;
                            if (_mode.equals("11")) {
                                _carin.clear();
                            } else if (_mode.equals("12")) {
                                _cardor.clear();
                            } else if (_mode.equals("13")) {
                                _carnear.clear();
                            } else if (_mode.equals("21")) {
                                _carleaf1.clear();
                            } else if (_mode.equals("22")) {
                                _carleaf2.clear();
                            } else if (_mode.equals("23")) {
                                _carleaf3.clear();
                            }
                            _mode = "";
                        }
                    }
                });
            }
        }

        creator = ViewHelper.getCreator(_vid, "commit");
        if (creator != null) {
            _btncmt = (Button) creator.getView();
            if (_btncmt != null) {
                _btncmt.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickCommit();
                    }
                });
            }
        }

        postCheck();
    }

    /**
     * Shared accumulators for getDetl. onClickCommit seeds them before each call and reads them
     * after.
     */
    double max, min;
    // Widens min/max with the samples lying within (diff * average) of the average
    private void getDetl(ArrayList<Double> lst, double diff) {
        // Averages the list, then keeps only samples closer to the average than diff times the
        // average. For [10, 12, 30] with 0.5, the average is 17.33 and the cutoff is 8.67, so 30
        // (distance 12.67) is dropped and min/max become 10/12. An empty list gives a NaN average,
        // so nothing passes and the seeds stay.
        double avg = 0.0f, ds;
        for (double rssi: lst) {
            avg += rssi;
        }
        avg = avg / lst.size();
        diff = avg * diff;
        for (double rssi: lst) {
            ds = Math.abs(avg-rssi);
            if (ds < diff) {
                if (rssi > max)
                    max = rssi;
                if (rssi < min)
                    min = rssi;
            }
        }
    }

    private void onClickCommit() {
        TreeNode devt = UtilsField.curdev();
        // Seeds of 100 and 0 mean that if no sample passes the filter, min stays 100 and max stays
        // 0.
        min = 100;  max = 0.0f;
        getDetl(_carin, 0.5);
        double dcar_max = max;
        double dcar_min = min;
        min = 100;  max = 0.0f;
        getDetl(_carnear, 0.45);
        double dnear_max = max;
        double dnear_min = min;

        double d;
        // Equal bounds, for example when every kept sample is 12, become the range 6 to 12.
        if (dcar_min == dcar_max) {
            dcar_min = dcar_max/2.0f;
        }
        // These swaps order the two ranges so that the _carin range lies at or below the _carnear
        // range.
        if (dnear_max < dcar_max) {
            d = dcar_max;
            dcar_max = dnear_max;
            dnear_max = d;
        }
        if (dcar_min > dnear_min) {
            d = dnear_min;
            dnear_min = dcar_min;
            dcar_min = d;
        }
        // Overlapping ranges meet at their midpoint. For a car range of 10–12 and a near range of
        // 11–20, both bounds become 11.5, which gives 10.00,11.50,11.50,20.00.
        if (dcar_max > dnear_min) {
            d = (dcar_max + dnear_min)/2.0f;
            dcar_max = d;
            dnear_min = d;
        }
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        String dis = String.format(Locale.US, "%2.2f,%2.2f,%2.2f,%2.2f", dcar_min, dcar_max, dnear_min, dnear_max);
        // The string goes into the swap store under pke.bt_dev before the device action is sent.
        // It is saved on the current device only when UtilsField.curdev() returned one.
        UtilsApp.gsSwap().set("pke.bt_dev", dis);
        CmdHelper.ctrlAction("actions.device.103017", -1, _trans);
        _finish = 1;
        if (devt != null) {
            devt.set("bt_dev", dis);
            UtilsField.save();
            BluetoothControl.updateDisList();
        }
    }

    /**
     * Cancels the refresh timer even when no layout was built, then frees the created views and
     * sets _vid back to -1 so checkView can build again.
     */
    protected void release() {
        _hp2.removeCallbacks(_hpr);
        if (_vid == -1) {
            return ;
        }
        _layout.removeAllViews();
        ViewHelper.release(_vid);
        _vid = -1;
    }

    public void viewDidLoad() {
        findView();
        checkView();
        initTitleView();
    }

    public void viewDidAppear() {
        super.viewDidAppear();
        // Removing first keeps repeated appear events from starting parallel refresh chains.
        _hp2.removeCallbacks(_hpr);
        postCheck();
    }

    public void viewDidDisappear() {
        super.viewDidDisappear();
        _hp2.removeCallbacks(_hpr);
        ViewHelper.viewDidAppear(_vid);
    }

    public void refreshData(int flag, TreeNode tree) {

    }
}

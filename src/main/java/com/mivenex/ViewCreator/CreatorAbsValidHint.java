/*
 * Builds a form row with a numeric EditText, a button placed over its right end and an optional
 * icon at its left, all styled from the item's config or a linked style node. A button click sets
 * a busy flag and a start time, then asks CmdHelper to run the item's action with hSend as the
 * delegate. When the delegate reports index 0, onStart begins a once-per-second countdown on the
 * main-thread handler that shows the seconds left and restores the label after 60 seconds. Any
 * other outcome clears the flag so the button works again, and setField copies the typed text into
 * the data node under the configured field name.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsValidHint extends IViewCreator {
    EditText _text;
    Button _button;
    ImageView _img;
    /**
     * Style node chosen in create, either the linked style or the item's own node; the touch
     * listener reads its button layer on every touch.
     */
    TreeNode _ptree;

    /**
     * _flag is 1 while a request or countdown runs and 0 otherwise; _timer holds the millisecond
     * time the request or countdown started.
     */
    long _flag = 0;
    long _timer = 0;


    @Override
    public boolean setField(TreeNode data) {
        // Fails when create has not run yet or no target node is given; otherwise the raw text,
        // even when empty, is stored under the key named by the config's field entry.
        if (_text == null || data == null)
            return false;

        data.set(_node.get("field"), _text.getText().toString());
        return true;
    }

    @Override
    public boolean updateField(TreeNode data) {
        return true;
    }

    @Override
    public String getLabel() {
        return _node.get("field");
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void changeLang(TreeNode cfg) {
        // Re-reads the hint and button label for the current language; during a countdown the
        // label is replaced only until the next tick writes the seconds again.
        if (!_node.get("hint").isEmpty())
            _text.setHint(Lang.get(_node.get("hint")));
        _button.setText(Lang.get(_node, "valid"));
    }

    int _input;
    int _vid;

    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A click within 60 seconds of a sent request or started countdown is ignored, so only
            // one request can run per minute.
            long _l = System.currentTimeMillis() - _timer;
            if (_flag > 0 && _l < 60 * 1000) {
                return;
            }

            // The flag and start time are set before the request is sent, so clicks while the
            // request runs are dropped too; hSend clears them again if it fails.
            _flag = 1;
            _timer = System.currentTimeMillis();
            /**
             * 发送验证码.
             */
            CmdHelper.viewAction(_vidx, _node, hSend, _trans);
        }
    };

    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Runnable runnable = new Runnable() {
        public void run() {
            // Counts down from the start time set by onStart: 12,500 ms elapsed gives 60 - 12 = 48
            // on the button, since integer division rounds the elapsed seconds down.
            long _l = System.currentTimeMillis() - _timer;
            if (_flag > 0 && _l < 60 * 1000) {
                _button.setText("" + (int)(60 - _l / 1000));
                // Reposting itself keeps the countdown ticking about once a second on the main
                // looper, so the button is always updated on the UI thread.
                handler.postDelayed(this, 1000);
            } else {
                // Reached once 60 seconds pass or a failure has cleared the flag; not reposting
                // here ends the tick chain and the translated label comes back.
                _flag = 0;
                _button.setText(Lang.get(_node, "valid"));
            }
        }
    };

    IAction.Delegate hSend = new IAction.Delegate() {
        @Override
        public void beginExecute(int index, TreeNode msg) {
        }
        @Override
        public void finishExecute(int index, TreeNode action) {
            // Only index 0 counts as success and starts the countdown; every other index resets
            // the busy state so the user can request again at once.
            if (index == 0)
                onStart();
            else {
                _flag = 0;
                _timer = 0;
            }
        }
        @Override
        public void endExecute(int index, TreeNode action) {
        }
        @Override
        public void exceptinExecute(int index, TreeNode action)
        {
            // An exception also resets the busy state, so the button becomes clickable without
            // waiting for the minute to pass.
            _flag = 0;
            _timer = 0;
        }
    };

    void onStart() {
        // Restarting the timer here measures the 60 seconds from the reply rather than from the
        // click.
        _timer = System.currentTimeMillis();
        _flag = 1;
        _button.setText("60");
        handler.postDelayed(runnable, 1000);
    }

    @Override
    public int create(int idx, final MyRelativeLayout parent, final TreeNode config, final Rect prc, float sh) {
        // _sz is the configured left text padding in pixels; it is used here only to indent the
        // icon by 15 percent of it.
        float _sz = (float) DensityUtil.dip2px(parent.getContext(), config.getInt("style.text.ems"));


        _vidx = idx;
        _trans = parent.trans();
        _prect = new Rect(prc);
        _node = config;
        _parent = parent;
        initSize();

        RelativeLayout.LayoutParams _param0 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _param0.leftMargin = (int) il;
        _param0.topMargin = (int) it;
        _param0.width = (int) iw;
        _param0.height = (int) ih;

        RelativeLayout.LayoutParams _param1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _param1.width = _param0.height * 2;
        // Right-aligns the button inside the text field's box using a width of twice the row
        // height: with il 20, iw 600 and ih 50 the button is 100 wide at left margin 520.
        _param1.leftMargin = _param0.leftMargin + _param0.width - _param1.width;
        // Insets the button by 5 percent of the row height at top and bottom: ih 50 and it 0 give
        // top 2 and height 45.
        _param1.topMargin = (int) (it + ih * 0.05);
        _param1.height = (int) (ih * 0.9);
        _param1.width = (int) (ih * 2);

        _text = new EditText(parent.getContext());
        if (!_node.get("hint").isEmpty())
            _text.setHint(Lang.get(_node.get("hint")));
        _text.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
        _text.setInputType(InputType.TYPE_CLASS_NUMBER);

        _button = new Button(parent.getContext());
        _button.setText(Lang.get(config, "valid"));
        _button.setGravity(Gravity.CENTER);
        _button.setBackgroundResource(R.drawable.transparent);
        _button.setTextColor(DensityUtil.getRgb("8fc3e4"));

        // A non-empty stylelink points the styling at a shared node in the app config; without it
        // the item's own node supplies the style keys.
        TreeNode _pc = !_node.get("stylelink").isEmpty() ? UtilsApp.gsAppCfg().node(_node.get("stylelink")) : _node;
        _ptree =  _pc;

        String _imgurl = _pc.get("icon");

        RelativeLayout.LayoutParams _param2 = null;

        if (!_imgurl.isEmpty()) {
            _param2 =  new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The icon is a square of 70 percent of the row height, placed 10 percent of the row
            // height below the text's top and indented from its left edge by 15 percent of _sz.
            _param2.topMargin = (int) (_param0.topMargin + ih * 0.1f);
            _param2.width = (int) (ih * 0.7);
            _param2.height = (int) (ih * 0.7f);
            _param2.leftMargin = (int) (_param0.leftMargin + _sz * 0.15);

            _img = new ImageView(parent.getContext());
            _img.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, _imgurl));
        }

        if (_pc.has("style.text")) {
            String _v;

            _v = _pc.get("style.text.length");
            if (!_v.isEmpty())
                _text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(_v))});

            _v = _pc.get("style.text.color");
            if (!_v.isEmpty())
                _text.setTextColor(DensityUtil.getRgb(_v));

            _v = _pc.get("style.text.background");
            // Background lookup order: the word transparent, then an @-prefixed resource name
            // resolved by ResUtil (ignored when the id is not positive), then an asset drawable
            // path.
            if (_v.equalsIgnoreCase("transparent"))
                _text.setBackgroundResource(R.drawable.transparent);
            else if (!_v.isEmpty()) {
                if (_v.charAt(0) == '@') {
                    int _id = ResUtil.getDraw(_v);
                    if (_id > 0)
                        _text.setBackgroundResource(_id);
                } else
                    _text.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, _v));
            }

            _v = _pc.get("style.text.font");
            if (!_v.isEmpty())
            {
                Typeface _font = FontUtil.getFont(parent.getContext(), _v);
                if (_font!=null)
                    _text.setTypeface(_font);
            }

            if (!_pc.get("style.text.ems").isEmpty())
                _text.setPadding(DensityUtil.dip2px(parent.getContext(), _pc.getInt("style.text.ems")),
                        0, 0, 0);
        }

        if (_pc.has("style.button")) {
            float _ts = _pc.getFloat("style.text.scale");
            // Scales the button text as a fraction of the row height converted to dip; values at
            // or below 0.01 leave the default size.
            if (_ts > 0.01)
                _button.setTextSize(DensityUtil.px2dip(parent.getContext(), ih) * _ts);
            String _v = _pc.get("style.button.color");
            if (!_v.isEmpty())
                _button.setTextColor(DensityUtil.getRgb(_v));

            _v = _pc.get("style.button.background");
            // Same lookup order as the text background, except that a configured layer takes
            // precedence over a plain background value and yields only to transparent.
            if (_v.equalsIgnoreCase("transparent"))
                _button.setBackgroundResource(R.drawable.transparent);
            else if (_pc.has("style.button.layer")) {

                _button.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Swaps between the pressed and normal layer drawables on each touch
                        // event; returning false lets the button still handle the event, so the
                        // click listener fires.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN ||
                                motionEvent.getAction() == MotionEvent.ACTION_HOVER_ENTER ||
                                motionEvent.getAction() == 11)
                            _button.setBackground(DensityUtil.getLayerPress(_ptree.node("style.button.layer")));
                        else
                            _button.setBackground(DensityUtil.getLayerStatus(_ptree.node("style.button.layer")));
                        return  false;
                    }
                });

                _button.setBackground(DensityUtil.getLayerStatus(_pc.node("style.button.layer")));
            }
            else if (!_v.isEmpty()) {
                if (_v.charAt(0) == '@') {
                    int _id = ResUtil.getDraw(_v);
                    if (_id > 0)
                        _button.setBackgroundResource(_id);
                } else
                    _button.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, _v));
            }
        }

        // Added in this order so the button sits above the text field's right end and the icon
        // above its left end.
        parent.addView(_text, _param0);
        parent.addView(_button, _param1);
        if (_img != null && _param2 != null)
            parent.addView(_img, _param2);

        _button.setOnClickListener(btnClick);

        // The optional separator is a 1-pixel line across the full parent rectangle width on the
        // row's last pixel row: prc.top 100 and ih 50 put it at y 149.
        if (config.get("separator.enable").compareTo("1") == 0) {
            View vw = new View(parent.getContext());
            vw.setBackgroundColor(parent.getResources().getColor(R.color.devide_line));

            RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            par.leftMargin = prc.left;

            par.topMargin = (int) (prc.top + ih - 1);
            par.width = prc.width();
            par.height = 1;

            parent.addView(vw, par);
        }
        // Returns the height this row takes; the separator lies inside it and adds nothing.
        return (int) ih;
    }
}

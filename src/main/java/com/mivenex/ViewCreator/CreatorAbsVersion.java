/*
 * Shows the app version, prefixed with V, as one line of text in the item's rectangle, hidden
 * unless visibile.default is 1. create lays out the text and styles it from style.label when that
 * node is present, and onResize recomputes the same layout after a size change.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsVersion extends IViewCreator {
    TextView _view;

    public boolean setField(TreeNode data) {
        return true;
    }
    public boolean updateField(TreeNode data) {
        return true;
    }

    public String getLabel() { return null; }

    public boolean verify() { return false; }

    public void onResize()
    {
        // Rebuilds the layout params from freshly computed sizes; it needs create to have made
        // _view first, otherwise it throws NullPointerException.
        initSize();
        RelativeLayout.LayoutParams _param0 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _param0.leftMargin = (int) il;
        _param0.topMargin = (int) it;
        _param0.width = (int) iw;
        _param0.height = (int) ih;

        _view.setLayoutParams(_param0);
    }

    @Override
    public int create(int idx, final MyRelativeLayout parent, final TreeNode config, final Rect prc, float sh) {
        super.create(idx, parent, config, prc, sh);

        _view = new TextView(parent.getContext());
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

        // Any value other than exactly 1, including a missing key, hides the view, and GONE also
        // removes it from layout.
        if (!config.get("visibile.default").equals("1")) {
            _view.setVisibility(View.GONE);
        }

        _view.setText("V" + Distribute.getAppVersion());
        // The default text size is 40 percent of the parent rectangle height in dip, so a
        // 100-dip-high rectangle gives 40.
        _view.setTextSize((float)(0.4 * DensityUtil.px2dip(parent.getContext(), prc.height())));
        _view.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
        if (_node.has("style.label")) {
            String _v;
            // A scale above 0.01 replaces that default with a fraction of the row height ih
            // instead of the rectangle height.
            float _ts = _node.getFloat("style.label.scale");
            if (_ts > 0.01)
                _view.setTextSize(DensityUtil.px2dip(parent.getContext(), ih) * _ts);
            _v = _node.get("style.label.color");
            if (!_v.isEmpty())
                _view.setTextColor(DensityUtil.getRgb(_v));
            _v = _node.get("style.label.background");
            if (_v.equalsIgnoreCase("transparent"))
                _view.setBackgroundResource(R.drawable.transparent);
            else if (!_v.isEmpty())
                _view.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, _v));
        }
        else
            _view.setTextColor(DensityUtil.getRgb("ffa500"));

        parent.addView(_view, _param0);
        return 0;
    }
}

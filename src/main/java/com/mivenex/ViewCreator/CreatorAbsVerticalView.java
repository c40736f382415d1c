/*
 * Stacks the config's items vertically, each in its own full-width MyRelativeLayout, and builds a
 * child view creator inside each one. create computes the sizes, and initChildItems makes the
 * layouts and converts each item's height limits to pixels. calcHeight then shares the available
 * height ih among the layouts by min, max and weight, and createChild builds each item's creator
 * inside its layout's box. onResize reruns only the size calculation and the height distribution.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CreatorAbsVerticalView extends IViewCreator {
    protected HorizontalScrollView _hscroll;
    protected ScrollView _scroll;

    int _idx;
    ArrayList<MyRelativeLayout> _layouts = new ArrayList<MyRelativeLayout>();

    Rect _rect;

    TreeNode updswap = new TreeNode();

    @Override
    public void changeLang(TreeNode config) {
    }

    @Override
    public boolean setField(TreeNode data) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode data) {
        return true;
    }

    @Override
    public String getLabel() { return ""; }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public void onResize() {
        final MyRelativeLayout parent = _parent;
        // Limits converted in initChildItems are reused; only ih and the resulting heights change.
        initSize();
        calcHeight();
    }

    public void initChildItems() {
        TreeNode _items = _node.node("items");

        MyRelativeLayout _rl;
        for (String k : _items.enumerator(-14))
        {
            TreeNode _tn = _items.node(k);

            _rl = new MyRelativeLayout(_parent.getContext());
            _layouts.add(_rl);

            _rl._weight = _tn.getFloat("weight");
            _rl._min = _tn.getFloat("minh");
            _rl._max = _tn.getFloat("maxh");
            _rl._vw = _tn.getFloat("width");

            if (_tn.has("pheight"))
                _rl._vh = _tn.getFloat("pheight") * _parent._sx;
            else
                _rl._vh = _tn.getFloat("height") * _parent._sy;

            // A non-empty fixed value overrides minh and maxh, pinning the height to one number.
            if (!_tn.get("fixed").isEmpty()) {
                _rl._min = _tn.getFloat("fixed");
                _rl._max = _tn.getFloat("fixed");
            }

            // Values above 10 are absolute and scaled by the parent's _sx, values between 0.001
            // and 10 are fractions of iw, and anything else means no limit; minh 40 with _sx 2
            // gives 80, and minh 0.25 with iw 400 gives 100.
            if (_rl._min > 10f)
                _rl._min = (int)(_parent._sx * _rl._min);
            else  if (_rl._min > 0.001)
                _rl._min = (int)(iw * _rl._min);
            else 
                _rl._min = 0f;

            if (_rl._max > 10f)
                _rl._max = (int)(_parent._sx  * _rl._max);
            else if (_rl._max > 0.001)
                _rl._max = (int)(iw * _rl._max);
            else 
                _rl._max = 0;

            // Every child spans the full width iw.
            _rl._iw = (int)iw;

            _parent.addView(_rl);
        }

        calcHeight();
    }

    public void calcHeight() {
        int i;
        MyRelativeLayout _rl;
        float _tw = 0f;
        float _py = 0f;
        float _sv = 0f;
        float _dx = 0;

        float _wh = ih;
        // Every pass starts each child at its minimum; _tw sums the maxima and _sv the minima, and
        // the two sums pick one of three cases.
        for (i = 0; i < _layouts.size(); i += 1) {
            _rl = _layouts.get(i);
            _rl._ih = (int) _rl._min;
            _tw += _rl._max;
            _sv += _rl._ih;
        }

        RelativeLayout.LayoutParams _param = null;

        // All maxima fit: children with a max take exactly that, and children without one get
        // their min plus weight times the spare height; with ih 500 and maxima summing to 100, a
        // child with min 50, no max and weight 1 gets 50 + 400 = 450.
        if (_tw < _wh) {
            _dx = _wh - _tw;

            _py = 0f;
            for (i = 0; i < _layouts.size(); i += 1) {
                _rl = _layouts.get(i);
                if (_rl._max < 0.001)
                    _rl._ih = (int) (_rl._ih + _rl._weight * _dx);
                else if (_rl._max > 0.001)
                    _rl._ih = (int) _rl._max;

                _param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                _param.leftMargin = 0;
                // Children are stacked top to bottom, each top margin being the sum of the heights
                // placed above it.
                _param.topMargin = (int) (_py);
                _param.width = _rl._iw;
                _param.height = _rl._ih;
                _rl.setLayoutParams(_param);

                _py += _rl._ih;
            }
            return;
        } else if (_sv < _wh) {
            _dx = _wh - _sv;

            _py = 0f;
            for (i = 0; i < _layouts.size(); i += 1) {
                _rl = _layouts.get(i);
                if (_rl._min > 0.001 && _rl._weight < 0.001) {

                } else if (_rl._weight > 0.001)
                    _rl._ih = (int) (_rl._ih + _rl._weight * _dx);

                _param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                _param.leftMargin = 0;
                _param.topMargin = (int) (_py);
                _param.width = _rl._iw;
                _param.height = _rl._ih;
                _rl.setLayoutParams(_param);

                _py += _rl._ih;
            }
            return;
        }

        // The minima exceed ih: weighted children shrink by weight times the excess, while
        // unweighted children keep their min.
        _dx = _sv - _wh;

        _py = 0f;
        for (i = 0; i < _layouts.size(); i += 1) {
            _rl = _layouts.get(i);
            if (_rl._min > 0.001 && _rl._weight < 0.001) {

            } else if (_rl._weight > 0.001)
                _rl._ih = (int) (_rl._ih - _rl._weight * _dx);

            _param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            _param.leftMargin = 0;
            _param.topMargin = (int) (_py);
            _param.width = _rl._iw;
            _param.height = _rl._ih;
            _rl.setLayoutParams(_param);

            _py += _rl._ih;
        }
    }

    @Override
    public int create(int idx, final MyRelativeLayout parent, final TreeNode config, final Rect prc, float sh) {
        _rect = new Rect();
        super.create(idx, parent, config, prc, sh);

        // Fields must be set and initSize run before initChildItems, which reads _node, _parent
        // and iw, and the layouts must exist before createChild looks them up by position.
        _idx = idx;
        _trans = parent.trans();
        _prect = new Rect(prc);
        _node = config;
        _parent = parent;
        initSize();

        initChildItems();

        _rect.left = 0;
        _rect.top = 0;
        _rect.right = (int) iw;
        _rect.bottom = (int) ih;

        createChild(config);

        return 0;
    }

    protected void createChild(final TreeNode config) {
        MyRelativeLayout vw;
        IViewCreator _view;
        Rect _prc2 = new Rect();

        TreeNode _items = config.node("items");
        List<IViewCreator> _views = ViewHelper.getViewList(_idx);

        int i = 0;
        for (String k : _items.enumerator(-14)) {
            TreeNode _tn = _items.node(k);

            _view = ViewHelper.newViewCreator(_tn.get("type"));
            // Items whose type yields no creator are skipped.
            if (_view == null)
                continue;

            _view.setId(_tn.get("id"));
            
            vw = _layouts.get(i);
            _prc2.set(0, 0, vw._iw, vw._ih);

            // The creator is registered in the list ViewHelper keeps for index _idx, then builds
            // its views inside its own layout, whose box starts at 0,0.
            _views.add(_view);

            _view.create(_idx, vw, _tn, _prc2, 0.33f);
            i += 1;
        }
    }

    @Override
    public View getView() {
        // Falls back to the parent when no child layout was made.
        return _layouts.isEmpty() ? _parent : _layouts.get(0);
    }
}

/*
 * Places an image view and a text label on the same frame, both driven by a status node that maps
 * field values to normal and selected image paths. create shows the default normal image, and
 * hides both views unless visibile.default is "1". updateField sets both views' visibility from
 * the formatted field value. Only when they are shown does it switch the normal/selected pair to
 * the one keyed by the raw field value, and paint that normal image as the background.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgSt extends IViewCreator {
    int        _idx;
    TreeNode   _node, _act;
    String     _imgNor;
    String     _imgSel;
    LImageView _view;
    TextView _label;

    @Override
    public void onResize() {
        initSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int)iw;
        params.height  = (int)ih;
        // Only the image view is moved on resize; the label keeps the frame it was added with.
        _view.setLayoutParams(params);
    }
    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rlt, float ratio) {
        super.create(idx, parent, node, rlt, ratio);

        _view = new LImageView(parent.getContext());
        _label = new TextView(parent.getContext());
        _idx = idx;
        _trans = parent.trans();
        _prect = new Rect(rlt);
        _node = node;
        _parent = parent;
        initSize();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int)iw;
        params.height  = (int)ih;

        // The default status pair is read up front, so the view shows an image before any record
        // arrives.
        _imgNor = _node.get("status.default.normal");
        _imgSel = _node.get("status.default.selected");
        _act = _node.node("status.default");
        _view.setImage(_imgNor);

        if (!node.get("visibile.default").equals("1"))
		{ _view.setVisibility(View.GONE);_label.setVisibility(View.GONE); }
        parent.addView(_view, params);
        // The label reuses the same params object, so it covers the same rectangle as the image.
        parent.addView(_label, params);

        // Returns 0, so this element adds no vertical space for the caller.
        return 0;
    }

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public boolean updateField(TreeNode dat) {
        int r = 0;

        TreeNode visual = _node.node("visibile");
        String fld = _node.get("field");
        if (!fld.isEmpty()) {
			// Visibility is keyed on the formatter's output for this node and record, not on the
			// raw field value; an empty result is looked up as default.
			String key = FormatterHelper.get(_node, dat);
            if (key.isEmpty()) key = "default";
            key = visual.get(key);
            if (key.isEmpty()) key = visual.get("default");
            if (key.equals("1") || key.equalsIgnoreCase("true")) {
                _view.setVisibility(View.VISIBLE);
				_label.setVisibility(View.VISIBLE);
                r = 1;
            } else {
                _view.setVisibility(View.GONE);
				_label.setVisibility(View.GONE);
            }
        }
        // A hidden view, or one with no field configured, skips the status lookup entirely.
        if (r==0) { return true;
        }
        TreeNode status = _node.node("status");
		String fieldName = _node.get("field");
        if (!fieldName.isEmpty()) {
			String key = dat.get(fieldName);
            if (key.isEmpty()) key = "default";
            // A value with no normal image under status falls back to the default pair, e.g. value
            // "3" without status.3.normal uses status.default.
            if (status.get(key+".normal").isEmpty()) {
                key = status.get("default.normal");
                key = "default";
            }
            _act = status.node(key);
            _imgNor = _act.get("normal");
            _imgSel = _act.get("selected");
            
            // An empty normal path leaves the current background unchanged.
            if (!_imgNor.isEmpty())
                _view.setBackground(AssetsUtil.getDrawable(_view.getContext(), _imgNor));
        }
        
        return true;
    }
	@Override
	public String getLabel() { return null; }

	@Override
	public boolean setField(TreeNode dat) { return true;  }

}

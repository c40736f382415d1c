/*
 * Places a ButtonListView in the parent layout and drives its visibility and background from field
 * values. create sizes the view from initSize and passes it a rectangle at the origin with the
 * same width and height. updateField first maps a field value through the visibile node to show or
 * hide the view. Only when the view is shown does it pick a background image from the image node,
 * keyed by the joined field values.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ButtonListView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsBtnList extends IViewCreator {
	ButtonListView      _view;
	/**
	 * Name of the background image currently applied, used to skip reloading the same drawable.
	 */
	String              _simg;

	int                 _input;

    @Override
    public void changeLang(TreeNode wcfg) {
		if ( _view != null )
			_view.changeLang(wcfg);
    }

    @Override
    public void onResize(){
        initSize();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin=(int)il;
        lp.topMargin = (int)it;
        lp.width     = (int)iw;
        lp.height    = (int)ih;
        _view.setLayoutParams(lp);
    }

    @Override
    public void setTrans(String trans) {
        // Stored in both this creator and the view, so a transition set before or after create
        // reaches the list.
        _trans = trans;
        if ( _view != null ) {
            _view._trans = trans;
        }
    }

	@Override
	public int create(int viewidx, MyRelativeLayout leditor, TreeNode cfg, Rect rbtn, float td) {
		Rect		 rb = new Rect();

        super.create(viewidx, leditor, cfg, rbtn, td);
		_view = new ButtonListView(leditor);
        _prect= new Rect(rbtn);
        _node = cfg;
        _parent = leditor;
        initSize();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin=(int)il;
		lp.topMargin = (int)it;
		lp.width     = (int)iw;
		lp.height    = (int)ih;

		rb.left   = 0;
		rb.top    = 0;
		rb.right  = lp.width;
		rb.bottom = lp.height;

		_view.initView(_node, rb);

		leditor.addView(_view,  lp);
		// Returns the height only when hasspace is "1", otherwise 0.
		if ( cfg.get("hasspace").equals("1") )      return (int)ih;
        return 0;
	}

	@Override
	public boolean setField(TreeNode field) {
	    return true;
	}

    @Override
    public String getLabel() { return null; }

    @Override
    public boolean updateField(TreeNode fields) {
		TreeNode visibleNode = _node.node("visibile");
		int show = 0; String fld = _node.get("field"), val="";
		// Without a field, show stays 0 and the method returns before touching the background. An
		// empty field value, or one with no entry in visibile, falls back to visibile.default. "1"
		// or "true" in any case shows the view.
		if ( !fld.isEmpty() ) {
			val = fields.get(_node.get("field"));
			val = visibleNode.get(val.isEmpty() ? "default" : val);
			if (val.isEmpty()) {
				val = visibleNode.get("default");
			}
			if (val.equals("1") || val.equalsIgnoreCase("true")) {
				if (_view.getVisibility() != View.VISIBLE)
					_view.setVisibility(View.VISIBLE);
				show = 1;
			} else {
				if (_view.getVisibility() != View.GONE)
					_view.setVisibility(View.GONE);
			}
		}

		if ( show == 0) return true;
		TreeNode cfg = _node.node("image");
		int k=0; fld = _node.get("field");  val = "";
		// concatenate the values of field, field1, field2... up to the first empty one
		while( true ) {
			// Example: with field "a" and field1 "b" holding "x" and "y", and the next value
			// empty, the key is "xy". fld is advanced before the break, so it ends one name past
			// the last one read.
			String _v = fields.get(fld);
			val+=_v;
			k++;
			fld = _node.get("field"+k);
			if ( _v.isEmpty() ) break;
		}
		// An empty key becomes "default", and a key with no entry in image also falls back to
		// image.default.
		val = val.isEmpty() ? "default" : val;
		String img = cfg.get(val);
		if ( img.isEmpty()) {
			img = cfg.get("default");
		}
		if (!img.isEmpty()) {
			// The background is reloaded only when the image name changes. An empty name clears
			// it, and _simg is reset as well.
			if ( !img.equals(_simg)) {
				_simg = img;
				_view.setBackground(AssetsUtil.getDrawable(_view.getContext(), img));
		    }
		} else {
			_view.setBackgroundResource(0);
			_simg = null;
		}
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}
}

/*
 * Places a ButtonSelectView in the parent layout at the size from initSize and connects it to a
 * named field. setField writes the view's current value into the field node under that name, then
 * hands the node to the view. saveField writes the same value to the bound setting when the node
 * has a binding. changeLang is passed to the view, and updateField only returns true.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ButtonSelectView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsBtnSelect extends IViewCreator {
	ButtonSelectView   _view;

    String             _fld;
	int                _input;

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
	public int create(int viewidx, MyRelativeLayout leditor, TreeNode cfg, Rect rbtn, float td) {
		Rect		 rb = new Rect();

        super.create(viewidx, leditor, cfg, rbtn, td);
		_view = new ButtonSelectView(leditor.getContext());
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

		_view.initView(leditor, _node, rb);
        // The field name is cached here, and setField re-reads it from the node if it is empty.
        _fld = _node.get("field");
		leditor.addView(_view,  lp);
		// Returns the height only when hasspace is "1", otherwise 0.
		if ( cfg.get("hasspace").equals("1") )      return (int)ih;
        return 0;
	}

	@Override
	public boolean setField(TreeNode field) {
        if ( _fld.isEmpty() )
            _fld = _node.get("field");
        field.set(_fld, _view.getValue());
		_view.setField(field);
	    return true;
	}

	@Override
	public void saveField() {
		if ( ViewHelper.hasBind(_node ) )
			ViewHelper.setBind(_node, _view.getValue());
	}

    @Override
    public String getLabel() { return null; }

    @Override
    public boolean updateField(TreeNode fields) {
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}
}

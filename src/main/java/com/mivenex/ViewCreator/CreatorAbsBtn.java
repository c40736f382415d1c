/*
 * Builds a plain Button from a config node and places it in the parent layout at the position and
 * size that initSize computes into il, it, iw and ih. Its text is label_prefix plus label in the
 * current language. A tap hands the view index, the node and the transition name to
 * CmdHelper.viewAction. onResize recomputes the size and reapplies it, and changeLang rebuilds the
 * text.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsBtn extends IViewCreator {
	Button      _view;

    @Override
    public void changeLang(TreeNode wcfg) {
        _view.setText(Lang.get(_node, "label_prefix") + Lang.get(_node, "label"));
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
        super.create(viewidx, leditor, cfg, rbtn, td);
		_vidx = viewidx;
		_view = new Button(leditor.getContext());
		_gv = _view;
        _prect= new Rect(rbtn);
        _node = cfg;
        _parent = leditor;
        initSize();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin=(int)il;
		// The button starts hidden unless visibile.default is exactly "1".
		if (!cfg.get("visibile.default").equals("1")) {
			_view.setVisibility(View.GONE);
		}
		lp.topMargin = (int)it;
		lp.width     = (int)iw;
		lp.height    = (int)ih;

		_view.setText(Lang.get(cfg, "label_prefix") + Lang.get(cfg, "label"));
        _view.setPadding(5, 5, 5, 5);
        styleButton( _view );
		_view.setOnClickListener( new View.OnClickListener() {
			@Override
 			public void onClick(View v) {
				// _trans is read at click time, so a transition set after create still applies.
				CmdHelper.viewAction(_vidx, _node,null, _trans+_node.get("trans_subfix") );
			}
		});
		leditor.addView(_view, lp);
        // With version set to "1", the label is replaced by "V" followed by the app version,
        // because this runs after the label text is set.
        if (_node.get("version").equals("1")) {
            _view.setText("V" + Distribute.getAppVersion());
        }
		return 0;
	}

	@Override
	public boolean setField(TreeNode field) {
		return true;
	}

    @Override
    public String getLabel() {      return null;    }

    @Override
    public boolean updateField(TreeNode fields) {
		return true;
	}
	
	@Override
	public boolean verify() {
		return false;
	}
}

package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.CircleView;
import com.mivenex.View.MyRelativeLayout;

/**
 * Ring of buttons (CircleView) placed in the item's box. The ring can be spun by dragging; a tap
 * runs the tapped item's action.
 */
public class CreatorAbsCircle extends IViewCreator {
	CircleView _view;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_vidx = vidx;
		_node = node;
		_prect = new Rect(rect);
		_trans = parent.trans();
		initSize();

		_view = new CircleView(parent.getContext());
		_gv = _view;
		// The CircleView draws in its own coordinates from (0,0); margins place it in the parent.
		_view.init(node, new Rect(0, 0, (int) iw, (int) ih));
		// Anything but exactly "1" starts the view GONE.
		if (!node.get("visibile.default").equals("1"))
			_view.setVisibility(View.GONE);

		// The MATCH_PARENT values are overwritten by the explicit width and height below.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		parent.addView(_view, lp);

		// The item claims its height only when "hasspace" is "1"; otherwise it reports 0.
		return node.get("hasspace").equals("1") ? (int) ih : 0;
	}
}

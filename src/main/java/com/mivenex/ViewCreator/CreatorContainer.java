package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * A nested flow group: its own "items" are laid out top down inside it, like a screen. It takes
 * the height its children use, at least the row height it was given. Abs children use
 * logic_width/logic_height as design units, or the container's size in px when those are unset.
 */
public class CreatorContainer extends IViewCreator {
	MyRelativeLayout _layout;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_vidx = vidx;
		_node = node;
		_prect = new Rect(rect);
		_trans = parent.trans();

		_layout = new MyRelativeLayout(parent.getContext());
		_layout._trans = _trans;
		// Children see the same transform and title height as the page holding the container.
		_layout._title_height = parent._title_height;
		_layout._iw = rect.width();
		_layout._ih = rect.height();
		_layout._vw = node.getInt("logic_width") > 0 ? node.getInt("logic_width") : rect.width();
		_layout._vh = node.getInt("logic_height") > 0 ? node.getInt("logic_height") : rect.height();
		_gv = _layout;
		styleLayout(_layout);

		// Children are laid out from the container's own origin; crect.bottom is read afterwards
		// as where they end.
		Rect crect = new Rect(0, 0, rect.width(), rect.height());
		ViewHelper.create(node, _layout, crect, vidx);
		// For example, a row of 80 with children ending at 200 gives 200, and children ending at
		// 50 give 80.
		int height = Math.max(crect.bottom, rect.height());

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = rect.left;
		lp.topMargin = rect.top;
		lp.width = rect.width();
		lp.height = height;
		parent.addView(_layout, lp);
		return height;
	}
}

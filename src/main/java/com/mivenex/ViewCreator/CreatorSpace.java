/*
 * Fills its row box with a plain styled view and returns the box's height, so the caller's flow
 * layout moves on past the gap.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Empty row of the configured height; its style background, if any, paints the gap.
 */
public class CreatorSpace extends IViewCreator {

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_vidx = vidx;
		_node = node;
		_prect = new Rect(rect);

		_gv = new View(parent.getContext());
		styleLayout(_gv);

		// The MATCH_PARENT sizes are replaced just below by the box's own width and height.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = rect.left;
		lp.topMargin = rect.top;
		lp.width = rect.width();
		lp.height = rect.height();
		parent.addView(_gv, lp);
		// Always returns the full height, with no "hasspace" check, so the gap always takes room.
		return rect.height();
	}
}

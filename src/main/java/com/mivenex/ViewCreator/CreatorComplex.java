package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * One row holding several items side by side. Each child's "rate" is its percentage of the row
 * width; the children join this screen's creator list, so they get its updates.
 */
public class CreatorComplex extends IViewCreator {

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_vidx = vidx;
		_node = node;
		_prect = new Rect(rect);
		// The row's height is whatever createHorizontal reports for the children.
		return ViewHelper.createHorizontal(vidx, node, parent, _prect);
	}
}

package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Read-only row: a label and the value of its field, laid out and updated like a listitem, but a
 * tap does nothing.
 */
public class CreatorLabelField extends CreatorListItem {

	@Override
	public int create(int idx, MyRelativeLayout parent, final TreeNode node, Rect rect, float daobase) {
		int ret = super.create(idx, parent, node, rect, daobase);
		// On Android, setOnClickListener makes a view clickable even with null, so
		// setClickable(false) must come after it.
		_layout.setOnClickListener(null);
		_layout.setClickable(false);
		return ret;
	}
}

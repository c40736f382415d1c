package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TableListView;

/**
 * Table of rows from the item's own "items" (TableListView, sized by "section.*"). A tapped row
 * runs that row's action. The view is as tall as its rows.
 */
public class CreatorTableSession extends IViewCreator {
	TableListView _view;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_vidx = vidx;
		_node = node;
		_prect = new Rect(rect);

		_view = new TableListView(parent.getContext());
		_gv = _view;
		// rows are sized from _width, so it is set before listInit builds the adapter
		_view._width = rect.width();
		_view.listInit(node);
		// The view is as tall as all its rows, not the given rect, and that height is reported to
		// the flow.
		int height = (int) _view.listHeight();

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = rect.left;
		lp.topMargin = rect.top;
		lp.width = rect.width();
		lp.height = height;
		parent.addView(_view, lp);
		return height;
	}

	@Override
	public void viewDidAppear() {
		// This relies on create having run first, since _view is set only there.
		_view.viewDidAppear();
	}
}

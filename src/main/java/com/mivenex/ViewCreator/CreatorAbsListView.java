/*
 * Creates a plain ListView placed by the shared sizing from the configuration node, with padding
 * and a transparent divider. It is hidden unless visibile.default is 1. Its field methods do
 * nothing and report success.
 */
package com.mivenex.ViewCreator;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsListView extends IViewCreator {

	public CreatorAbsListView() {
	}

	ListView _view;
	int _idx;

	@Override
	public void onResize() {
		initSize();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		_view.setLayoutParams(lp);
	}

	@Override
	public int create(int i, MyRelativeLayout parent, TreeNode node, Rect prect,
			float ratio) {
		super.create(i, parent, node, prect, ratio);

		_idx = i;
		_view = new ListView(parent.getContext());
		_gv = _view;
		_prect = new Rect(prect);
		_node = node;
		_parent = parent;

		initSize();

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;

		// Hidden at creation, and nothing in this class shows it again.
		if (!node.get("visibile.default").equals("1"))
			_view.setVisibility(View.GONE);
		styleListBackground(_view, null);
		// Padding is 5 pixels on each side, not scaled by density, and the transparent divider
		// removes the lines between rows.
		_view.setPadding(5, 5, 5, 5);
		_view.setDivider(new ColorDrawable(Color.TRANSPARENT));

		parent.addView(_view, lp);

		// Always returns 0: the list never reports a height back to create's caller.
		return 0;
	}

	@Override
	public boolean setField(TreeNode nodeField) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode nodeField) {
		// No live values are applied; the call just returns true.
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public String getLabel() {
		return null;
	}
}

package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * A row of images ("items", each with an asset "path") that scrolls sideways. Each image is the
 * row's height tall and "scale" times the row's width wide (default 1, one image per row width).
 * Tapping an image that has an "action" runs it.
 */
public class CreatorImageScroll extends IViewCreator {
	HorizontalScrollView _scroll;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_vidx = vidx;
		_node = node;
		_prect = new Rect(rect);
		_trans = parent.trans();

		float scale = node.getFloat("scale");
		// A scale below 0.01 counts as unset. For example, 0.5 on a 400px row makes each image
		// 200px, two per view width.
		if (scale < 0.01)
			scale = 1;
		int w = (int) (rect.width() * scale);

		_scroll = new HorizontalScrollView(parent.getContext());
		_scroll.setHorizontalScrollBarEnabled(false);
		LinearLayout row = new LinearLayout(parent.getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		_scroll.addView(row);
		_gv = _scroll;

		TreeNode items = node.node("items");
		for (String key : items.enumerator(-14)) {
			// This is final so each click listener keeps its own item rather than the loop's last.
			final TreeNode item = items.node(key);
			ImageView img = new ImageView(parent.getContext());
			// FIT_XY stretches each image to its slot regardless of aspect ratio.
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setImageBitmap(AssetsUtil.getBitmap(parent.getContext(), item.get("path")));
			if (item.has("action")) {
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The action runs with no creator attached.
						CmdHelper.viewAction(_vidx, item, null, _trans);
					}
				});
			}
			row.addView(img, new LinearLayout.LayoutParams(w, rect.height()));
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = rect.left;
		lp.topMargin = rect.top;
		lp.width = rect.width();
		lp.height = rect.height();
		parent.addView(_scroll, lp);
		// The row always takes exactly the height it was given.
		return rect.height();
	}
}

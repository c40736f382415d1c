package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only info rows in the item's box: each of "items" is a label on the left ("rate" of the
 * width, default 0.4) and the formatted value of its field on the right. The rows share the box
 * height evenly and their values change on updateField.
 */
public class CreatorAbsListInfo extends IViewCreator {
	RelativeLayout _layout;
	List<TreeNode> _rows = new ArrayList<TreeNode>();
	List<TextView> _values = new ArrayList<TextView>();

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_vidx = vidx;
		_node = node;
		_prect = new Rect(rect);
		initSize();

		_layout = new RelativeLayout(parent.getContext());
		_gv = _layout;
		styleLayout(_layout);

		TreeNode items = node.node("items");
		for (String key : items.enumerator(-14))
			_rows.add(items.node(key));
		// A rate of 0.01 or below counts as unset and gives 0.4.
		float lrate = node.getFloat("rate") > 0.01 ? node.getFloat("rate") : 0.4f;
		// With no rows the row height is 0 instead of a division by zero. For example, ih 120 with
		// 3 rows gives 40 per row.
		float rowh = _rows.isEmpty() ? 0 : ih / _rows.size();
		float boxh = ih;
		// the label and text styles size the text from ih, here one row's height
		ih = rowh;
		for (int i = 0; i < _rows.size(); i++) {
			TreeNode row = _rows.get(i);
			TextView label = new TextView(parent.getContext());
			TextView value = new TextView(parent.getContext());
			styleLabel(label);
			styleFieldLabel(value);
			label.setText(Lang.get(row, "label"));
			// An empty data node gives each value its text before any data arrives.
			value.setText(text(row, new TreeNode()));
			_layout.addView(label, params(0, i * rowh, iw * lrate, rowh));
			// The value takes the rest of the width. For example, iw 300 with lrate 0.4 gives a
			// 120px label and a 180px value starting at 120.
			_layout.addView(value, params(iw * lrate, i * rowh, iw * (1 - lrate), rowh));
			_values.add(value);
		}
		// ih must be restored before the box's own params and the returned height read it.
		ih = boxh;

		if (!node.get("visibile.default").equals("1"))
			_layout.setVisibility(View.GONE);
		parent.addView(_layout, params(il, it, iw, ih));
		return node.get("hasspace").equals("1") ? (int) ih : 0;
	}

	private RelativeLayout.LayoutParams params(float left, float top, float width, float height) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) left;
		lp.topMargin = (int) top;
		lp.width = (int) width;
		lp.height = (int) height;
		return lp;
	}

	private String text(TreeNode row, TreeNode data) {
		return Lang.get(row, "field_prefix") + FormatterHelper.get(row, data) + Lang.get(row, "field_subfix");
	}

	@Override
	public boolean updateField(TreeNode data) {
		// Null data changes nothing but still reports success.
		if (data == null)
			return true;
		for (int i = 0; i < _rows.size(); i++) {
			TreeNode row = _rows.get(i);
			// Rows without a "field" keep the text set at creation.
			if (!row.get("field").isEmpty())
				_values.get(i).setText(text(row, data));
		}
		return true;
	}
}

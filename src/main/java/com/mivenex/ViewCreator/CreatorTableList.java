package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TableCellView;

/**
 * List of data rows (TableCellView). Each row is drawn by the row widget named by "widget"; the
 * rows are the children of the node named by "field" in the data given to updateField. Tapping a
 * row copies it into the swap node and runs this item's action.
 */
public class CreatorTableList extends IViewCreator {
	TableCellView _view;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_vidx = vidx;
		_node = node;
		_prect = new Rect(rect);

		_view = new TableCellView(parent.getContext());
		_gv = _view;
		// a row keeps the row widget's width:height ratio at the list's width
		TreeNode wcfg = UtilsApp.gsAppCfg().node(node.get("widget"));
		// For example, a 320x80 widget on a 640px list gives 160px rows. The multiply comes first
		// so integer division loses less. A widget width of 0 or less falls back to the list
		// height.
		int rowh = wcfg.getInt("width") > 0 ? wcfg.getInt("height") * rect.width() / wcfg.getInt("width") : rect.height();
		_view.listInit(node, rect.width(), rowh);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = rect.left;
		lp.topMargin = rect.top;
		lp.width = rect.width();
		lp.height = rect.height();
		parent.addView(_view, lp);
		return rect.height();
	}

	@Override
	public boolean updateField(TreeNode data) {
		String field = _node.get("field");
		// When the field is missing or the data is null, the rows stay as they are.
		if (_view != null && data != null && !field.isEmpty() && data.has(field))
			_view.updateData(data.node(field));
		return true;
	}
}

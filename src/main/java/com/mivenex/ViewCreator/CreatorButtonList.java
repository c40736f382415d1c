/*
 * Builds a ButtonListView from a tree node, sizes it to the height its initView reports, and on
 * data updates sets its visibility and background image. create places the view in the parent, and
 * updateField resolves visibility through the node's "visibile" table. Only while the view is
 * visible does updateField build an image key from the data and apply the matching entry of the
 * "image" table.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ButtonListView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorButtonList extends IViewCreator {
    int _input;
    /**
     * Name of the image last applied; it is compared so that the same background is not set again.
     */
    String _simg;
    ButtonListView _view;

    public CreatorButtonList() {
        super();
    }

    @Override
    public void changeLang(TreeNode node) {
        _view.changeLang(node);
    }

    @Override
    public int create(int idx, MyRelativeLayout parent, final TreeNode node, Rect rect, float scale) {
        Rect trect = new Rect();
        _vidx = idx;
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;
        _view = new ButtonListView(parent);
        _gv = _view;
        initSize();
        RelativeLayout.LayoutParams layp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layp.leftMargin = (int) this.il;
        layp.topMargin = (int) this.it;
        layp.width = (int) this.iw;
        layp.height = (int) this.ih;

        trect.left = 0;
        trect.top = 0;
        trect.right = layp.width;
        trect.bottom = layp.height;
        // initView gets a rect the size computed by initSize, and its result, stored in ch, later
        // becomes the layout height.
        ch = _view.initView(_node, trect);

        layp.width = rect.right;

        if(trect.bottom > (ConfigActivity.tabFormheight()-rect.top)) {
            trect.bottom = (ConfigActivity.tabFormheight()-rect.top);
        }

        layp.topMargin = (int)it;
        layp.height = (int) ch;
        // Keeps the view from starting above the top of the parent rect.
        if (layp.topMargin < rect.top) {
            layp.topMargin = rect.top;
        }
        if (node.get("hasspace").equals("1")) {
            layp.topMargin = rect.top;
            parent.addView(_view, layp);
            return layp.height;
        } else {
            parent.addView(_view, layp);
            return 0;
        }
    }

    @Override
    public boolean updateField(TreeNode dataField) {
        String val = null;
		boolean isuf = false;

		TreeNode vsbl = _node.node("visibile");
		String field = _node.get("field");
		// Without a "field" value, isuf stays false and the method returns before any image work.
		if (!field.isEmpty()) {
			val = dataField.get(field);
			// Unlike the webview creator, an empty value goes straight to "default", with no
			// "empty" key.
			if (val.isEmpty()) {
				val = "default";
			}
			String isval = vsbl.get(val);
			if (isval.isEmpty()) {
				val = "default";
				isval = vsbl.get(val);
			}
			if (isval.equals("1") || isval.equalsIgnoreCase("true")) {
				if (_view.getVisibility() != View.VISIBLE) {
					_view.setVisibility(View.VISIBLE);
				}
				isuf = true;
			} else {
				if (_view.getVisibility() != View.GONE) {
					_view.setVisibility(View.GONE);
				}
				isuf = false;
			}
		}
		if(!isuf) {
        	return true;
		}
        
        TreeNode image = _node.node("image");
        field = _node.get("field");
        String skey = "";
        int index = 0;
        // Concatenates the values of "field", "field1", "field2", ... up to the first empty one;
        // e.g. "a", "b", "" gives the key "ab".
        do {
            val = dataField.get(field);
            skey += val;
            index++;
            field = _node.get("field" + index);
        } while (!val.isEmpty());

        if (skey.isEmpty()) {
            skey = "default";
        }
        // Falls back to the "default" image; if that is empty too, the background is cleared and
        // _simg reset so that a later image is applied again.
        val = image.get(skey);
        if (val.isEmpty()) {
            val = image.get("default");
        }
        if (!val.isEmpty()) {
            if (!val.equals(_simg)) {
                _simg = val;
                _view.setBackground(val);
            }
        } else {
            _view.setBackgroundResource(0);
            _simg = null;
        }
        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }


    @Override
    public boolean setField(TreeNode node) {
        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }
}

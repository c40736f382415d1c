/*
 * Builds a centered Button from a TreeNode description, places it in the parent layout at the
 * rect's top-left corner, and runs the node's action through CmdHelper when tapped. If the node
 * names an "enable_field", taps only show an alert until updateField has seen a non-empty value
 * for that data field, which is tracked in _query. create returns the node's "return" value when
 * present, otherwise the height left in the layout params after resetRect.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsDialog;

public class CreatorButton extends IViewCreator {
    Button _button;
    int _idx;
    int _input;

    /**
     * Starts at 0 and becomes 1 once updateField sees a non-empty value for the node's
     * enable_field; nothing in this class sets it back to 0.
     */
    int _query = 0;

    public CreatorButton() {
        super();
    }

    @Override
    public void changeLang(TreeNode nnode) {
        _button.setText(Lang.get(_node, "text"));
    }

    @Override
    public int create(int idx, MyRelativeLayout layout, final TreeNode node, Rect rect, float scale) {
        // The caller's scale argument is replaced by the node's own "scale" value and is not used
        // afterwards in this method.
        scale = node.getFloat("scale");

        _node = node;
        _idx = idx;
        _button = new Button(layout.getContext());
        _gv = _button;
        // Stores a copy of the parent rect, so later changes to the caller's Rect do not affect
        // it.
        _prect = new Rect(rect);

        _parent = layout;

        _button.setText(Lang.get(node, "text"));
        _button.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams layp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layp.topMargin = rect.top;
        // New LayoutParams start with zero margins, so this leaves leftMargin equal to rect.left.
        layp.leftMargin += rect.left;
        resetRect(_button, node, layout, rect, layp);
        styleButton(_button);
        layout.addView(_button, layp);

        _button.setOnClickListener(btnClick);
        // A "return" key lets the node fix the value reported to the caller instead of the
        // button's height.
        if (_node.has("return")) {
            return _node.getInt("return");
        } else {
            return layp.height;
        }
    }

    @Override
    public boolean updateField(TreeNode node) {
        // Looks up the data value under the key named by the node's enable_field, not the
        // enable_field text itself.
        if (!node.get(_node.get("enable_field")).isEmpty()) {
            _query = 1;
        }
        return true;
    }

    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The gate applies only when enable_field is set, so buttons without it always run
            // their action.
            if (!_node.get("enable_field").isEmpty() && _query == 0) {
                UtilsDialog.showAlert("lang.common.alert.need_query", null);
                return;
            }
            CmdHelper.viewAction(_idx, _node, null, _trans);
        }
    };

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

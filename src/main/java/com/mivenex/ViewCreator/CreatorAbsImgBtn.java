/*
 * Builds a single image button for a layout node, sized from the base class's initSize. The button
 * shows a normal background, swaps to a selected background while pressed, and runs the node's
 * commands on click and long click. updateField shows or hides the button from a lookup table
 * keyed by one incoming data value.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageButton;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgBtn extends IViewCreator {
    /**
     * Drawable names for the normal and pressed states, read from "status.normal" and
     * "status.selected".
     */
    String _imgNor, _imgSel;

    LImageButton _view;

    @Override
    public void onResize() {
        super.initSize();
        RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        prm.leftMargin = (int) il;
        prm.topMargin = (int) it;
        prm.width = (int) iw;
        prm.height = (int) ih;
        _view.setLayoutParams(prm);
    }

    @Override
    public int create(int idx, MyRelativeLayout par, TreeNode node, Rect bd, float sc) {
        super.create(idx, par, node, bd, sc);

        _vidx = idx;

        _view = new LImageButton(par.getContext());
        _gv = _view;

        // out view
        _prect = new Rect(bd);
        _node = node;
        _parent = par;
        super.initSize();

        RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        prm.leftMargin = (int) il;
        prm.topMargin = (int) it;
        prm.width = (int) iw;
        prm.height = (int) ih;

        // status
        _imgNor = _node.get("status.normal");
        _imgSel = _node.get("status.selected");
        float alpha = _node.getFloat("status.alpha");

        // The button starts hidden unless "visibile.default" is exactly "1".
        if (!node.get("visibile.default").equals("1")) {
            _view.setVisibility(View.GONE);
        }


        // set image
        _view.setBackground(AssetsUtil.getDrawable(_view.getContext(), _imgNor));

        // A normal image starting with '@' is also set as the button's image, and no touch
        // listener is added, so no pressed-state swap happens.
        if (!_imgNor.isEmpty() && _imgNor.charAt(0) == '@') {
            _view.setImage(_imgNor);
        } else {
            // set listener
            _view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Down, button-press, hover-enter and move all show the selected drawable, if
                    // one is set. Any other action, such as up or cancel, restores the normal one.
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (!_imgSel.isEmpty()) {
                            _view.setBackground(AssetsUtil.getDrawable(_view.getContext(), _imgSel));
                        }
                    } else {
                        _view.setBackground(AssetsUtil.getDrawable(_view.getContext(), _imgNor));
                    }
                    // Returning false leaves the event unconsumed, so the button's own handling
                    // continues and the click listener below can still fire.
                    return false;
                }
            });
        }

        _view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A click with no "action" entry does nothing.
                if (_node.has("action")) {
                    CmdHelper.viewAction(_vidx, _node, null, _trans);
                }
            }
        });

        if (_node.has("longclick")) {
            _view.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (_node.has("longclick")) {
                        CmdHelper.viewAction(_vidx, _node.node("longclick"), null, _trans);
                    }
                    // Returns true, so the long press is consumed and no click follows it.
                    return true;
                }
            });
        }

        // An alpha at or below 0.0001, such as 0, leaves the button's opacity unchanged.
        if (alpha > 0.0001) _view.setAlpha(alpha);

        par.addView(_view, prm);
        return 0;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public boolean setField(TreeNode json) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode json) {
        TreeNode node;
        String v;

        node = _node.node("visibile");

        String field = _node.get("field");
        if (!field.isEmpty()) {
            v = json.get(field);
            // An empty data value uses the "empty" entry when the table has one, and otherwise
            // uses "default". Example: if the state is "" and visibile.empty is "1", the button is
            // shown.
            if (v.isEmpty()) {
                if (!node.get("empty").isEmpty()) {
                    v = "empty";
                } else {
                    v = "default";
                }
            }
            v = node.get(v);
            if (v.isEmpty()) v = node.get("default");
            // Unlike the animated creator, "true" is matched case-insensitively here.
            if (v.equals("1") || v.equalsIgnoreCase("true")) {
                if (_view.getVisibility() != View.VISIBLE) {
                    _view.setVisibility(View.VISIBLE);
                }
            } else {
                if (_view.getVisibility() != View.GONE) {
                    _view.setVisibility(View.GONE);
                }
            }
        }
        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }
}

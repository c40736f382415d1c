/*
 * Builds a list row with an on/off switch whose state is stored as "1"/"0", or in group mode as a
 * shared group field holding the grpval of the checked switch. The public gsUpdate flag is raised
 * while code sets the switch, so the change listener skips its side effects. create sets the
 * starting state from a binding, grpsel or the current device before and after attaching the
 * listener. A user toggle plays a sound when switched on, updates the binding, runs actions and,
 * in group mode, pushes the group value to the other views. Other switches of the group compare
 * that value with their own grpval in updateField.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.kyleduo.switchbutton.SwitchButton;

public class CreatorListSwitch extends IViewCreator
{
    TextView _label;
    RelativeLayout _layout;
    SwitchButton _switch;

    public CreatorListSwitch()
    {
        super();
    }

    @Override
    public void changeLang(TreeNode tree)
    {
        _label.setText(Lang.get(_node, "label"));
    }

    @Override
    public int create(int idx, final MyRelativeLayout rl, TreeNode param, Rect rect, float font_scale)
    {
        TreeNode ntree = new TreeNode();
        _vidx = idx;
        _trans = rl.trans();
        _prect = new Rect(rect);
        _node = param;
        _parent = rl;
        initSizeFlat();

        // Font scale is floored at 0.5 for the label.
        float scale = font_scale >= 0.5f ? font_scale : 0.5f;
        _label = new TextView(rl.getContext());
        _layout = new RelativeLayout(rl.getContext());
        _switch = new SwitchButton(rl.getContext());
        styleLabel(_label);
        styleListBackground(_layout, rect);
        styleSeparator(_layout, rect);
        addListIcon(_layout, rect);
        setListLabelLayoutParams(_layout, _label, rect, scale);
        _label.setText(Lang.get(param, "label"));
        _layout.setClickable(true);

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp1.leftMargin = rect.left;
        lp1.topMargin  = rect.top;
        lp1.width      = rect.width();
        lp1.height     = rect.height();
        RelativeLayout.LayoutParams winParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The switch sits 70dp from the right edge, spans the middle 70% of the row height and is
        // 1.8 times as wide as it is tall.
        winParams.leftMargin = rect.width() - DensityUtil.dip2px(rl.getContext(), 70);
        winParams.topMargin = (int) (rect.height() * 0.15);
        winParams.height = (int) (rect.height() * 0.7);
        winParams.width = (int) (winParams.height * 1.8f);
        _switch.setThumbMargin(-1, -1, -1, -1);
        _switch.setAnimationDuration(300);
        _switch.setThumbDrawableRes(R.drawable.ios_thumb_selector);
        _switch.setBackDrawableRes(R.drawable.ios_back_drawable);

        rl.addView(_layout, lp1);
        _layout.addView(_switch, winParams);

        // The binding and grpsel are applied before the listener is attached, so they trigger no
        // sound or action.
        if (ViewHelper.hasBind(param)) {
            String vl = ViewHelper.getBind(param);
            ntree.set(_node.get("field"), vl);
            updateField(ntree);
        }
        if (_node.get("grpsel").equals("1")) {
            _switch.setChecked(true);
        }
        _switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips everything when the change comes from code that raised gsUpdate.
                if (gsUpdate) {
                    return;
                }
                if (isChecked) {
                    MediaUtil.onMP("fob_sound2", _label.getContext(), 1);
                }
                if (ViewHelper.hasBind(_node)) {
                    // autosave "0" sets the switch back to its previous state instead of writing
                    // the binding; otherwise the binding gets "1" or "0".
                    if (_node.get("autosave").equals("0")) {
                        _switch.setChecked(!isChecked);
                    } else {
                        ViewHelper.setBind(_node, isChecked ? "1" : "0");
                    }
                    // The action runs only for bound switches.
                    if (_node.has("action")) {
                        CmdHelper.viewAction(_vidx, _node, null, _trans);
                    }
                }
                // Collects every view's fields, sets the group field to this switch's grpval, then
                // pushes the tree back so group members update their state.
                if (isChecked && !_node.get("grpid").isEmpty()) {
                    TreeNode nt = new TreeNode();
                    ViewHelper.setField(_vidx, nt);
                    nt.set(_node.get("grpid"), _node.get("grpval"));
                    ViewHelper.updateField(_vidx, nt);
                }

                // actionon or actionoff runs, by name, after the group update.
                if (isChecked) {
                    if (!_node.get("actionon").isEmpty()) {
                        CmdHelper.ctrlAction(_node.get("actionon"), _vidx, _trans);
                    }
                } else {
                    if (!_node.get("actionoff").isEmpty()) {
                        CmdHelper.ctrlAction(_node.get("actionoff"), _vidx, _trans);
                    }
                }
            }
        });
        // The current device's formatted value, if any, overrides the earlier starting state;
        // gsUpdate keeps the listener quiet.
        if (_node.has("format")) {
            TreeNode nnode = UtilsField.curdev();
            if (nnode != null) {
                String vl = FormatterHelper.get(_node, nnode);
                try {
                    gsUpdate = true;
                    _switch.setChecked(vl.equals("1"));
                    gsUpdate = false;
                } catch (Exception ex) {
                }
            }
        }
        return rect.height();
    }

    /**
     * True while code sets the switch; the listener returns at once then.
     */
    public boolean gsUpdate = false;
    @Override
    public boolean setField(TreeNode tree)
    {
        if (_switch != null && tree != null) {
            // Without a group, the state is written through the formatter as "1" or "0".
            if (_node.get("grpid").isEmpty()) {
                if (_switch.isChecked()) {
                    FormatterHelper.set(_node, tree, "1");
                } else {
                    FormatterHelper.set(_node, tree, "0");
                }
            } else {
                // Only the checked member writes grpval, so unchecked members never overwrite the
                // group field.
                if (_switch.isChecked()) {
                    tree.set(_node.get("grpid"), _node.get("grpval"));
                }
            }
        }
        return true;
    }

    @Override
    public boolean updateField(TreeNode tree)
    {
        if (_switch != null) {
            gsUpdate = true;
            // Read before the group check; unused when grpid is empty.
            String value = tree.get(_node.get("grpid"));
            if (_node.get("grpid").isEmpty()) {
                String vl = "";
                if (ViewHelper.hasBind(_node)) {
                    vl = ViewHelper.getBind(_node);
                } else {
                    vl = FormatterHelper.get(_node, tree);
                }
                gsUpdate = true;
                _switch.setChecked(vl.equals("1"));
                gsUpdate = false;
            } else {
                // An empty group value leaves the switch as it is; otherwise it is checked only on
                // a match, e.g. grpval "2" with group value "3" clears it.
                if (!value.isEmpty()) {
                    String vl = _node.get("grpval");
                    gsUpdate = true;
                    if (value.equals(vl)) {
                        _switch.setChecked(true);
                    } else {
                        _switch.setChecked(false);
                    }
                    gsUpdate = false;
                }
            }
            // The flag is lowered on every path, so later user toggles reach the listener.
            gsUpdate = false;
            return true;
        } else {
            gsUpdate = false;
            return true;
        }
    }

    @Override
    public String getLabel()
    {
        return null;
    }

    @Override
    public boolean verify()
    {
        return false;
    }
}

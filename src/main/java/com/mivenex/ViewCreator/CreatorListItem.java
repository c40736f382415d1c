/*
 * Builds one list row: a RelativeLayout with the standard background, separator, icon and arrow, a
 * label, and an auto-fitting value text, placed in the parent at the rect. The value text comes
 * from the node's "text" or "desc", or is formatted from its field. Later, updateField refreshes
 * that text from data, shows or hides the row through the "visibile" table, and recolors the text
 * from the style table. setField copies the displayed text back into a data node. A tap runs the
 * node's action, and some modes replace the text with Bluetooth or location status.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ble.BluetoothControl;

public class CreatorListItem extends IViewCreator {
    public ImageView _arrow;
    /**
     * Data key whose value controls the row's visibility: "visibile.field" if set, otherwise the
     * row's own "field".
     */
    String _hidden_field;
    /**
     * Chooses a status display in updateInfo; read from the node's "mode" during create.
     */
    String _mode = "";
    TextView _label;
    RelativeLayout _layout;
    AutoFitTextView _text;

    public CreatorListItem() {
        super();
    }


    @Override
    public void changeLang(TreeNode node) {
        _label.setText(Lang.get(_node, "label"));
    }


    @Override
    public int create(int idx, MyRelativeLayout parent, final TreeNode node, Rect rect, float daobase) {
        _vidx = idx;
        _trans = parent.trans();
        _node = node;
        _parent = parent;
        _prect = new Rect(rect);

        _label = new TextView(parent.getContext());
        _layout = new RelativeLayout(parent.getContext());
        _text = new AutoFitTextView(parent.getContext());      // 文字实体控件
        _text.setSizeToFit(true);                      // 文字实体控件
        initSizeFlat();
        _hidden_field = node.get("visibile.field");
        if (_hidden_field.isEmpty()) {
            _hidden_field = node.get("field");
        }

        float txwei = (daobase<0.1)?0.33f:daobase;
        styleLabel(_label);
        styleFieldLabel(_text);
        styleListBackground(_layout, rect);
        styleSeparator(_layout, rect);
        addListIcon(_layout, rect);
        addListArrow(_layout, rect);
        setListLabelLayoutParams(_layout, _label, rect, 1.0f);
        setListTextLayoutParams(_layout, _text, rect, txwei);

        _layout.setClickable(true);
        _layout.setOnClickListener(onClick);
        // A non-empty "html" entry replaces the plain "label" and is rendered as HTML.
        if (!Lang.get(node, "html").isEmpty()) {
            _label.setText(Html.fromHtml(Lang.get(node, "html")));
        } else {
            _label.setText(Lang.get(node, "label"));
        }
        RelativeLayout.LayoutParams layp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layp.leftMargin = rect.left;
        layp.topMargin = rect.top;
        layp.width = rect.width();
        layp.height = rect.height();

        // The text falls back from "text" to "desc". If both are empty and no field is set, a
        // single space is used, so the row takes the static-text branch instead of formatting.
        String text = _node.get("text");
        if(text.isEmpty()) {
            text = _node.get("desc");
        }
        if (text.isEmpty() && _node.get("field").isEmpty()) {
            text = " ";
        }
        // Formats the field from a fresh node that holds only the bound value, if the node has a
        // bind; otherwise the node is empty.
        if (text.isEmpty()) {
            TreeNode nnode = new TreeNode();
            if(ViewHelper.hasBind(_node)) {
                String val = ViewHelper.getBind(node);
                nnode.set(node.get("field"), val);
            }
            text = FormatterHelper.get(_node, nnode);
            _text.setText(text);
        } else {
            _text.setText(Lang.get(text));
        }
        parent.addView(_layout, layp);

        _mode = _node.get("mode");
        // Runs after the text is set, so a recognized mode replaces it with the live status.
        updateInfo();
        if(_node.get("hide").equals("1")) {
            _layout.setVisibility(View.GONE);
            return 0;
        }

        return rect.height();
    }

    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Removes the top activity's widget before the row's action runs.
            ConfigActivity.topActivity().removeWidget();
            CmdHelper.viewAction(_vidx, _node, null, _trans);
        }
    };

    /**
     * "btpower" and "authgps" both test isBLEOK (below 0 shows the default entry), and "gpspwoer"
     * tests location services. Any other mode, or an empty one, leaves the text unchanged.
     */
    private void updateInfo() {
        if(_mode == null) {
            return ;
        }
        if (!_mode.isEmpty()) {
            if (_mode.equals("btpower")) {
                int sta = BluetoothControl.isBLEOK(_text.getContext());
                if(sta < 0) {
                    _text.setText(Lang.get("lang.device.dict.openclose_nor.default"));
                } else {
                    _text.setText(Lang.get("lang.device.dict.openclose_nor.1"));
                }
            } else if (_mode.equals("gpspwoer")) {
                boolean sta = Utils.isLocationEnabled();
                if(!sta) {
                    _text.setText(Lang.get("lang.device.dict.openclose_nor.default"));
                } else {
                    _text.setText(Lang.get("lang.device.dict.openclose_nor.1"));
                }
            } else if (_mode.equals("authgps")) {
                int sta = BluetoothControl.isBLEOK(_text.getContext());
                if(sta < 0) {
                    _text.setText(Lang.get("lang.device.dict.auth.default"));
                } else {
                    _text.setText(Lang.get("lang.device.dict.auth.1"));
                }
            }
        }
    }

    @Override
    public boolean setField(TreeNode field) {
        // Writes the currently displayed text into the data node under this row's field. It does
        // nothing when the node is null or the row has no field, and it always returns true.
        String sfd = _node.get("field");
        if(field == null) {
            return true;
        } else if(sfd.isEmpty()) {
            return true;
        } else if(_text != null) {
            String txt = _text.getText().toString();
            field.set(_node.get("field"), txt);
        }
        return true;
    }

    @Override
    public boolean updateField(TreeNode dataField) {
        String fld = _node.get("field");
        TreeNode vsbl = _node.node("visibile");
        String val;

        if(dataField == null) {
            return true;
        } else if(fld.isEmpty()) {
            return true;
        } else if(!_hidden_field.isEmpty()) {
			if(_hidden_field.equals("sysrun.lphone")) {
				_hidden_field = "sysrun.lphone";
			}
            val = dataField.get(_hidden_field);
            // An empty data value looks up "empty" if the visibile table defines it, otherwise
            // "default".
            if (val.isEmpty()) {
                if (!vsbl.get("empty").isEmpty()) {
                    val = "empty";
                } else {
                    val = "default";
                }
            }
            // A value with no entry falls back to "default". For example, with visibile {1:
            // "true", default: "0"} and data value "2", isval becomes "0": the row is hidden and
            // the method returns without updating the text. If even default is empty, visibility
            // is left as it is.
            String isval = vsbl.get(val);
            if (isval.isEmpty()) {
                val = "default";
                isval = vsbl.get(val);
            }
            if (isval.equals("1") || isval.equals("true")) {
                if (_layout.getVisibility() == View.GONE) {
                    _layout.setVisibility(View.VISIBLE);
                }
            } else if(!isval.isEmpty()) {
            	if (_layout.getVisibility() == View.VISIBLE) {
					_layout.setVisibility(View.GONE);
				}
				return true;
            }
        }

        if(_text != null) {
            // The bound value is written into the caller's data node before formatting, so the
            // formatter and later readers see it.
            if(ViewHelper.hasBind(_node)) {
                val = ViewHelper.getBind(_node);
                dataField.set(_node.get("field"), val);
            }
            // The displayed value is prefix + formatted field + suffix, using the localized
            // "field_prefix" and "field_subfix".
            String prev = Lang.get(_node, "field_prefix");
            val = prev + FormatterHelper.get(_node, dataField);
            prev = Lang.get(_node, "field_subfix");
            val += prev;
            _text.setText(val);

            // The style key comes from the data value named by "stylefield", then from
            // "style.defclr", then from "def". For example, value "warn" reads "style.warn.color"
            // and, if that is missing, falls back to "style.def.color".
            if(!_node.get("stylefield").isEmpty()) {
                val = dataField.get(_node.get("stylefield"));
                if(val.isEmpty()) {
                    val = _node.get("style.defclr");
                }
                if(val.isEmpty()) {
                    val = "def";
                }
                String color = _node.get("style."+val+".color");
                if(color.isEmpty()) {
                    color = _node.get("style.def.color");
                }
                if(!color.isEmpty()) {
                    _text.setTextColor(DensityUtil.getRgb(color));
                }
            }
        }
        return true;
    }


    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public void viewDidAppear() {}
}

/*
 * Builds an image view with a centred text label laid over it, both sharing the bounds computed by
 * the base class's initSize. create chooses the picture from a device icon name, a fixed image or
 * a layer drawable, then styles the label's colour, size and font. updateField later toggles
 * visibility from a data field. It also swaps the picture, either by device icon or by a lookup
 * keyed on one or more data values, and _simg remembers the last name so an unchanged image is not
 * reloaded. create must run first, since it builds the views the other methods use.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgLab extends IViewCreator {
    int _idx, _input;
    String _sbg, _simg;
    LImageView _view;

    TextView _label;
    /**
     * _act holds the node's "actions" subtree.
     */
    TreeNode _act;

    @Override
    public void onResize() {
        super.initSize();
        RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        prm.leftMargin = (int) il;
        prm.topMargin = (int) it;
        prm.width = (int) iw;
        prm.height = (int) ih;
        _view.setLayoutParams(prm);
        // The label reuses the image's layout params, so both stay exactly on top of each other.
        _label.setLayoutParams(prm);
    }

    @Override
    public int create(int idx, MyRelativeLayout par, TreeNode node, Rect bd, float sc) {
        super.create(idx, par, node, bd, sc);
        _view = new LImageView(par.getContext());
        _label = new TextView(par.getContext());

        _prect = new Rect(bd);
        _node = node;
        _parent = par;
        super.initSize();

        _idx = idx;
        _act = _node.node("actions");

        RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        prm.leftMargin = (int) il;
        prm.topMargin = (int) it;
        prm.width = (int) iw;
        prm.height = (int) ih;

        // visibility
        _simg = node.get("visibile.default");
        if (!_simg.equals("1")) {
            _view.setVisibility(View.GONE);
        }

        // image
        _sbg = node.get("image.flush");
        _simg = node.get("image.default");
        if (!_node.get("style.dimage.mode").isEmpty()) {
            if (_node.get("style.dimage.mode").equals("swap")) {
                // In "swap" mode the icon id comes from the swap data, otherwise from the current
                // device. An empty id or "0" becomes "def". Example: prefix "dev_" with id "3"
                // gives "dev_3.png".
                _simg = UtilsApp.gsSwap().get("dicon");
                if (_simg.isEmpty() || _simg.equals("0")) _simg = "def";
                _simg = _node.get("style.dimage.prefix") + _simg + ".png";
                _view.setImage(_simg);
            } else if (UtilsField.curdev() != null) {
                _simg = UtilsField.curdev().get("dicon");
                if (_simg.isEmpty() || _simg.equals("0")) _simg = "def";
                _simg = _node.get("style.dimage.prefix") + _simg + ".png";
                _view.setImage(_simg);
            }
        } else if (!_simg.isEmpty()) {
            _view.setImage(_simg);
        } else if (_node.has("style.layer")) {
            _view.setBackground(DensityUtil.getLayer(_node.node("style.layer")));
        }

        // A later "alpha" of 0.1 or more overrides the "style.alpha" value.
        if (_node.has("style.alpha")) _view.setAlpha(_node.getFloat("style.alpha"));


        if (_node.getFloat("alpha") >= 0.1) _view.setAlpha(_node.getFloat("alpha"));
        if (_node.has("label")) {
            String bg = _node.get("label.color.default");
            if (!bg.isEmpty()) {
                _label.setTextColor(DensityUtil.getRgb(bg));
            } else {
                _label.setTextColor(par.getContext().getResources().getColor(android.R.color.black));
            }
            if (!_node.get("label.size").isEmpty()) {
                // A size below 1 is a fraction of the parent height in dip. Example: 0.5 of a
                // 40-dip height gives 20. This call uses setTextSize's default unit, while larger
                // values are used directly as dip.
                if (_node.getDouble("label.size") < 1) {
                    _label.setTextSize((float) (DensityUtil.px2dip(par.getContext(), bd.height()) * _node.getDouble("label.size")));
                } else {
                    _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) _node.getDouble("label.size"));
                }
            } else {
                // Without a size, the text is 0.32 of the height. Example: 50 dip gives 16, but 30
                // dip gives 9.6, so the size is 12. The threshold 12.8 is 40 dip × 0.32, so a
                // height of exactly 40 dip also gets 12.
                if ((DensityUtil.px2dip(par.getContext(), bd.height()) * 0.32) > 12.8) {
                    _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (DensityUtil.px2dip(par.getContext(), bd.height()) * 0.32));
                } else {
                    _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
                }
            }
        } else {
            _label.setTextColor(par.getContext().getResources().getColor(android.R.color.black));
        }
        String font = _node.get("label.font");
        if (!font.isEmpty()) {
            Typeface tf = FontUtil.getFont(par.getContext(), font);
            if (tf != null) {
                _label.setTypeface(tf);
            }
        }
        _label.setText(_node.get("label.default"));
        _label.setGravity(Gravity.CENTER);

        par.addView(_view, prm);
        par.addView(_label, prm);

        // The image height is reported back to the caller only when "hasspace" is "1"; otherwise
        // 0.
        return (node.get("hasspace").equals("1")) ? (int) ih : 0;
    }

    @Override
    public boolean setField(TreeNode json) {
        return true;
    }

    @Override
    public void changeLang(TreeNode json) {
    }

    @Override
    public boolean updateField(TreeNode json) {
        TreeNode node;
        int i;
        String m, v, name = "";

        node = _node.node("visibile");

        String field = _node.get("field");
        if (json == null) return false;

        // Device-icon mode bypasses the visibility tables entirely and always produces a name,
        // unless the mode is not "swap" and no current device exists.
        if (!_node.get("style.dimage.mode").isEmpty()) {
            if (_node.get("style.dimage.mode").equals("swap")) {
                // In swap mode the icon id comes from the incoming data, while create read it from
                // the swap store.
                m = json.get("dicon");
                if (m.isEmpty() || m.equals("0")) m = "def";
                name = _node.get("style.dimage.prefix") + m + ".png";
            } else if (UtilsField.curdev() != null) {
                m = UtilsField.curdev().get("dicon");
                if (m.isEmpty() || m.equals("0")) m = "def";
                name = _node.get("style.dimage.prefix") + m + ".png";
            }
        } else {
            // visible is set only inside the field branch, so a node without "field" returns below
            // without changing the image.
            boolean visible = false;
            if (!field.isEmpty()) {
                v = json.get(field);
                if (v.isEmpty()) {
                    if (!node.get("empty").isEmpty()) {
                        v = "empty";
                    } else {
                        v = "default";
                    }
                }
                v = node.get(v);
                if (v.isEmpty()) v = node.get("default");
                if (v.equals("1") || v.equalsIgnoreCase("true")) {
                    if (_view.getVisibility() != View.VISIBLE) {
                        _view.setVisibility(View.VISIBLE);
                    }
                    visible = true;
                } else {
                    if (_view.getVisibility() != View.GONE) {
                        _view.setVisibility(View.GONE);
                    }
                }
            }
            if (!visible) return true;

            // name: concatenated values of field, field1, field2, ... while set
            node = _node.node("image");
            field = _node.get("field");
            // Example: with field "mode" and field1 "speed", the data values "a" and "2" give
            // "a2", stopping at the first numbered field whose data value is empty.
            for (i = 0, m = field; ; ) {
                name += json.get(m);
                m = _node.get("field" + ++i);
                if (json.get(m).isEmpty()) break;
            }
            if (name.isEmpty()) name = "default";
            // The joined name selects an entry in the "image" table, falling back to "default".
            name = node.get(name);
            if (name.isEmpty()) name = node.get("default");
        }

        if (!name.isEmpty()) {
            // Comparing with _simg skips setImage when the same image is already shown.
            if (!name.equals(_simg)) {
                _simg = name;
                _view.setImage(name);
            }
        } else {
            // When no name was produced, the background resource is cleared.
            _view.setBackgroundResource(0);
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
}

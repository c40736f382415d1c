/*
 * Builds a TextView label in the parent layout whose text, visibility and style follow bound data.
 * create sizes and styles it, then sets its initial visibility; when the node has a bind value,
 * create also fills the label through updateField. updateField shows or hides the label via the
 * "visibile" table and writes prefix, formatted value and suffix. It also picks an extra style
 * from a data field through updateStyle. onResize rebuilds the shared params, which updateField
 * reapplies on each update.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsMulLabel
    extends IViewCreator {

  TextView _label;
  RelativeLayout.LayoutParams params;
  String _hidden_field;

  @Override
  public void changeLang(TreeNode lang) {
    // Replaces the shown text with the translated "label", including any text written by
    // updateField.
    _label.setText(Lang.get(_node, "label"));
  }

  @Override
  public int create(int idx, final MyRelativeLayout rl, final TreeNode node, Rect rc1, float scale) {
    super.create(idx, rl, node, rc1, scale);
    int rc = 0;

    _label = new TextView(rl.getContext());

    _vidx = idx;
    _trans = rl.trans();

    _prect = new Rect(rc1);
    _node = node;

    _parent = rl;

    initSize();

    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    params.leftMargin = (int) il;
    // The box is moved up 10 pixels and made 20 taller than the computed height, unless height is
    // "match"; in that case the MATCH_PARENT height from the constructor is kept.
    params.topMargin = (int) (it - 10);
    params.width = (int) iw;

    if (_node.get("height").equals("match")) {
      params.bottomMargin = 0;
    } else {
      params.height = (int) ih + 20;
    }

    float fontcap = node.getFloat("fontheight");
    // fontheight under 1 is a fraction of the box height; otherwise it is scaled by the layout's
    // _sx. So ih 40 with 0.5 gives 20 px, and 12 with _sx 2 gives 24 px. This size is used only
    // when style.label.size is empty.
    float fontsize = fontcap < 1 ? ih * fontcap : rl._sx * fontcap;

    _label.setTextColor(rl.getContext().getResources().getColor(android.R.color.black));
    _label.setText(Lang.get(node, "label"));
    _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));

    do {
      if (_node.has("style.label") == true) {
        String color = _node.get("style.label.color");

        if (!color.isEmpty()) {
          int rgb = DensityUtil.getRgb(color);

          _label.setTextColor(rgb);
          break;
        }
      }
    } while (false);

    String font = _node.get("style.label.font");

    if (!(font.isEmpty())) {
      Typeface ff = FontUtil.getFont(rl.getContext(), font);

      if (ff != null) {
        _label.setTypeface(ff);
      }
    }

    if (_node.get("style.label.size").isEmpty() == false) {
      // A size under 1 multiplies the rectangle height converted by DensityUtil.px2dip and is set
      // in sp. A converted height of 100 with size 0.2 gives 20.
      if (_node.getDouble("style.label.size") < 1) {
        double dh = DensityUtil.px2dip(rl.getContext(), rc1.height());
        double dt = _node.getDouble("style.label.size");
        _label.setTextSize((float)(dh * dt));
      } else {
        _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) _node.getDouble("style.label.size"));
      }
    } else {
      _label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
    }

    // Starts hidden unless visibile.default is exactly "1".
    if (node.get("visibile.default").equals("1") == false) {
      _label.setVisibility(View.GONE);
    }

    _hidden_field = node.get("visibile.field");

    if (_hidden_field.isEmpty()) {
      _hidden_field = node.get("field");
    }

    // Must follow the _hidden_field setup because updateField reads it; the bind value goes under
    // the configured field name so it shows at once.
    if (ViewHelper.hasBind(node) == true) {
      TreeNode fakenode = new TreeNode();

      fakenode.set(_node.get("field"), ViewHelper.getBind(node));

      updateField(fakenode);
    }

    rl.addView(_label, params);

    // Returns the label's layout height only when "hasspace" is set; otherwise it returns 0.
    if (_node.has("hasspace")) {
      rc = params.height;
    }

    return rc;
  }

  @Override
  public boolean verify() {
    return false;
  }

  @Override
  public boolean updateField(TreeNode node) {
    String s;
    TreeNode visibile = _node.node("visibile");
    String bind, f, field = _node.get("field");

    // An empty value looks up "empty" if the table defines it, else "default"; an unmatched value
    // also falls back to "default". Only exact "1" or "true" shows the label.
    if (_hidden_field.isEmpty() == false) {
      s = node.get(_hidden_field);

      if (s.isEmpty()) {
        s = visibile.get("empty").isEmpty() ? "default" : "empty";
      }

      s = visibile.get(s);
      if (s.isEmpty()) {
        s = visibile.get("default");
      }

      if (s.equals("1") || s.equals("true")) {
        if (_label.getVisibility() == View.GONE) {
          _label.setVisibility(View.VISIBLE);
        }
      } else {
        if (_label.getVisibility() == View.VISIBLE) {
          _label.setVisibility(View.GONE);
        }
      }
    }

    if (field.isEmpty()) {
      return true;
    }

    if (_label != null) {
      // A configured bind is written into the caller's node under the field name, replacing the
      // incoming value before formatting.
      if (ViewHelper.hasBind(_node) == true) {
        bind = ViewHelper.getBind(_node);
        node.set(_node.get("field"), bind);

        s = Lang.get(_node, "field_prefix") + FormatterHelper.get(_node, node);
        s += Lang.get(_node, "field_subfix");

        _label.setText(s, TextView.BufferType.NORMAL);
        _label.setLayoutParams(params);
      } else {
        s = Lang.get(_node, "field_prefix") + FormatterHelper.get(_node, node);
        s += Lang.get(_node, "field_subfix");

        _label.setText(s, TextView.BufferType.NORMAL);
        _label.setLayoutParams(params);
      }

      // stylefield names a data field whose value selects the subtree "style" plus that value, so
      // "2" selects "style2". Nothing changes when either is empty.
      do {
        f = _node.get("stylefield");
        if (f.isEmpty()) {
          break;
        }

        f = node.get(_node.get("stylefield"));
        if (f.isEmpty()) {
          break;
        }

        updateStyle(node.get(_node.get("stylefield")));
      } while (false);
    }

    return true;
  }

  @Override
  public void onResize() {
    do {
      initSize();

      params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      params.leftMargin = (int) il;
      params.topMargin = (int) (it - 10);
      params.width = (int) iw;

      if (_node.get("height").equals("match")) {
        params.bottomMargin = 0;
      } else {
        params.height = (int) ih + 20;
      }

      _label.setLayoutParams(params);
    } while (false);
  }

  @Override
  public String getLabel() {
    return null;
  }

  @Override
  public boolean setField(TreeNode node) {
    return true;
  }

  public void updateStyle(String style) {
    // Text color falls back to black when the style has no label entry or no color. A background
    // image wins over a layer; with neither, the current background stays.
    if (_node.has("style" + style)) {
      String color;
      TreeNode styles = _node.node("style" + style);

      do {
        if (styles.has("label") == false) {
          _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
          break;
        }

        color = styles.get("label.color");

        if (color.isEmpty() == false) {
          int rgb = DensityUtil.getRgb(color);

          _label.setTextColor(rgb);
          break;
        }

        _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
      } while (false);

      String font = styles.get("label.font");

      if (!(font.isEmpty())) {
        Typeface ff = FontUtil.getFont(_label.getContext(), font);

        if (ff != null) {
          _label.setTypeface(ff);
        }
      }

      String bg = styles.get("label.background");

      if (!bg.isEmpty()) {
        _label.setBackground(AssetsUtil.getDrawable(_label.getContext(), bg));
      } else {
        if (styles.has("label.layer")) {
          _label.setBackground(DensityUtil.getLayer(styles.node("label.layer")));
        }
      }
    }
  }
}

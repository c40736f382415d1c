/*
 * Builds a text label whose displayed field, prefix and subfix switch with the value of another
 * incoming field, named by varfield. create places the label, sizes its text from the parent rect
 * height, and applies colour, font, visibility and an optional left icon; it must run first
 * because the other methods read what it stores. Each updateField call decides visibility first.
 * Then, for a non-empty varfield value, it copies the var.<value> settings into the configuration
 * node itself and renders the formatted value, so later calls and changeLang see the rewritten
 * keys.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsLabelVariant extends IViewCreator {

	AutoFitTextView _label;
	ImageView _img;
	
	/**
	 * Name of the incoming field whose value selects visibility: visibile.field if set, else
	 * field.
	 */
	String _hidden_field;
	
	@Override
	public void changeLang(TreeNode cfgview) {
		// The node's own entry under the field name wins over the translated label, and an empty
		// entry falls back to label.
		if (!Lang.get(_node, "field").isEmpty()) {
			String val = _node.get(_node.get("field"));
			if (!val.isEmpty())
				_label.setText(val);
			else
				_label.setText(Lang.get(_node, "label"));
		} else
			_label.setText(Lang.get(_node, "label"));
	}

	@Override
	public void onResize() {
		initSize();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		_label.setLayoutParams(lp);
	}

	@Override
	public int create(int i, MyRelativeLayout parent, TreeNode node, Rect prect,
			float ratio) {
		super.create(i, parent, node, prect, ratio);

		_label = new AutoFitTextView(parent.getContext());
		_vidx = i;
		_trans = parent.trans();
		_prect = new Rect(prect);
		_node = node;
		_parent = parent;

		initSize();

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;

		// Alignment comes from the style.label subtree.
		_label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
		_label.setTextSize(DensityUtil.px2dip(parent.getContext(), ih));
		if (!Lang.get(node, "field").isEmpty()) {
			String val = node.get(node.get("field"));
			if (!val.isEmpty())
				_label.setText(val);
			else
				_label.setText(Lang.get(node, "label"));
		} else
			_label.setText(Lang.get(node, "label"));

		// The final text size is the parent rect height in dip times style.label.size, or times
		// 0.7 when unset, so a 50dip parent gives 35dip. This replaces the size set above.
		if (!_node.get("style.label.size").isEmpty())
			_label.setTextSize((float) (DensityUtil.px2dip(parent.getContext(),
							prect.height()) * _node.getDouble("style.label.size")));
		else
			_label.setTextSize((float) (DensityUtil.px2dip(parent.getContext(),
							prect.height()) * 0.7));

		// Colour is black unless style.label has a color entry.
		if (_node.has("style.label")) {
			String clrLabel = _node.get("style.label.color");
			if (!clrLabel.isEmpty()) {
				_label.setTextColor(DensityUtil.getRgb(clrLabel));
			} else {
				_label.setTextColor(parent.getContext().getResources()
						.getColor(android.R.color.black));
			}
		} else {
			_label.setTextColor(parent.getContext().getResources()
					.getColor(android.R.color.black));
		}

		String font = _node.get("style.label.font");
		if (!font.isEmpty()) {
			Typeface tf = FontUtil.getFont(parent.getContext(), font);
			if (tf != null) {
				_label.setTypeface(tf);
			}
		}

		if (!node.get("visibile.default").equals("1"))
			_label.setVisibility(View.GONE);

		// Must be set before the bind update below, because updateField reads it.
		_hidden_field = node.get("visibile.field");
		if (_hidden_field.isEmpty())
			_hidden_field = node.get("field");

		// A bound value goes through updateField at creation, but it renders only if the varfield
		// lookup on this one-entry node is non-empty.
		if (ViewHelper.hasBind(node)) {
			TreeNode nodeField = new TreeNode();
			nodeField.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(nodeField);
		}
		
		String strIcon = _node.get("icon");
		// Same icon geometry as the plain label: a square 0.6 of the parent height, inset 0.1,
		// with the label shifted 0.7 to the right.
		if (!strIcon.isEmpty()) {
			RelativeLayout.LayoutParams lpI = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			lpI.topMargin = (int) (lp.topMargin + prect.height() * 0);
			lpI.width = (int) (prect.height() * 0.6);
			lpI.height = (int) (prect.height() * 0.6F);

			lpI.leftMargin = (int) (lp.leftMargin + prect.height() * 0.1);
			lp.leftMargin = (int) (lp.leftMargin + prect.height() * 0.7);
			
			_img = new ImageView(parent.getContext());
			_img.setBackground(AssetsUtil.getDrawable(
					ConfigActivity._mainActivity, strIcon));

			parent.addView(_img, lpI);
		}

		parent.addView(_label, lp);
			
		if (_node.has("hasspace"))
			return lp.height;
		return 0;
	}

	/**
	 * Changes nothing unless a style+varval subtree exists. Within it, colour falls back to black
	 * when no label colour is set, and font and background change only when configured.
	 */
	public void updateStyle(String varval) {
		if (_node.has("style" + varval)) {
			TreeNode styleNode = _node.node("style" + varval);

			if (styleNode.has("label")) {
				String clrLabel = styleNode.get("label.color");
				if (!clrLabel.isEmpty()) {
					_label.setTextColor(DensityUtil.getRgb(clrLabel));
				} else {
					_label.setTextColor(_label.getContext().getResources()
							.getColor(android.R.color.black));
				}
			} else {
				_label.setTextColor(_label.getContext().getResources()
						.getColor(android.R.color.black));
			}

			String font = styleNode.get("label.font");
			if (!font.isEmpty()) {
				Typeface tf = FontUtil.getFont(_label.getContext(), font);
				if (tf != null) {
					_label.setTypeface(tf);
				}
			}

			String strBack = styleNode.get("label.background");
			if (!strBack.isEmpty()) {
				_label.setBackground(AssetsUtil.getDrawable(
						_label.getContext(), strBack));
			} else if (styleNode.has("label.layer")) {
				_label.setBackground(DensityUtil
						.getLayer(styleNode.node("label.layer")));
			}

		}
	}
	
	@Override
	public boolean setField(TreeNode nodeField) {
		// Reports nothing back and always succeeds.
		return true;
	}

	@Override
	public boolean updateField(TreeNode nodeField) {
		TreeNode nodeVisible = _node.node("visibile");
		String varField = _node.get("varfield");

		if (nodeField == null) {
			return true;
		}

		// The varfield value picks the variant. An empty value ends the call right after
		// visibility is set.
		String varVal = nodeField.get(varField);
		// 显示字段修改
		if (!_hidden_field.isEmpty()) {
			String fieldValue = nodeField.get(_hidden_field);

			if (fieldValue.isEmpty()) {
				if (!nodeVisible.get("empty").isEmpty()) {
					fieldValue = "empty";
				} else
					fieldValue = "default";
			}
			String fieldVisible = nodeVisible.get(fieldValue);
			if (fieldVisible.isEmpty()) {
				fieldVisible = nodeVisible.get("default");
			}

			if (fieldVisible.equals("1") || fieldVisible.equals("true")) {
				if (_label.getVisibility() == View.GONE)
					_label.setVisibility(View.VISIBLE);
			} else {
				// Unlike the plain label, a hidden label still goes on to update its text.
				if (_label.getVisibility() == View.VISIBLE)
					_label.setVisibility(View.GONE);
			}
		}

		if (varVal.isEmpty())
			return true;
		
		if (_label != null) {			
			// With a bind, the bound value is formatted under the current field and the variant
			// keys are not copied.
			if (ViewHelper.hasBind(_node)) {
				String bind = ViewHelper.getBind(_node);
				nodeField.set(_node.get("field"), bind);				
				
				String labelstring = Lang.get(_node, "field_prefix")
						+ FormatterHelper.get(_node, nodeField);
				labelstring = labelstring + Lang.get(_node, "field_subfix");
				_label.setText(labelstring);
			} else {
				// Overwrites field, prefix and subfix in the config node itself. Example: varfield
				// mode with value a makes var.a.field, var.a.field_prefix and var.a.field_subfix
				// the current keys from now on, including in changeLang.
				_node.set("field", _node.get("var." + varVal + ".field"));
				_node.set("field_prefix",
					_node.get("var." + varVal + ".field_prefix"));
				_node.set("field_subfix",
					_node.get("var." + varVal + ".field_subfix"));

				String labelstring = Lang.get(_node, "field_prefix")
					+ FormatterHelper.get(_node, nodeField);
				labelstring = labelstring + Lang.get(_node, "field_subfix");
				_label.setText(labelstring);
			}
			
			// The style is keyed by the stylefield value and applied after the text; with no
			// matching style subtree, updateStyle leaves the look unchanged.
			if (!_node.get("stylefield").isEmpty()) {
				String fieldValue = nodeField.get(_node.get("stylefield"));
				if (!fieldValue.isEmpty()) {
					updateStyle(nodeField.get(_node.get("stylefield")));
				}
			}
		}
		return true;
	}

	@Override
	public boolean verify() {
		// Never passes verification; getLabel below always returns null.
		return false;
	}

	@Override
	public String getLabel() {
		return null;
	}
}

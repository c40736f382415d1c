/*
 * Builds and updates a single-line auto-fitting text label from a configuration TreeNode,
 * optionally with an icon to its left. create sizes and places the view, then sets its first text,
 * style and visibility, and stores the field name that drives visibility; it must run first
 * because the other methods read what it stores. updateField takes a node of live field values and
 * works in order: it decides visibility, applies a value-keyed style and temperature or voltage
 * colouring, and renders the formatted value. setField reports the last rendered value back,
 * changeLang reapplies the static label text and onResize repeats the layout.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsLabel extends IViewCreator {
	AutoFitTextView _label;
	
	ImageView _img;
	/**
	 * Name of the incoming field whose value selects visibility: visibile.field if set, else
	 * field.
	 */
	String _hidden_field;
	/**
	 * Last value rendered by updateField, or defval at creation; setField writes it out under the
	 * field name.
	 */
	String _sval = "";
	int _vid;
	
	@Override
	public void changeLang(TreeNode cfgview) {
		// Labels marked version 1 show the app version set in create, and language changes leave
		// that text alone.
		if (_node.get("version").equals("1"))
			return;
		// When a field is configured, the node's own entry under that field name wins; an empty
		// entry falls back to the composed label text.
		String val = Lang.get(_node, "field").isEmpty() ? "" : _node.get(_node.get("field"));
		_label.setText(val.isEmpty() ? labelText() : val);
	}

	/** The label as create shows it: prefix, quota, label, split and subfix, each through Lang. */
	private String labelText() {
		return Lang.get(_node, "field_prefix")
				+ Lang.get(_node, "quota")
				+ Lang.get(_node, "label")
				+ Lang.get(_node, "split")
				+ Lang.get(_node, "field_subfix");
	}

	@Override
	public void onResize() {
		initSize();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		// Applies the same shift of 0.7 of the parent height that create uses when an icon sits
		// left of the label, so the text does not slide under the icon after a resize.
		if (!_node.get("icon").isEmpty())
			lp.leftMargin = (int) (lp.leftMargin + _prect.height() * 0.7);
		_label.setLayoutParams(lp);
	}

	@Override
	public int create(int i, MyRelativeLayout parent, TreeNode node, Rect prect,
			float ratio) {
		super.create(i, parent, node, prect, ratio);

		_label = new AutoFitTextView(parent.getContext());
		_vid = i;
		_gv = _label;
		_vidx = i;
		_trans = parent.trans();
		_prect = new Rect(prect);
		_node = node;
		_parent = parent;

		initSize();

		_label.setLines(1);
		// With a field configured, the composed label is shown only when the node holds no value
		// of its own under that field name; otherwise the text is left for updateField to fill.
		if (!Lang.get(node, "field").isEmpty()) {
			String val = node.get(node.get("field"));
			if (val.isEmpty()) {
				_label.setText(labelText());
			}
		} else {
			if (!_node.get("label").isEmpty()) {
				_label.setText(labelText());
			} else if (!_node.get("html").isEmpty()) {
				_label.setText(Html.fromHtml(_node.get("html")));
			} else if (!_node.get("deftext").isEmpty())
				_label.setText(_node.get("deftext"));
		}

		// Seeds _sval so that setField reports defval before any live update arrives.
		if (_node.has("field") && _sval.isEmpty()) {
			_sval = _node.get("defval");
		}

		// The style node, taken from the app-wide config when stylelink is set, is used here only
		// for the text-size ratio below.
		TreeNode styleNode;
		if (_node.get("stylelink").isEmpty())
			styleNode = _node;
		else {
			styleNode = UtilsApp.gsAppCfg()
					.node(_node.get("stylelink"));
		}

		styleAbsLabel(_label);
		styleListBackground(_label, null);
		if (!node.get("visibile.default").equals("1"))
			_label.setVisibility(View.GONE);

		_label.setSizeToFit(true);
		// The default maximum text size is 75% of the height in dip. A style.label.size strictly
		// between 0.2 and 1 replaces that ratio. For a 40dip height, 0.5 gives 20dip, while 1.2 is
		// ignored and 30dip stays.
		_label.setMaxTextSize(TypedValue.COMPLEX_UNIT_DIP,
				DensityUtil.px2dip(_parent.getContext(), ih) * 0.75F);

		if (!styleNode.get("style.label.size").isEmpty() && styleNode.getDouble("style.label.size") < 1 && 
				styleNode.getDouble("style.label.size") > 0.2f)
			_label.setMaxTextSize(TypedValue.COMPLEX_UNIT_DIP,
					(float) (styleNode.getDouble("style.label.size")*DensityUtil.px2dip(_parent.getContext(), ih)));
		
		// Must be set before the bind update below, because updateField reads it to decide
		// visibility.
		_hidden_field = node.get("visibile.field");
		if (_hidden_field.isEmpty())
			_hidden_field = node.get("field");
		
		// A bound value is pushed through updateField at creation, so the label starts with
		// formatted bound text instead of waiting for the first live update.
		if (ViewHelper.hasBind(node)) {
			TreeNode nodeField = new TreeNode();
			nodeField.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(nodeField);
		}		

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;

		String strIcon = _node.get("icon");
		// The icon is a square 0.6 of the parent rect height, inset 0.1 height from the label's
		// left edge, and the label moves right by 0.7 height. With a 100px parent, the icon is
		// 60×60 at left+10 and the text starts at left+70.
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

		setActions(_label);
		
		// Applied last so it overrides any text set above, including bound text.
		if (_node.get("version").equals("1"))
			_label.setText(Distribute.getAppVersion());
		
		parent.addView(_label, lp);

		// Returns the label height only when hasspace is present, otherwise 0.
		if (_node.has("hasspace"))
			return lp.height;
		return 0;
	}

	/**
	 * Picks the subtree style+varval, falling back to plain style. Text colour goes to black when
	 * that subtree has no label colour. Font and background change only when configured, and an
	 * asset background takes precedence over a layer; otherwise the previous font and background
	 * stay.
	 */
	public void updateStyle(String varval) {
		TreeNode styleNode;
		if (_node.has("style" + varval))
			styleNode = _node.node("style" + varval);
		else
			styleNode = _node.node("style");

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

	@Override
	public boolean setField(TreeNode nodeField) {
		// Acts only after create has run, and writes whatever updateField last rendered, or
		// defval.
		if (_node.has("field") && _label != null)
			nodeField.set(_node.get("field"), _sval);
		return true;
	}

	@Override
	public boolean updateField(TreeNode nodeField) {
		// Returns true on every path, including a null nodeField.
		TreeNode nodeVisible = _node.node("visibile");
		String fieldData = _node.get("field");

		if (nodeField == null) {
			return true;
		}

		// 显示字段修改
		if (!_hidden_field.isEmpty()) {
			if (_hidden_field.equals("sysrun.lphone")) {
				_hidden_field = "sysrun.lphone";
			}
			String fieldValue = nodeField.get(_hidden_field);

			// An empty value maps to the visibile.empty rule when one is configured, else straight
			// to visibile.default.
			if (fieldValue.isEmpty()) {
				if (!nodeVisible.get("empty").isEmpty()) {
					fieldValue = "empty";
				} else
					fieldValue = "default";
			}
			// Example: with visibile.on=1 and visibile.default=0, the value on shows the label,
			// while off has no rule of its own, falls to default and hides it.
			String fieldVisible = nodeVisible.get(fieldValue);
			if (fieldVisible.isEmpty()) {
				fieldVisible = nodeVisible.get("default");
			}
			if (fieldVisible.equals("1") || fieldVisible.equals("true")) {
				if (_label.getVisibility() == View.GONE)
					_label.setVisibility(View.VISIBLE);
			} else {
				if (_label.getVisibility() == View.VISIBLE)
					_label.setVisibility(View.GONE);
				// A hidden label stops here, so its text, style and colours are not refreshed
				// while it stays hidden.
				return true;
			}
		}

		String varField = _node.get("stylefield");
		String varVal = nodeField.get(_node.get("stylefield"));

		// The stylefield value selects the style subtree. Threshold colouring runs only after a
		// style was applied, so it overrides that style's colour.
		if (!_node.get("stylefield").isEmpty()) {
			String fieldValue = nodeField.get(_node.get("stylefield"));
			if (!fieldValue.isEmpty()) {
				updateStyle(nodeField.get(_node.get("stylefield")));

				if (_node.get("temp.enable").equals("1")) {
					// Comparisons are strict: with temp.gt 30 and temp.lt 10, 31 gives the gt
					// colour, 5 gives the lt colour, and 30 or 10 give the default. The chosen
					// level is written back into nodeField under temp.field, so the caller's node
					// carries it after this call.
					int iTemp = nodeField.getInt("lloc.temp");
					if (iTemp > _node.getInt("temp.gt")) {
						String val = _node.get("temp.gtclr");
						if (!val.isEmpty()) {
							_label.setTextColor(DensityUtil.getRgb(val));
						}
						
						val = _node.get("temp.field");
						if (!val.isEmpty()) {
							nodeField.set(val, _node.get("temp.gtlevel"));
						}
					} else if (iTemp < _node.getInt("temp.lt")) {
						String val = _node.get("temp.ltclr");
						if (!val.isEmpty()) {
							_label.setTextColor(DensityUtil.getRgb(val));
						}
						val = _node.get("temp.field");
						if (!val.isEmpty()) {
							nodeField.set(val, _node.get("temp.ltlevel"));
						}
					} else {
						String val = _node.get("temp.defclr");
						if (!val.isEmpty()) {
							_label.setTextColor(DensityUtil.getRgb(val));
						}			
						val = _node.get("temp.field");
						if (!val.isEmpty()) {
							nodeField.set(val, _node.get("temp.deflevel"));
						}
					}
				} else if (_node.get("volt.enable").equals("1")) {
					int iVolt = nodeField.getInt("lloc.volt");
					if (iVolt > _node.getInt("volt.gt")) {
						String val = _node.get("volt.gtclr");
						if (!val.isEmpty()) {
							_label.setTextColor(DensityUtil.getRgb(val));
						}
						val = _node.get("volt.field");
						if (!val.isEmpty()) {
							nodeField.set(val, _node.get("volt.gtlevel"));
						}
					} else {
						String val = _node.get("volt.defclr");
						if (!val.isEmpty()) {
							_label.setTextColor(DensityUtil.getRgb(val));
						}
						val = _node.get("volt.field");
						if (!val.isEmpty()) {
							nodeField.set(val, _node.get("volt.deflevel"));
						}
					}
				}
			}
		}
		
		// Without a field the label keeps its static text; only visibility and style were updated.
		if (fieldData.isEmpty())
			return true;

		if (_label != null) {
			if (_node.get("version").equals("1")) {
				return true;
			}
			
			// A bound value replaces whatever arrived for this field, before formatting.
			if (ViewHelper.hasBind(_node)) {
				String sSel = ViewHelper.getBind(_node);				
				nodeField.set(_node.get("field"), sSel);
			}

			// FormatterHelper.get builds the display text from the node and the values. An empty
			// result shows defval instead, and _sval keeps it for setField.
			String fieldValue = FormatterHelper.get(_node, nodeField);
			if (fieldValue.isEmpty())
				fieldValue = _node.get("defval");

			_sval = fieldValue;
			
			if (_node.get("html").isEmpty()) {
				// Unlike the static text, label and split are left out and the value takes their
				// place.
				String labelstring = Lang.get(_node, "field_prefix")
						+ Lang.get(_node, "quota") + fieldValue
						+ Lang.get(_node, "field_subfix");
				_label.setText(labelstring);

				// Threshold colouring repeats here after the text is set, independent of
				// stylefield, so it applies even when no style field is configured; it uses the
				// same strict comparisons and write-back as above.
				if (_node.get("temp.enable").equals("1")) {
					int iTemp = nodeField.getInt("lloc.temp");
					if (iTemp > _node.getInt("temp.gt")) {
						String val = _node.get("temp.gtclr");
						if (!val.isEmpty()) {
							_label.setTextColor(DensityUtil.getRgb(val));
						}
						
						val = _node.get("temp.field");
						if (!val.isEmpty()) {
							nodeField.set(val, _node.get("temp.gtlevel"));
						}
					} else if (iTemp < _node.getInt("temp.lt")) {
						String val = _node.get("temp.ltclr");
						if (!val.isEmpty()) {
							_label.setTextColor(DensityUtil.getRgb(val));
						}
						val = _node.get("temp.field");
						if (!val.isEmpty()) {
							nodeField.set(val, _node.get("temp.ltlevel"));
						}
					} else {
						String val = _node.get("temp.defclr");
						if (!val.isEmpty()) {
							_label.setTextColor(DensityUtil.getRgb(val));
						}			
						val = _node.get("temp.field");
						if (!val.isEmpty()) {
							nodeField.set(val, _node.get("temp.deflevel"));
						}
					}
				} else if (_node.get("volt.enable").equals("1")) {
					int iVolt = nodeField.getInt("lloc.volt");
					if (iVolt > _node.getInt("volt.gt")) {
						String val = _node.get("volt.gtclr");
						if (!val.isEmpty()) {
							_label.setTextColor(DensityUtil.getRgb(val));
						}
						val = _node.get("volt.field");
						if (!val.isEmpty()) {
							nodeField.set(val, _node.get("volt.gtlevel"));
						}
					} else {
						String val = _node.get("volt.defclr");
						if (!val.isEmpty()) {
							_label.setTextColor(DensityUtil.getRgb(val));
						}
						val = _node.get("volt.field");
						if (!val.isEmpty()) {
							nodeField.set(val, _node.get("volt.deflevel"));
						}
					}
				}
			} else {
				String labelstring = Lang.get(_node, "field_prefix")
						+ Lang.get(_node, "quota") + fieldValue
						+ Lang.get(_node, "field_subfix");
				_label.setText(labelstring);

				// html is a format pattern with three %s slots: prefix plus the raw quota, the
				// value, and the subfix. Example: pattern <b>%s</b>%s%s with prefix T, quota :,
				// value 25 and subfix C gives <b>T:</b>25C. If formatting throws, the plain text
				// set just above stays.
				try {
					String newtext = String.format(_node.get("html"),
							Lang.get(_node, "field_prefix")
									+ _node.get("quota"), fieldValue,
							Lang.get(_node, "field_subfix"));
					_label.setText(Html.fromHtml(newtext));
				} catch (Exception e) {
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

/*
 * Builds a multi-line text box with a caption label placed above it inside the given rect, styles
 * both from the node's "style" settings or from a linked style node, and copies the box's text to
 * and from a TreeNode. create must run first, because every other method reads the _node, _label
 * and _text it stores. updateField fills the box from a data node under the key named by "field",
 * setField writes the text back under that key, and saveField pushes it to the node's bind.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorTextArea extends IViewCreator{
	int _input;
	TextView _label;
	EditText _text;
	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		float fontRate = node.getFloat("scale");
		// labelHeight is converted from dip to pixels here, and all the geometry and text sizes
		// below are derived from it.
		float labelHeight = DensityUtil.dip2px(parent.getContext(), node.getFloat("labelheight"));
		_node = node;//保存结点
		int	fontSize = 0;//字体大小:0标准,-1小,1大
		if (fontRate < 0.01)
			fontSize = -1;
		else if (fontRate == 0.01)
			fontSize = 0;
		else {
			fontSize = 1;
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The label is inset by 0.3 × labelHeight on each side and is 0.7 × labelHeight tall; with
		// labelHeight 100px and a rect at left 0, width 500, the label sits at left 30 with width
		// 440 and height 70.
		layoutParams.leftMargin = (int) (rect.left+labelHeight*0.3);
		layoutParams.topMargin = rect.top ;
		layoutParams.width =(int)(rect.width()-labelHeight*0.6);
		layoutParams.height = (int)(labelHeight*0.7);
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams2.leftMargin = (int) (rect.left+labelHeight*0.3);
		layoutParams2.width =(int)(rect.width()-labelHeight*0.6);
		// The box starts 0.8 label heights below the rect top and leaves 0.5 label heights free at
		// the bottom; with rect height 400 and labelHeight 100, it gets top 80 and height 270,
		// ending at 350.
		layoutParams2.topMargin = (int) (rect.top + labelHeight*0.8);
		layoutParams2.height =(int)(rect.height()-labelHeight*1.3);

		_label = new TextView(parent.getContext());
		_text = new EditText(parent.getContext());
		_label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
		_label.setText(Lang.get(node, "label"));
		// Label and box share one text size of 0.32 × the label height in dip, so both scale
		// together with "labelheight".
		_label.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), labelHeight) * 0.32));
		_label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		_text.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), labelHeight) * 0.32));
		_text.setGravity(Gravity.LEFT | Gravity.TOP);
		_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		_text.setMinLines(10);

		// 样式
		TreeNode anode = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));
		if(anode.has("style.label")){
			String c=anode.get("style.label.color");
			if(!c.isEmpty()){
				_label.setTextColor(DensityUtil.getRgb(c));
			}
			String f=anode.get("style.label.font");
			if(!f.isEmpty()){
				Typeface type = FontUtil.getFont(parent.getContext(), f);
				if(type!=null){
					_label.setTypeface(type);
				}
			}
		}

		if(anode.has("style.text")){
			String len=anode.get("style.text.length");
			if(!len.isEmpty()){
				// The length must be a plain integer string, since Integer.parseInt throws on
				// anything else.
				_text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Integer.parseInt(len))});  //最大长度
			}
			String c=anode.get("style.text.color");
			if(!c.isEmpty()){
				_text.setTextColor(DensityUtil.getRgb(c));
			}
			String bg=anode.get("style.text.background");
			// Layer mode "draw" takes priority, and style.text.background is then ignored.
			if(anode.get("style.layer.mode").equals("draw")){
				_text.setBackground(DensityUtil.getLayer(anode.node("style.layer")));
			}else {
				if(bg.equalsIgnoreCase("transparent"))
					_text.setBackgroundResource(R.drawable.transparent);
				else if (!bg.isEmpty()) {
					// A leading '@' marks a resource name that is looked up to an id, and an id of
					// 0 or less leaves the default background; any other value is loaded as an
					// asset drawable.
					if (bg.charAt(0) == '@') {
						int drawId = ResUtil.getDraw(bg);
						if (drawId > 0)
							_text.setBackgroundResource(drawId);
					} else {
						_text.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity,bg));
					}
				}
			}
			String f=anode.get("style.text.font");
			if(!f.isEmpty()){
				Typeface type = FontUtil.getFont(parent.getContext(), f);
				if(type!=null){
					_text.setTypeface(type);
				}
			}
		}

		// A bound value is routed through updateField, so it lands in the box through the same
		// field-key mapping used for data nodes.
		if(ViewHelper.hasBind(node)){
			TreeNode snode = new TreeNode();
			snode.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(snode);
		}
		parent.addView(_label,layoutParams);
		parent.addView(_text,layoutParams2);
		// The full rect height is returned as the space this view used.
		return rect.height();
	}

	@Override
	public boolean setField(TreeNode anode) {
		if(_text==null){
			return false;
		}
		// In the password branch, text shorter than 6 characters is stored as typed, and anything
		// longer is stored in its Password.encode form.
		if(_input==InputType.TYPE_TEXT_VARIATION_PASSWORD){
			if(_text.getText().length()<6)
				anode.set(_node.get("field"),_text.getText().toString());
			else
				anode.set(_node.get("field"), Password.encode(_text.getText().toString()));
		}
		else {
			anode.set(_node.get("field"),_text.getText().toString());
		}
		return true;
	}
	@Override
	public boolean verify() {
		return false;
	}
	@Override
	public void changeLang(TreeNode anode) {
		_label.setText(Lang.get(_node, "label"));
	}
	@Override
	public void saveField(){
		if(ViewHelper.hasBind(_node)){
			ViewHelper.setBind(_node,_text.getText().toString());
		}
	}
	@Override
	public boolean updateField(TreeNode anode) {
		if(_text==null || anode==null){
			return false;
		}
		// A password value is never shown; the box is cleared instead.
		if(_input!=InputType.TYPE_TEXT_VARIATION_PASSWORD){
			_text.setText(anode.get(_node.get("field")));
		}
		else {
			_text.setText("");
		}
		return true;
	}

	@Override
	public String getLabel() {
		// This returns the field key, not the caption text.
		return _node.get("field");
	}
}

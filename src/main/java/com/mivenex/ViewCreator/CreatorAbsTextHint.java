/*
 * Builds a single-line text input, optionally with a square icon, inside a MyRelativeLayout, and
 * moves its text to and from TreeNode records. create sizes the input with initSize and picks
 * plain or password input from the node's "input" key. It can prefill the input from UtilsVar
 * under "field."+initload. updateField fills the box from a record, and setField writes it back
 * under the configured field name.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;

public class CreatorAbsTextHint extends IViewCreator{
	EditText _text;
	
	ImageView _img;	
	String _field;
	
	/**
	 * Holds TYPE_TEXT_VARIATION_PASSWORD for password inputs and stays 0 otherwise; updateField
	 * and setField branch on it.
	 */
	int _input;
	
	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float ratio) {
		int ems = DensityUtil.dip2px(parent.getContext(), node.getInt("style.text.ems"));
		_node = node;
		_text = new EditText(parent.getContext() );
		
		super.create(vidx, parent, node, rect, ratio);
		
		_vidx = vidx;
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		_parent = parent;
		
		initSize();
		LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp1.leftMargin = (int) il;
		lp1.topMargin = (int) it;
		lp1.width = (int) iw;
		lp1.height = (int) ih;


		_text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		_field = node.get("field");
		// The match ignores case, so "Password" or "PASSWORD" also selects password input; any
		// other value gives plain text.
		if (node.get("input").compareToIgnoreCase("password") == 0) {
			_input = InputType.TYPE_TEXT_VARIATION_PASSWORD;
			_text.setInputType(InputType.TYPE_CLASS_TEXT|_input);
		} else {
			_text.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		
		_text.setHint(Lang.get(node, "hint"));
		LayoutParams inlp = null;
		String icon = _node.get("icon");
		// The icon is a square 0.7 of the input height, inset from the input's top and left; with
		// ih of 100 it is 70 by 70, placed 10 down and 15 in.
		if (!icon.isEmpty()) { 
			inlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			inlp.topMargin = (int) (lp1.topMargin + ih * 0.1f);
			inlp.width =  (int) (ih * 0.7);
			inlp.height = (int) (ih * 0.7f);
			inlp.leftMargin = (int) (lp1.leftMargin + ((double)ih * 0.15));

			_img = new ImageView(parent.getContext());
			_img.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, icon));
		}
		
		styleText(_text);
		if (!node.get("initload").isEmpty()) {
			String big = UtilsVar.getString("field." + node.get("initload"));
			_text.setText(big);
		}
		parent.addView(_text, lp1);
		// The icon is added after the text, so it draws over it.
		if (_img != null && inlp != null) {
			parent.addView(_img, inlp);
		}
		
		return rect.height();
	}

	@Override
	public void changeLang(TreeNode node) {
		_text.setHint(Lang.get(_node, "hint"));
	}	
	
	@Override
	public String getLabel() {
		return _node.get("field");
	}

	@Override
	public boolean updateField(TreeNode node) {
		if (_text == null) {
			return false;
		}
		
		String str = node.get(_node.get("field"));
		// An empty value in the record falls back to the text last saved under the initload key.
		if (str.isEmpty() && !_node.get("initload").isEmpty()) {
			str = UtilsVar.getString("field." + _node.get("initload"));
		}

		// Password inputs are cleared rather than filled, so a stored value never shows in the
		// box.
		if (_input != InputType.TYPE_TEXT_VARIATION_PASSWORD) {
			_text.setText(str);
		} else {
			_text.setText("");
		}
		return true;
	}

	@Override
	public boolean setField(TreeNode node) {
		if (_text == null || _field.isEmpty() || node == null) {
			return false;
		}
		
		String str = _text.getText().toString();
		// Passwords of six characters or more go through Password.encode; shorter ones are stored
		// as typed.
		if (_input == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
			if (_text.getText().length() < 6) {
				node.set(_field, str);
			} else {
				node.set(_field, Password.encode(str));
			}
		} else {
			node.set(_field, str);
		}
		
		// The saved value is the raw text; password fields are never saved.
		if (!_node.get("initsave").isEmpty() && _input != InputType.TYPE_TEXT_VARIATION_PASSWORD) {
			UtilsVar.setString("field." + _node.get("initsave"), str);
		}
		return true;
	}

	@Override
	public boolean verify() {
		
		return false;
	}
}

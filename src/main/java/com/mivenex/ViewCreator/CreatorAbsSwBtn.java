/*
 * Shows an image button whose images and click action come from a "status" entry in the config,
 * with an optional centred label over it. The status starts as "status.default". updateField picks
 * the entry matching the field's value in the cache and decides visibility from the "visibile"
 * map. A touch-down shows the selected image, and any other touch event shows the normal image. A
 * click sends the current status node as a view action.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsSwBtn extends IViewCreator {
	ImageButton _view;
	TreeNode _act;
	TextView _label;
	/**
	 * _imgNor and _imgSel are the normal and pressed image names of the current status, and
	 * updateField replaces them.
	 */
	String _imgNor,_imgSel;
	
	@Override
	public void changeLang(TreeNode cache) {
		if (!_node.get("label").isEmpty()) {
			_label.setText(Lang.get(_node, "label"));
		}	
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode cfg, Rect rect, float density) {
		super.create(vidx, parent, cfg, rect, density);
		
		_view = new ImageButton(parent.getContext());
		_vidx = vidx;
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = cfg;
		_parent = parent;

		this.initSize();
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);			
		param.leftMargin = (int)il; param.topMargin  = (int)it;
		param.width = (int)iw; param.height = (int)ih; 
		
		_imgNor = _node.get("status.default.normal");
		_imgSel = _node.get("status.default.selected"); 
		_act = _node.node("status.default");
		_view.setBackground(AssetsUtil.getDrawable(_view.getContext(), _imgNor));
		
		// An empty selected image keeps the normal one on press. Returning false lets the click
		// listener still fire.
		_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (!_imgSel.isEmpty()) _view.setBackground(AssetsUtil.getDrawable(_view.getContext(), _imgSel));
				} else
					_view.setBackground(AssetsUtil.getDrawable(_view.getContext(), _imgNor));
				return false;
			}
		});
		_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
	    		if (_act != null) CmdHelper.viewAction(_vidx,_act, null, _trans);						
			}
		});
		
		
		// The button is hidden unless "visibile.default" is exactly "1".
		if (!cfg.get("visibile.default").equals("1")) 
			_view.setVisibility(View.GONE);
		
		parent.addView(_view, param);

		if (!_node.get("label").isEmpty()) {
			_label = new TextView(parent.getContext());
			_label.setText(Lang.get(_node, "label"));
			_label.setGravity(Gravity.CENTER);
			// The label reuses the button's layout params, so it covers the button with its text
			// centred.
			parent.addView(_label, param);
		}
		
		return 0;
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public boolean setField(TreeNode cache) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode cache) {
		// Runs only when a field is configured. The field's cache value picks an entry in
		// "visibile", falling back to "default". For example, cache value "2" with no "visibile.2"
		// uses "visibile.default". Only "1" or "true" shows the button.
		int visible = 0;
		TreeNode node = _node.node("visibile");
		
		String field = _node.get("field");
		if (!field.isEmpty()) {
			field = cache.get(field);
			if (field.isEmpty()) field = "default"; 
			field = node.get(field);
			if (field.isEmpty()) field = node.get("default"); 

			if (field.equals("1") || field.equalsIgnoreCase("true")) {
				_view.setVisibility(View.VISIBLE); visible = 1;
			} else {
				_view.setVisibility(View.GONE); 
			}
			
		}
		
		// Status images, action and label are refreshed only when the button was made visible in
		// this call.
		if (visible > 0) {
			node = _node.node("status");
			field = _node.get("field");
			if (!field.isEmpty()) {
				field = cache.get(field);
				if (field.isEmpty()) field = "default";
				// the action falls back to the default status, the label keeps the field value
				String status = field;
				// If there is no "<value>.normal" under "status", the "default" entry supplies the
				// images and action. The label lookup still uses the raw field value.
				if (node.get(field + ".normal").isEmpty()) status = "default"; 
				_act = node.node(status);

				_imgNor = _act.get("normal");
				_imgSel = _act.get("selected");
				if (!_imgNor.isEmpty()) {
					_view.setBackground(AssetsUtil.getDrawable(_view.getContext(), _imgNor));
				}				

				
				if (!_node.get("label").isEmpty()) {
					// The label key is read from the status entry and then translated against the
					// node. The colour is read from the node under "<value>.color".
					_label.setText(Lang.get(_node, Lang.get(node, field + ".label")));
					if (!_node.get(field + ".color").isEmpty()) {
						_label.setTextColor(DensityUtil.getArgb(_node.get(field + ".color")));
					}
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

/*
 * Builds a toggle switch for a config node and turns user flips into commands, while mirroring the
 * state into a binding as "1" or "0". Programmatic changes go through updateField and
 * exceptinExecute. Both clear _click first, so the change listener ignores them and only real user
 * flips fire actions. A command failure reported through exceptinExecute flips the switch back.
 * setField reports the state to a message under the configured field.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.kyleduo.switchbutton.SwitchButton;

public class CreatorAbsSw extends IViewCreator implements IAction.Delegate  {
	TreeNode ptree;
	SwitchButton _switch;
	RelativeLayout _layout;
	View _line;
	/**
	 * 0 while the code sets the checked state itself, and 1 otherwise. The change listener acts
	 * only when it is 1, and it starts at 0 until updateField finishes once.
	 */
	int _click = 0;
	
	@Override
	public void changeLang(TreeNode cache) {
	}
	
	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode cfg, Rect rect, float density) {
		// Carries the bound value into updateField at the end of create, keyed by the configured
		// field.
		TreeNode param = new TreeNode();
		cfg.getFloat("style.text.ems");
		
		super.create(vidx, parent, cfg, rect, density);

		_vidx = vidx;
		_trans = parent.trans();
		// _prect keeps the outer rectangle, because rect is overwritten below with the inner box
		// and its height becomes the return value.
		_prect = new Rect(rect);
		_node = cfg;
		_parent = parent;
		this.initSize();
		// Rect.set takes left, top, right and bottom.
		rect.set((int)il, (int)it, (int)(il+iw), (int)(it+ih));
		
		_layout = new RelativeLayout(parent.getContext());
		_line = new View(parent.getContext());
		_switch = new SwitchButton(parent.getContext());
		
		// Background choice, first match wins. "transparent" picks a transparent drawable. A value
		// starting with '@' is looked up as a resource and applied only if the id is positive. Any
		// other text loads an asset drawable. With no image, "style.layer" gives press and normal
		// layers, and otherwise a default selector is used.
		String img = _node.get("style.button.background");
		if (img.equalsIgnoreCase("transparent")) {
			_layout.setBackgroundResource(R.drawable.transparent);
		} else if (!img.isEmpty()) {
			if(img.charAt(0) == '@') {
				int id = ResUtil.getDraw(img);		
				if(id > 0) _layout.setBackgroundResource(id);
			} else {
				_layout.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, img));
			}
		} else if (_node.has("style.layer")) {
			// Down, button-press and hover-enter events show the pressed layer, and every other
			// event shows the normal layer. Returning false lets the touch carry on to the
			// layout's other handlers.
			_layout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() == MotionEvent.ACTION_HOVER_ENTER)
						_layout.setBackground(DensityUtil.getLayerPress(_node.node("style.layer")));
					else
						_layout.setBackground(DensityUtil.getLayerStatus(_node.node("style.layer")));					
					return false;
				}
			});
		} else _layout.setBackgroundResource(R.drawable.relative_layout_selector); 
		
		_layout.setClickable(true);
		
		if(!_node.get("separator.color").isEmpty()) _line.setBackgroundColor(DensityUtil.getArgb(_node.get("separator.color")));
		else _line.setBackgroundColor(parent.getResources().getColor(R.color.devide_line));		
				
		
		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);			
		param1.leftMargin = rect.left; param1.topMargin  = rect.top;
		param1.width = rect.width();
		param1.height = rect.height();
		
		RelativeLayout.LayoutParams paramStyle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		
		if(_node.get("style.icon.hide").equals("1")) {			
			paramStyle.leftMargin = (int)(rect.height()*0.1); paramStyle.topMargin = 0;
			paramStyle.width = (int)(rect.width()-rect.height()*0.5f-DensityUtil.dip2px(parent.getContext(), 70));
			paramStyle.height = rect.height();
		} else {
			paramStyle.leftMargin = (int)(rect.height()*1.1); paramStyle.topMargin = 0;
			paramStyle.width = (int)(rect.width()-(rect.height())*1.5f-DensityUtil.dip2px(parent.getContext(), 70));
			paramStyle.height = rect.height();
		}			
		
		RelativeLayout.LayoutParams paramStyleLine = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		paramStyleLine.leftMargin = 0; paramStyleLine.topMargin = rect.height()-1;
		paramStyleLine.width = rect.width(); paramStyleLine.height = rect.height();
		
		RelativeLayout.LayoutParams paramSwitch = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		paramSwitch.leftMargin = rect.width()-DensityUtil.dip2px(parent.getContext(), 70); paramSwitch.topMargin = (int)(rect.height()*0.1);
		paramSwitch.width = DensityUtil.dip2px(parent.getContext(), 50); paramSwitch.height = (int)(rect.height()*0.8);
		
    	
		
		if(_node.get("stylelink").isEmpty()) ptree =  _node;
		else ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
	
		
		ptree.get("style.switch.background").isEmpty();
		_switch.setThumbMargin(-1, -1, -1, -1);
			
		_switch.setAnimationDuration(300);
		_switch.setBackRadius(1.6f);
		_switch.setThumbDrawableRes(R.drawable.ios_thumb_selector);
		_switch.setBackDrawableRes(R.drawable.ios_back_drawable);   
		
		

		
		// The switch is given the full inner rectangle.
		parent.addView(_switch, param1);
		// A bound value is pushed through updateField, which sets the initial state without firing
		// actions and then sets _click to 1.
		if (ViewHelper.hasBind(cfg)) {
			param.set(_node.get("field"), ViewHelper.getBind(cfg));
			updateField(param);
		}
		
		_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(_click == 0) return;
				// "actionon" runs when the switch is checked and "actionoff" runs when it is
				// unchecked, each with this object as delegate. If the matching one is empty, the
				// node itself is sent as a view action with no delegate.
				if (!_node.get("actionon").isEmpty() && isChecked) {
					CmdHelper.ctrlAction(_node.get("actionon"), CreatorAbsSw.this, _vidx,_trans); 	
		        }else if (!_node.get("actionoff").isEmpty() && !isChecked) {
					CmdHelper.ctrlAction(_node.get("actionoff"), CreatorAbsSw.this, _vidx,_trans); 	
		        }else
		        	CmdHelper.viewAction(_vidx,_node, null,_trans);
				
				// The binding takes the new state right away, before any command result comes
				// back.
				if (ViewHelper.hasBind(_node)) {
					if(_switch.isChecked()) ViewHelper.setBind(_node, "1");
					else ViewHelper.setBind(_node, "0");
				}
			}
		});
		
		
		return rect.height();
	}

	@Override
	public boolean verify() {
		return false;
	}
	
	@Override
	public boolean setField(TreeNode msg) {
		if (_switch != null && msg != null) {
			// A null message or an unbuilt switch leaves the message untouched, but the method
			// still returns true.
			if(_switch.isChecked()) msg.set(_node.get("field"), "1");
			else msg.set(_node.get("field"), "0");
		} 
		return true;
	}

	@Override
	public boolean updateField(TreeNode msg) {
		// A binding takes precedence over the message. Only "1" or "Y" count as on, and any other
		// text, including empty, means off.
		if (_switch != null ) {
			String val = "";
			_click = 0;
			if (ViewHelper.hasBind(_node))
				val = ViewHelper.getBind(_node);
			else 
				val = msg.get(_node.get("field"));
			if (val.equals("1") || val.equals("Y")) 
				_switch.setChecked(true);
			else
				_switch.setChecked(false);
			_click = 1;
		}
		return true;	
	}	
	
	@Override
	public void beginExecute(int vidx, TreeNode cmd) {
		
	}

	@Override
	public void finishExecute(int vidx, TreeNode cmd) {
		
	}
	
	@Override
	public void exceptinExecute(int vidx, TreeNode cmd) {
		// The flip runs on the top activity's UI thread because it changes the widget.
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// A failed command flips the switch back. _click is 0 during the flip, so the
            	// listener fires no action; the binding is set to the restored state here.
            	_click = 0;
            	if(_switch.isChecked()) _switch.setChecked(false);
            	else _switch.setChecked(true);
            	if (ViewHelper.hasBind(_node)) ViewHelper.setBind(_node, _switch.isChecked() ? "1" : "0");
            	_click = 1;
            }
    	});
	}

	@Override
	public void endExecute(int vidx, TreeNode cmd) {
		
	}

	@Override
	public String getLabel() {
		return null;
	}
}

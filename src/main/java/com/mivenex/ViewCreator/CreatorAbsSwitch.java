/*
 * Builds a labelled on/off switch row from a TreeNode config: a background layout holding a label,
 * a separator line and a SwitchButton, placed side by side or, when "vertical" is "1", with the
 * switch stacked above the label. The switch state moves as "1"/"0" strings: into the switch
 * through updateField, out through setField, and to a bound value through ViewHelper. A user flip
 * runs the actionon or actionoff command, or a generic view action, with this object as the
 * IAction.Delegate, so exceptinExecute can flip the switch back when the command fails. The _click
 * flag gates the change listener so that setChecked calls made by the code fire no actions.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.kyleduo.switchbutton.SwitchButton;

public class CreatorAbsSwitch extends IViewCreator implements IAction.Delegate
{
	RelativeLayout		_layout;
	View				_line;
	TextView 			_label;
	SwitchButton	 	_switch;
	TreeNode ptree;
	/**
	 * 0 while the code sets the switch itself and 1 otherwise; the listener ignores changes while
	 * it is 0, and it only becomes 1 once updateField or exceptinExecute has run.
	 */
	int					_click = 0;

	@Override
	public int create(final int vidx, final MyRelativeLayout parent, final TreeNode cfg, Rect rect, float scale)
	{					
		// Carries the bound value under the configured field name so updateField can read it as if
		// it were transaction data.
		TreeNode method = new TreeNode();
		super.create(vidx, parent, cfg, rect, scale);
		this._vidx = vidx;
		this._trans = parent.trans();
		// The parent rect is copied here because the next lines overwrite rect with this row's own
		// bounds from initSize; all layout math below and the returned height use those bounds.
		this._prect = new Rect(rect);
		this._node = cfg;
		this._parent = parent;
		this.initSize();
		rect.set((int)il, (int)it, (int)il + (int)iw, (int)it + (int)ih);
		this._label = new TextView(parent.getContext());
		this._layout = new RelativeLayout(parent.getContext());
		this._line = new View(parent.getContext());
		this._switch = new SwitchButton(parent.getContext());
		if (_label == null)
			return -1;
		
        // set back 
		String v = this._node.get("style.button.background");
		// A background value of "transparent", an '@' resource name (used only if it resolves to a
		// positive id) or an asset path sets the background; an empty value falls back to a
		// touch-driven layer or the default selector.
		if (v.equalsIgnoreCase("transparent"))
        	this._layout.setBackgroundResource(R.drawable.transparent);
        else 
        {
			if (!v.isEmpty())
			{
				if (v.charAt(0) == '@')
				{
				    int i = ResUtil.getDraw(v);
				    if (i > 0)
				    	this._layout.setBackgroundResource(i);
				}
				else
					this._layout.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, v));
			}
			else if (_node.has("style.layer"))
			{
		        _layout.setOnTouchListener(new View.OnTouchListener() { 
		            public boolean onTouch(View v, MotionEvent event) 
		            { 
		                // ACTION_DOWN and two other raw action codes show the pressed layer, and
		                // any other event restores the status layer; returning false leaves the
		                // event to normal click handling.
		                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == 11 || event.getAction() == 9) 
		                    _layout.setBackground(DensityUtil.getLayerPress(_node.node("style.layer"))); 
		                else   
		                	_layout.setBackground(DensityUtil.getLayerStatus(_node.node("style.layer"))); 
		                return false; 
		            } 
		         }); 				
			}
			else
				this._layout.setBackgroundResource(R.drawable.relative_layout_selector);				
        }
		
		_layout.setClickable(true);
		
		// separator color
		if (!_node.get("separator.color").isEmpty())
			this._line.setBackgroundColor(DensityUtil.getArgb(_node.get("separator.color")));
		else
			this._line.setBackgroundColor(parent.getResources().getColor(R.color.devide_line));

		// label color
		this._label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
		this._label.setText(Lang.get(cfg, "label"));
		// The text is 32% of the row height in dip; for example, a 100 px row at density 2 is 50
		// dip, which gives 16.
		this._label.setTextSize((float) (DensityUtil.px2dip(
				parent.getContext(),
				rect.height())*0.32));
	
        // layout
		LayoutParams param00 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
		param00.leftMargin = rect.left;
		param00.topMargin = rect.top;
		param00.width = rect.width();
		param00.height = rect.height();
		
		// Label box: with the icon hidden it starts at 0.1×height, otherwise at 1.1×height; both
		// end 0.4×height + 70 dip from the right. Width 600, height 100, density 2 gives left 10 /
		// width 410 or left 110 / width 310, both ending at 420, before the switch at 460.
		LayoutParams param10 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
        if(_node.get("style.icon.hide").equals("1"))
        {
        	param10.leftMargin = (int)(rect.height()*0.1);
        	param10.topMargin = 0;
    		param10.width = (int)(rect.width()-(rect.height()*0.5f)-DensityUtil.dip2px(parent.getContext(), 70));
        	param10.height = rect.height();	
        }
        else
        {
        	param10.leftMargin = (int)(rect.height()*1.1);
        	param10.topMargin = 0;
    		param10.width = (int)(rect.width()-(rect.height()*1.5f)-DensityUtil.dip2px(parent.getContext(), 70));
        	param10.height = rect.height();	
        }
		// Separator line starting on the row's last pixel row.
		LayoutParams param6 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
		param6.leftMargin = 0;
		param6.topMargin = rect.height() - 1;
		param6.width = rect.width();
		param6.height = rect.height();
		// Switch box: 50 dip wide, starting 70 dip from the right edge, inset 10% from the top and
		// 80% of the row height tall (10 and 80 for a 100 px row).
		LayoutParams param7 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
		param7.leftMargin = rect.width() - DensityUtil.dip2px(parent.getContext(), 70);
		param7.topMargin = (int)(rect.height()*0.1);
		param7.width = DensityUtil.dip2px(parent.getContext(), 50);
		param7.height = (int)(rect.height()*0.8);
		
		// style set
		if (_node.get("stylelink").isEmpty())
			ptree = _node;
		else
			ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

		if (ptree.has("style.label"))
		{
			String color = ptree.get("style.label.color");
			if (!color.isEmpty())
				this._label.setTextColor(DensityUtil.getRgb(color));
			String fon = ptree.get("style.label.font");
			if (!fon.isEmpty())
			{
				Typeface tf = FontUtil.getFont(parent.getContext(), fon);
				if (tf != null)
					this._label.setTypeface(tf);
			}			
		}				
		
		if (ptree.has("style.text"))
		{
			String color = ptree.get("style.text.color");
			if (!color.isEmpty())
				this._label.setTextColor(DensityUtil.getRgb(color));
			String c = ptree.get("style.text.background");
			// "clear" removes the layout background and hides the separator.
			if (c.compareToIgnoreCase("clear") == 0)
			{
				this._layout.setBackgroundResource(0);
				_line.setVisibility(View.GONE);
			}
		}
		
		if (ptree.has("style.label"))
		{
			String color = ptree.get("style.label.color");
			if (!color.isEmpty())
				this._label.setTextColor(DensityUtil.getRgb(color));
		}
		
		String c = ptree.get("style.switch.background");
		if (c.isEmpty())
			;
		// set thumb margins
		_switch.setThumbMargin(-1, -1, -1, -1); 
		// set animation duration 
		_switch.setAnimationDuration(300);
		// set corner radius
		_switch.setBackRadius(1.6f);
		// set drawable
		_switch.setThumbDrawableRes(R.drawable.ios_thumb_selector);
		_switch.setBackDrawableRes(R.drawable.ios_back_drawable);

		// vertical?
		if (cfg.get("vertical").equals("1"))
		{
			param7.leftMargin = 0;
			param7.topMargin = 0;
			param7.width = rect.width();
			param7.height = (int)(rect.height()*0.6);
			param10.leftMargin = 0;
			param10.topMargin = (int)(param7.height+rect.height()*0.05f);
			param10.width = rect.width();
			param10.height = (int)(rect.height()*0.35);
			_label.setGravity(Gravity.CENTER_HORIZONTAL);
			if (!_node.get("style.size").isEmpty())
			{			
				// A style.size below 1 is a fraction of the row height in dip; 1 or more is an
				// absolute dip size.
				if (_node.getDouble("style.size") < 1)
				_label.setTextSize((float) (DensityUtil.px2dip(
						parent.getContext(),
						rect.height())*_node.getDouble("style.size")));
				else
					_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  _node.getFloat("style.size"));
			}
			else
			{
				// The default is 60% of the label box height in dip, and results up to 12.8 become
				// 12 dip; for example, 35 px at density 2 is 17.5 dip, ×0.6 = 10.5, so 12 is used.
				if (DensityUtil.px2dip(parent.getContext(), rect.height()*0.35f)*0.6 > 12.80f)
					_label.setTextSize((float) (DensityUtil.px2dip(
							parent.getContext(),
							rect.height()*0.35f)*0.6));
				else
					_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
			}
			parent.addView(_layout, param00);
			_layout.addView(_label, param10);
			_layout.addView(_switch, param7);			
		}
		else
		{
			if (!_node.get("style.label.align").isEmpty())
			{
				int align = UtilsField.getTextAlignment(_node.node("style.label"));
				_label.setGravity(align);
			}
			else
				_label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);			
			// Only the horizontal layout gets the separator line.
			parent.addView(_layout, param00);		
			_layout.addView(_label, param10);
			_layout.addView(_switch, param7);
			_layout.addView(_line, param6);
		}
		
		// A bound value sets the initial switch state through updateField.
		if (ViewHelper.hasBind(cfg))
		{
			method.set(_node.get("field"), ViewHelper.getBind(cfg));
			updateField(method);
		}

		_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{			
				if (_click == 0)
					return;
				// actionon runs only when checked and actionoff only when unchecked; if the
				// matching one is empty, the whole node goes to viewAction instead.
				if (!_node.get("actionon").isEmpty() && isChecked)
				{				
					String act = _node.get("actionon");
					CmdHelper.ctrlAction(act, CreatorAbsSwitch.this, _vidx, _trans);
				}
				else if (!_node.get("actionoff").isEmpty() && !isChecked)
				{				
					String act = _node.get("actionoff");
					CmdHelper.ctrlAction(act, CreatorAbsSwitch.this, _vidx, _trans);
				}
				else
					CmdHelper.viewAction(_vidx, _node, null, _trans);
				
				// The binding mirrors the new state as "1"/"0".
				if (ViewHelper.hasBind(_node))
				{
					if (_switch.isChecked())
						ViewHelper.setBind(_node, "1");
					else
						ViewHelper.setBind(_node, "0");
				}
			}
		});
		
		return rect.height();
	}

	@Override
	public boolean setField(TreeNode txndata)
	{			
		// Writes "1"/"0" under the configured field; a null txndata writes nothing, and the method
		// still returns true.
		if (_switch != null && txndata != null)
		{
			if (_switch.isChecked())
				txndata.set(_node.get("field"), "1");
			else
				txndata.set(_node.get("field"), "0");
		}	
    	return true;
    }
	
	@Override
	public void changeLang(TreeNode cfg)
	{		
		this._label.setText(Lang.get(this._node, "label"));
	}

	@Override
	public String getLabel()
	{
		return null;
	}

	@Override
	public boolean updateField(TreeNode txndata)
	{
		if (this._switch == null)
			return true;	
		
		// The binding takes priority over txndata; any value other than exactly "1", including
		// empty, unchecks.
		String v = ViewHelper.hasBind(_node) ? ViewHelper.getBind(_node) : txndata.get(_node.get("field"));

		// _click is dropped around setChecked so the listener fires no action for this
		// programmatic change.
		_click = 0;
		if (v.compareTo("1") == 0)
			_switch.setChecked(true);
		else
			_switch.setChecked(false);
		_click = 1;
		return true;
	}

	@Override
	public boolean verify()
	{
        return false;
    }

	@Override
	public void beginExecute(int vidx, TreeNode cmd)
	{
	}

	@Override
	public void endExecute(int vidx, TreeNode cmd)
	{
	}

	@Override
	public void exceptinExecute(int vidx, TreeNode cmd)
	{
		// When the action fails, the switch is flipped back on the UI thread. _click is 0 during
		// the flip, so the listener fires no action; the binding is set to the restored state.
		ConfigActivity.topActivity().runOnUiThread(
			new Runnable() {
				public void run() {
					_click = 0;
					if (_switch.isChecked())
						_switch.setChecked(false);
					else
						_switch.setChecked(true);			
					if (ViewHelper.hasBind(_node))
						ViewHelper.setBind(_node, _switch.isChecked() ? "1" : "0");
					_click = 1;
				}
			}			
		);
	}

	@Override
	public void finishExecute(int vidx, TreeNode cmd)
	{
	}
}

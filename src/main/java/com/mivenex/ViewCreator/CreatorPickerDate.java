/*
 * Builds a form row that shows a date or time in a text view and edits it through a TimePickerView
 * dialog, opened by tapping the text or the arrow. The Calendar dateAndTime holds the current
 * value. create seeds it from now plus the node's "offset" seconds, updateField and the picker
 * callback replace it, and fmtVal, setField and saveField read it. The "mode" entry picks the
 * form: "datetime" gives date and time, "fmt" gives hour and minute only, and anything else gives
 * the date only. With "switch" set to "1", the row gets a toggle whose state is saved next to the
 * value.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.Calendar;
import java.util.Date;

public class CreatorPickerDate extends IViewCreator {
	RelativeLayout _layout;
	AutoFitTextView _label;
	SwitchButton _switch;
	TextView _picker;
	ImageView _arrow;
	String _lastval = null;
	String _val = "";
	Date _date;
	Calendar dateAndTime = Calendar.getInstance();
	TimePickerView _pvTime;

	@Override
	public boolean updateField(TreeNode v) {
		if(_picker != null) {
			// The field holds seconds, so it is scaled to milliseconds, and a stored 0 leaves the
			// date unchanged. Recording _lastval here lets the picker callback skip the action
			// when the loaded value is picked again.
			updateValue(v.getLong(_node.get("field")) * 1000);
			_picker.setText(_val);
			_lastval = _val;
			return true;
		}
		return false;
	}

	@Override
	public boolean setField(TreeNode v) {
		if(_picker != null) {
			if(v != null) {
				//使能
				if(_node.get("switch").equals("1") && (_switch != null)) {
					// The switch state goes under the field name plus "_enable". For example, a
					// field "start" gives "start_enable" = "1" when the switch is checked.
					v.set(_node.get("field") + "_enable", _switch.isChecked() ? "1" : "0");
				}
				if(_node.get("mode").equals("fmt")) {
					String dt;
					if(_node.get("fmt_set").equals("day_min")) {
						// "day_min" stores minutes since midnight, so 08:30 becomes 8 * 60 + 30 =
						// 510. Other fmt_set patterns go through DateTime.format.
						dt = "" +  (dateAndTime.get(Calendar.HOUR_OF_DAY) * 60 + dateAndTime.get(Calendar.MINUTE));
					} else {
						dt = DateTime.format(dateAndTime.getTime().getTime(), _node.get("fmt_set"), 0);
					}
					v.set(_node.get("field"), dt);
				} else {
					// Outside "fmt" mode the value is whole seconds since the epoch, with the
					// milliseconds dropped.
					v.set(_node.get("field"), "" + (dateAndTime.getTime().getTime() / 1000));
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void changeLang(TreeNode cfg) {
		_label.setText(Lang.get(_node, "label"));
	}

	@Override
	public String getLabel() {
		return _node.get("field");
	}
	
	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect v, float defScale) {
		float scale = (float)node.getFloat("scale");
		_vidx = vidx;
		_trans = parent.trans();
		_prect = new Rect(v);
        _node = node;
        _parent = parent;
        initSizeFlat();
		// Calendar.getTime returns a new Date. The offset, given in seconds, is added to it in
		// milliseconds and then written back into the calendar.
		_date = dateAndTime.getTime();
		_date.setTime(_date.getTime() + (_node.getInt("offset") * 1000));
		dateAndTime.setTime(_date);
        _layout = new RelativeLayout(parent.getContext());
		_label = new AutoFitTextView(parent.getContext());
		_picker = new TextView(parent.getContext());
    	_arrow = new ImageView(parent.getContext());
        //左内距为5
	    _picker.setPadding(5, 0, 0, 0);
		styleLabel(_label);
		styleFieldLabel(_picker);
		styleListBackground(_layout, v);
		styleSeparator(_layout, v);
		addListIcon(_layout, v);
		setListLabelLayoutParams(_layout, _label, v, defScale);
		setListTextLayoutParams(_layout, _picker, v, defScale);
		if (_node.get("switch").equals("1")) {
			_switch = new SwitchButton(parent.getContext());
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			rp.leftMargin = v.width() - DensityUtil.dip2px(parent.getContext(), 70);
			// Example: for a row 100 px high, the switch is 70 px high and 126 px wide, sits 15 px
			// from the top, and starts 70 dp left of the row's right edge.
			rp.topMargin = (int)(v.height() * 0.15);
			rp.height = (int)(v.height() * 0.7);
			rp.width = (int)(rp.height * 1.8f);
    		_switch.setThumbMargin(-1, -1, -1, -1);
    		_switch.setAnimationDuration(300);
    		_switch.setThumbDrawableRes(R.drawable.ios_thumb_selector);
    		_switch.setBackDrawableRes(R.drawable.ios_back_drawable);
			_layout.addView(_switch, rp);
			if(_node.has("format_enable")) {
				TreeNode dev = UtilsField.curdev();
				if(dev != null) {
					String val = FormatterHelper.get(_node, _node.node("format_enable"), dev);
					// An empty formatter result falls back to "def". A value above 0 checks the
					// switch, and a non-numeric value leaves the switch as it was.
					val = val.isEmpty() ? _node.get("def") : val;
					try {
						if(Integer.parseInt(val) > 0) {
							_switch.setChecked(true);
						} else {
							_switch.setChecked(false);
						}
					} catch (Exception e) {
						
					}
				}
			}
		} else {
			//箭头
			addListArrow(_layout, v);
		}
		TimePickerView.Builder bd = new TimePickerView.Builder(parent.getContext(), new TimePickerView.OnTimeSelectListener() {
    		@Override
    		public void onTimeSelect(Date date, View v) {//选中事件回调
    			_date = date;
    			dateAndTime.setTime(_date);
    			_val = fmtVal();
    			_picker.setText(_val);
    		    // _lastval changes only in updateField. So the action runs when the chosen text
    		    // differs from the last loaded value, and on any pick if nothing was loaded.
    		    if(_node.has("action") && !_val.equals(_lastval)) {
	        		CmdHelper.viewAction(_vidx, _node, null, _trans);
    		    }
    		}
    		
    		@Override
    		public void onCancel() {
    		}
    	});
		// The six flags choose the year, month, day, hour, minute and second columns, matching
		// what fmtVal prints for each mode.
		if(_node.get("mode").equals("datetime")) {
			bd.setType(new boolean[]{true, true, true, true, true, true});
		} else if(_node.get("mode").equals("fmt")) {
			bd.setType(new boolean[]{false, false, false, true, true, false});
		} else {
			bd.setType(new boolean[]{true, true, true, false, false, false});
		}
		_pvTime = bd.build();
		_label.setText(Lang.get(node, "label"));
        _picker.setClickable(true);
        if(_node.has("format")) {
    		TreeNode dev = UtilsField.curdev();
    		if(dev != null) {
    			String val = FormatterHelper.get(_node, dev);
    			val = val.isEmpty() ? _node.get("def") : val;
    			long ival = 0;
    			try {
    				ival = Integer.parseInt(val);
    			} catch (Exception e) {
    				
    			}
    			// An unparsable value leaves ival at 0, which is midnight. For "day_min", 510
    			// becomes hour 510 / 60 = 8 and minute 510 % 60 = 30. The date part does not
    			// matter, since "fmt" mode shows and stores only hour and minute.
    			if(_node.get("mode").equals("fmt")) {
    				// "day_min" values are minutes since midnight
    				if(_node.get("fmt_set").equals("day_min")) {
    					dateAndTime.set(2020, 1, 1, (int)ival / 60, (int)ival % 60);
    				}
    				_pvTime.setDate(dateAndTime);
    			}
    		}
        }
		_val = fmtVal();
        _picker.setText(_val);
        _picker.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // When "disabled" is "1", no listeners are attached, so the picker never opens and the
        // value stays as loaded.
        if(!node.get("disabled").equals("1")) {
	        _picker.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	_pvTime.show();
	            }
	        });
	        _arrow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	_pvTime.show();
	            }
	        });
        }
		RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rp1.leftMargin   = v.left;
		rp1.topMargin    = v.top;
		rp1.width        = v.width();
		rp1.height       = v.height();
    	parent.addView(_layout, rp1);
    	// A bound value is fed through updateField under this row's field, so it is read as
    	// seconds, just like a stored field.
    	if(ViewHelper.hasBind(node)) {
    		TreeNode svar = new TreeNode();
    		svar.set(_node.get("field"), ViewHelper.getBind(node));
    		updateField(svar);
    	}
		return v.height();
	}

	@Override
	public void saveField() {
		if(ViewHelper.hasBind(_node)) {
			 // Writes the calendar back to the binding as seconds, the unit that updateField
			 // reads.
			 ViewHelper.setBind(_node, "" + dateAndTime.getTime().getTime() / 1000);
		}
	}
	
	public String fmtVal() {
		if(_node.get("mode").equals("datetime")) {
			return String.format("%04d-%02d-%02d %02d:%02d:%02d", dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH) + 1,dateAndTime.get(Calendar.DAY_OF_MONTH),dateAndTime.get(Calendar.HOUR_OF_DAY),dateAndTime.get(Calendar.MINUTE),dateAndTime.get(Calendar.SECOND));
		} else if(_node.get("mode").equals("fmt")) {
			return DateTime.format(dateAndTime.getTime().getTime(), _node.get("fmt_ui"), 0);
		}
		return String.format("%04d-%02d-%02d", dateAndTime.get(Calendar.YEAR),dateAndTime.get(Calendar.MONTH) + 1,dateAndTime.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * tsec is in milliseconds, and 0 keeps the current _date. The picker is moved to the new value
	 * so it opens on it.
	 */
	public void updateValue(long tsec) {
		_date.setTime(tsec == 0 ? _date.getTime() : tsec);
		dateAndTime.setTime(_date);
		_pvTime.setDate(dateAndTime);
		_val = fmtVal();
	}

	@Override
	public boolean verify() {
		return false;
	}
	
}

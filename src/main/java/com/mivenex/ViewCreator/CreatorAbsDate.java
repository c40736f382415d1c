/*
 * Shows a date, or a date and time, as a text label that opens a time picker when tapped, unless
 * disabled is "1". dateAndTime holds the chosen moment and _date mirrors it. Every display string
 * comes from fmtVal using fmt, which defaults to "Y-m-d". create starts from the current time,
 * shifts it by the optional offset, then loads any bound value through updateField. setField
 * exports the value as epoch seconds or in fldfmt, and saveField stores epoch seconds to the
 * binding.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.Calendar;
import java.util.Date;

public class CreatorAbsDate extends IViewCreator {
	TextView            _picker;
	TimePickerView      _pvTime;
	String              _val   = "";
	String              _fmt   = "Y-m-d";

	Date                 _date;
	Calendar             dateAndTime = Calendar.getInstance();

	@Override
	public int create(int viewidx, MyRelativeLayout leditor, TreeNode cfg, Rect rbtn, float td) {
		_picker = new TextView( leditor.getContext() );
		_vidx = viewidx;
		_gv = _picker;
        _prect= new Rect(rbtn);
        _node = cfg;
        _parent= leditor;
        initSize();
		styleLabel(_picker);
		if ( !_node.get("fmt").isEmpty() ) {
			_fmt = _node.get("fmt");
		}
		// _date starts at the moment the calendar was created and is the fallback for an empty
		// value in updateValue.
		_date = dateAndTime.getTime();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin=(int)il;
		lp.topMargin = (int)it;
		lp.width     = (int)iw;
		lp.height    = (int)ih;

        TimePickerView.Builder builder = new TimePickerView.Builder(leditor.getContext(), new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                _date = date;
                dateAndTime.setTime(_date);
                _val = fmtVal();
                _picker.setText(_val);
            }
            @Override
            public void onCancel() {

            }
        });

        // Mode "datetime" enables all six columns, from year to second. Any other mode shows only
        // year, month and day.
        if ( _node.get("mode").equals("datetime")) {
			builder.setType(new boolean[]{true, true, true, true, true, true});
		} else {
			builder.setType(new boolean[]{true, true, true, false, false, false});
		}
		_pvTime= builder.build();
		// offset is a unit letter followed by a signed count. "d2" adds 2 × 86,400,000 ms and
		// "h-3" subtracts 3 hours. An unknown letter leaves the time unchanged.
		String offset = _node.get("offset");
		try {
			if (!offset.isEmpty()) {
				char type = offset.charAt(0);
				if (type == 'd') {
					dateAndTime.setTimeInMillis(_date.getTime() + Long.parseLong(offset.substring(1)) * 60L * 60L * 24L * 1000L);
				} else if (type == 'h') {
					dateAndTime.setTimeInMillis(_date.getTime() + Long.parseLong(offset.substring(1)) * 60L * 60L * 1000L);
				} else if (type == 'm') {
					dateAndTime.setTimeInMillis(_date.getTime() + Long.parseLong(offset.substring(1)) * 60L * 1000L);
				} else if (type == 's') {
					dateAndTime.setTimeInMillis(_date.getTime() + Long.parseLong(offset.substring(1)) * 1000L);
				}
			}
		} catch(Exception e) {
			// a malformed offset keeps the current time
		}
		_date = dateAndTime.getTime();
		_val = fmtVal();
		_picker.setText(_val);
        if (!cfg.get("disabled").equals("1")) {
            _picker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _pvTime.show();
                }
            });
        }
		leditor.addView(_picker, lp);
		// A bound value is loaded through a temporary field node, so it gets the same parsing and
		// prefix/suffix labelling as updateField.
		if ( ViewHelper.hasBind(cfg ) ) {
			TreeNode bcfg   = new TreeNode();
			bcfg.set(_node.get("field"), ViewHelper.getBind(cfg));
			updateField(bcfg);
		}
		// Returns the full height of rbtn rather than ih.
		return  rbtn.height();
	}

	public String fmtVal() {
		return DateTime.format(dateAndTime.getTimeInMillis(), _fmt, 0);
	}

	public String fmtField() {
		String fmt = _node.get("fldfmt");
		if ( fmt.isEmpty() ) {
			// Example: 1,700,000,000,123 ms becomes "1700000000", because integer division drops
			// the milliseconds.
			return "" + dateAndTime.getTime().getTime()/1000;
		} else {
			return DateTime.format(dateAndTime.getTimeInMillis(), fmt, 0);
		}
	}

	@Override
	public boolean setField(TreeNode field) {
		if ( _picker != null) {
			if ( field != null ) {
				field.set(_node.get("field"), fmtField());
			}
			return true;
		}
		return false;
	}

	@Override
	public void saveField() {
		// Always saves epoch seconds, even when fldfmt is set.
		if ( ViewHelper.hasBind(_node ) )
			ViewHelper.setBind(_node, "" + dateAndTime.getTime().getTime()/1000 );
	}

	@Override
	public boolean updateField(TreeNode field) {
		if (_picker != null) {
			// The label wraps the formatted value in field_prefix and field_subfix. A later picker
			// selection sets only the formatted value.
			updateValue(field.get(_node.get("field")));
			String sp  = Lang.get(_node, "field_prefix");
			String lbl = sp+_val;
			sp  = Lang.get(_node, "field_subfix");
			lbl = lbl + sp;
			_picker.setText(lbl);
			return true;
		}
		return false;
	}

	@Override
    public String getLabel() {
		return _node.get("field");
	}
	
	public void updateValue(String val) {
		long v = 0;
		// An empty value reapplies _date's current time.
		if ( val.isEmpty() ) {
			v = _date.getTime();
		} else {
			// 10 digits are seconds, 13 digits are milliseconds
			try {
				// Example: "1700000000" becomes 1,700,000,000,000 ms. A value of any other length,
				// such as 11 or 12 digits, returns with nothing changed.
				if ( val.length() == 10 ) {
					v = (long)Long.parseLong(val) * (long)1000;
				} else if ( val.length()==13 ){
					v = Long.parseLong(val);
				} else {
					return;
				}
			} catch (NumberFormatException e) {
				// a value that is not a number is ignored, so the previous date is kept
				return;
			}
		}
		_date.setTime(v);
		dateAndTime.setTime(_date);
		// The picker is moved to the loaded time so that it opens there next time.
		_pvTime.setDate(dateAndTime);
		_val = fmtVal();
	}

	@Override
	public boolean verify() {
		return false;
	}
}

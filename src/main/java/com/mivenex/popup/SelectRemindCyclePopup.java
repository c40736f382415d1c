package com.mivenex.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;

/**
 * Bottom popup to pick the repeat days of a scheduled task. "Every day" reports type -1, "once"
 * type -2; the OK button reports type 0 with the checked days as a decimal mask, bit 0 = day 1
 * (lang.schedule.w1) up to bit 6 = day 7. OK with no day checked does nothing.
 */
public class SelectRemindCyclePopup extends PopupWindow {
	public interface SelectRemindCyclePopupOnClickListener {
		void obtainMessage(int type, String remind);
	}

	private SelectRemindCyclePopupOnClickListener _listener;
	private CheckBox[] _days = new CheckBox[7];

	public SelectRemindCyclePopup(Context context) {
		super(context);
		int h = DensityUtil.dip2px(context, 44);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		root.addView(row(context, Lang.get("lang.schedule.wall"), -1), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
		root.addView(row(context, Lang.get("lang.schedule.one"), -2), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
		for (int i = 0; i < 7; i++) {
			_days[i] = new CheckBox(context);
			_days[i].setText(Lang.get("lang.schedule.w" + (i + 1)));
			root.addView(_days[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
		}
		TextView ok = row(context, Lang.get("lang.common.keys.ok"), 0);
		ok.setTextColor(Color.rgb(0x03, 0x7B, 0xFF));
		root.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));

		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private TextView row(Context context, String text, final int type) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextSize(16);
		tv.setTextColor(Color.BLACK);
		tv.setGravity(Gravity.CENTER);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_listener == null)
					return;
				if (type != 0) {
					_listener.obtainMessage(type, "");
					return;
				}
				int mask = 0;
				for (int i = 0; i < 7; i++) {
					if (_days[i].isChecked())
						mask |= 1 << i;
				}
				if (mask != 0)
					_listener.obtainMessage(0, "" + mask);
			}
		});
		return tv;
	}

	public void showPopup(View parent) {
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	public void setOnSelectRemindCyclePopupListener(SelectRemindCyclePopupOnClickListener listener) {
		_listener = listener;
	}
}

package com.mivenex.View;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom action sheet: a column of items above a cancel row. Build with
 * new ActionSheetDialog(ctx).builder(), add items, then show().
 */
public class ActionSheetDialog {
	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	public enum SheetItemColor {
		Blue("#037BFF");

		private final String _color;

		SheetItemColor(String color) {
			_color = color;
		}

		public String getColor() {
			return _color;
		}
	}

	private Context _context;
	private Dialog _dialog;
	private LinearLayout _items;
	private List<TextView> _list = new ArrayList<TextView>();

	public ActionSheetDialog(Context context) {
		_context = context;
	}

	public ActionSheetDialog builder() {
		int pad = DensityUtil.dip2px(_context, 8);
		LinearLayout root = new LinearLayout(_context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		_items = new LinearLayout(_context);
		_items.setOrientation(LinearLayout.VERTICAL);
		_items.setBackgroundColor(Color.WHITE);
		root.addView(_items);

		TextView cancel = newRow(Lang.get("lang.common.keys.cancel"), "#037BFF");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_dialog.dismiss();
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(_context, 48));
		lp.topMargin = pad;
		root.addView(cancel, lp);

		_dialog = new Dialog(_context);
		_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		_dialog.setContentView(root);
		Window window = _dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		_dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		_dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/**
	 * Items keep the order they are added in; which is the item's index from 0.
	 */
	public ActionSheetDialog addSheetItem(String text, SheetItemColor color, final OnSheetItemClickListener listener) {
		final int which = _list.size();
		TextView tv = newRow(text, (color == null ? SheetItemColor.Blue : color).getColor());
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(which);
				_dialog.dismiss();
			}
		});
		if (which > 0) {
			View line = new View(_context);
			line.setBackgroundColor(Color.LTGRAY);
			_items.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		_items.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(_context, 48)));
		_list.add(tv);
		return this;
	}

	public void show() {
		_dialog.show();
	}

	private TextView newRow(String text, String color) {
		TextView tv = new TextView(_context);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(18);
		tv.setTextColor(Color.parseColor(color));
		tv.setBackgroundColor(Color.WHITE);
		return tv;
	}
}

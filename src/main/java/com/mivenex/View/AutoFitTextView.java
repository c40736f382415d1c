package com.mivenex.View;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that, with setSizeToFit(true), shrinks its text until it fits the view's width and
 * height. The fit starts from the max text size when one was set, else from the set text size.
 */
public class AutoFitTextView extends TextView {
	private static final float MIN_SIZE_SP = 6;

	private boolean _fit = false;
	private float _size;		// px, last size set through setTextSize
	private float _max = 0;		// px, 0 = no maximum
	private boolean _fitting = false;

	public AutoFitTextView(Context context) {
		super(context);
		_size = getTextSize();
	}

	public void setSizeToFit(boolean fit) {
		_fit = fit;
		refit();
	}

	public void setMaxTextSize(int unit, float size) {
		_max = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
		refit();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		if (!_fitting)
			_size = getTextSize();
		refit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refit();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refit();
	}

	private void refit() {
		if (!_fit || _fitting)
			return;
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		float size = _max > 0 ? _max : _size;
		if (w > 0 && h > 0 && getText() != null) {
			float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_SIZE_SP, getResources().getDisplayMetrics());
			String text = getText().toString();
			TextPaint paint = new TextPaint(getPaint());
			while (size > min) {
				paint.setTextSize(size);
				Paint.FontMetrics fm = paint.getFontMetrics();
				if (paint.measureText(text) <= w && fm.descent - fm.ascent <= h)
					break;
				size -= 1;
			}
		}
		if (Math.abs(size - getTextSize()) > 0.01f) {
			_fitting = true;
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			_fitting = false;
		}
	}
}

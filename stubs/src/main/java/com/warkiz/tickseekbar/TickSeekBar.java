// Stand-in for com.warkiz.tickseekbar.TickSeekBar of TickSeekBar: a SeekBar from 0 to max that, with
// a tick count, draws tick marks and texts and lets the thumb stop only on ticks. Written for this
// project from its calls.
package com.warkiz.tickseekbar;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.SeekBar;

/**
 * This is built on the platform SeekBar, while the library's TickSeekBar extends View and draws
 * its own track and thumb.
 */
public class TickSeekBar extends SeekBar {
    private final Builder b;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSeekChangeListener listener;

    public TickSeekBar(Builder builder) {
        super(builder.context);
        b = builder;
        setMax(Math.round(b.max));
        if (b.thumbColor != null) setThumbTintList(ColorStateList.valueOf(b.thumbColor));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                if (!fromUser) return;
                int p = snap(progress);
                if (p != progress) setProgress(p);
                // Only progress is filled in, while the library's SeekParams also reports fields
                // such as progressFloat, fromUser and tickText.
                if (listener != null) listener.onSeeking(new SeekParams(p));
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
                if (listener != null) listener.onStartTrackingTouch(TickSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                if (listener != null) listener.onStopTrackingTouch(TickSeekBar.this);
            }
        });
    }

    private float tickValue(int i) {
        return (float) i * getMax() / (b.tickCount - 1);
    }

    /** The tick value nearest to p, or p itself without ticks. */
    private int snap(int p) {
        if (b.tickCount < 2) return p;
        int i = Math.round(p * (b.tickCount - 1) / (float) Math.max(1, getMax()));
        return Math.round(tickValue(i));
    }

    public void setProgress(float progress) {
        setProgress(Math.round(progress));
    }

    public void setOnSeekChangeListener(OnSeekChangeListener l) {
        listener = l;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (b.tickCount >= 2 && getMax() > 0) {
            float left = getPaddingLeft(), width = getWidth() - left - getPaddingRight(), cy = getHeight() / 2f;
            float r = getResources().getDisplayMetrics().density * 3;
            for (int i = 0; i < b.tickCount; i++) {
                float x = left + width * tickValue(i) / getMax();
                paint.setColor(b.tickMarksColor);
                if (b.tickMarksType != 0) canvas.drawCircle(x, cy, r, paint);
                if (b.tickTextsPosition != 0 && b.tickTexts != null && i < b.tickTexts.length) {
                    float y = b.tickTextsPosition == 2 ? cy - 3 * r : cy + 3 * r - paint.ascent();
                    canvas.drawText(String.valueOf(b.tickTexts[i]), x, y, paint);
                }
            }
        }
        super.onDraw(canvas);
    }
}

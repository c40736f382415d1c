// Stand-in for com.bigkoo.pickerview.lib.WheelView of Android-PickerView: a scrolling wheel of text
// items, drawn and dragged by this class. Written for this project from its calls.
package com.bigkoo.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Items are drawn as a flat list with no fling, while the library's wheel draws them curved like a
 * drum and keeps scrolling with inertia after a fast drag.
 */
public class WheelView extends View {
    public enum DividerType { FILL }

    public interface OnItemSelectedListener {
        void onItemSelected(WheelView wheel, int index);
    }

    private static final int VISIBLE_ITEMS = 7;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> items = new ArrayList<>();
    private int current, downItem;
    private float offset, lastY;
    private boolean cyclic, centerLabel = true;
    private String label;
    private int textColorOut = 0xFFA8A8A8, textColorCenter = 0xFF2A2A2A, dividerColor = 0xFFD5D5D5;
    private float lineSpacing = 1.6f;
    private int textXOffset, gravity = Gravity.CENTER;
    private OnItemSelectedListener listener;

    public WheelView(Context context) {
        super(context);
        setTextSize(18);
    }

    public void setItems(List<String> items) {
        this.items = items == null ? new ArrayList<String>() : items;
        setCurrentItem(current);
        requestLayout();
    }

    public void setCurrentItem(int index) {
        current = Math.max(0, Math.min(index, items.size() - 1));
        offset = 0;
        invalidate();
    }

    public int getCurrentItem() { return current; }

    public void setOnItemSelectedListener(OnItemSelectedListener l) { listener = l; }

    public void setTextSize(float sp) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        requestLayout();
    }

    public void setLabel(String label) { this.label = label; invalidate(); }
    public void isCenterLabel(boolean center) { centerLabel = center; invalidate(); }
    public void setCyclic(boolean cyclic) { this.cyclic = cyclic; invalidate(); }
    public void setGravity(int gravity) { this.gravity = gravity; invalidate(); }
    public void setTextXOffset(int x) { textXOffset = x; invalidate(); }
    public void setDividerColor(int color) { dividerColor = color; invalidate(); }
    public void setTextColorOut(int color) { textColorOut = color; invalidate(); }
    public void setTextColorCenter(int color) { textColorCenter = color; invalidate(); }
    public void setLineSpacingMultiplier(float m) { lineSpacing = m; requestLayout(); }

    /** FILL is the only divider type: the lines run across the whole wheel. */
    public void setDividerType(DividerType type) { invalidate(); }

    private float itemHeight() { return paint.getTextSize() * lineSpacing; }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = (int) (paint.measureText("0000") + (label == null ? 0 : paint.measureText(label)));
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize((int) (itemHeight() * VISIBLE_ITEMS), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = itemHeight(), cy = getHeight() / 2f;
        paint.setColor(dividerColor);
        canvas.drawLine(0, cy - h / 2, getWidth(), cy - h / 2, paint);
        canvas.drawLine(0, cy + h / 2, getWidth(), cy + h / 2, paint);
        int n = items.size();
        if (n == 0) return;
        int hg = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        paint.setTextAlign(hg == Gravity.LEFT ? Paint.Align.LEFT : hg == Gravity.RIGHT ? Paint.Align.RIGHT : Paint.Align.CENTER);
        float x = (hg == Gravity.LEFT ? 0 : hg == Gravity.RIGHT ? getWidth() : getWidth() / 2f) + textXOffset;
        int half = (int) (cy / h) + 1;
        for (int i = -half; i <= half; i++) {
            int idx = current + i;
            if (cyclic) idx = ((idx % n) + n) % n;
            else if (idx < 0 || idx >= n) continue;
            float y = cy + i * h + offset;
            boolean center = Math.abs(y - cy) < h / 2;
            String text = items.get(idx);
            if (label != null && (center || !centerLabel)) text += label;
            paint.setColor(center ? textColorCenter : textColorOut);
            canvas.drawText(text, x, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    private boolean canStep(int d) {
        return !items.isEmpty() && (cyclic || (current + d >= 0 && current + d < items.size()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float h = itemHeight();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = e.getY();
                downItem = current;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += e.getY() - lastY;
                lastY = e.getY();
                // dragging down brings the items above into the centre
                while (offset > h / 2 && canStep(-1)) { current = (current - 1 + items.size()) % items.size(); offset -= h; }
                while (offset < -h / 2 && canStep(1)) { current = (current + 1) % items.size(); offset += h; }
                offset = Math.max(-h / 2, Math.min(h / 2, offset));
                invalidate();
                return true;
            // Letting go jumps straight to the current item and reports it only if it differs from
            // the item at touch down, while the library's wheel animates onto the nearest item.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                invalidate();
                if (current != downItem && listener != null) listener.onItemSelected(this, current);
                return true;
        }
        return super.onTouchEvent(e);
    }
}

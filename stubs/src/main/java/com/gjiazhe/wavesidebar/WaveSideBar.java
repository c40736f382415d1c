// Stand-in for com.gjiazhe.wavesidebar.WaveSideBar of WaveSideBar: draws the index letters A-Z and #
// down its right edge; touching them reports the letter under the finger, which is drawn larger and
// pushed out in a wave. Written for this project from its calls.
package com.gjiazhe.wavesidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class WaveSideBar extends View {
    public interface OnSelectIndexItemListener {
        void onSelectIndexItem(String index);
    }

    private static final String[] INDEX = "A B C D E F G H I J K L M N O P Q R S T U V W X Y Z #".split(" ");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barWidth, textSize;
    private OnSelectIndexItemListener listener;
    private int selected = -1;
    private float touchY;

    public WaveSideBar(Context c) {
        super(c);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        barWidth = textSize * 2;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xFF777777);
    }

    public void setOnSelectIndexItemListener(OnSelectIndexItemListener l) {
        listener = l;
    }

    private float itemHeight() {
        return Math.min(getHeight() / (float) INDEX.length, textSize * 1.6f);
    }

    private float top() {
        return (getHeight() - itemHeight() * INDEX.length) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = itemHeight(), top = top(), x = getWidth() - barWidth / 2;
        for (int i = 0; i < INDEX.length; i++) {
            float y = top + h * i + h / 2;
            // letters near the finger move left and grow, the touched one most
            float wave = selected < 0 ? 0 : Math.max(0, 1 - Math.abs(y - touchY) / (h * 4));
            paint.setTextSize(textSize * (1 + wave));
            paint.setFakeBoldText(i == selected);
            canvas.drawText(INDEX[i], x - wave * barWidth * 2, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        // only the strip of letters takes touches; the rest of the view lets them through
        if (action == MotionEvent.ACTION_DOWN && e.getX() < getWidth() - barWidth) return false;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            selected = -1;
        } else {
            touchY = e.getY();
            int i = (int) Math.floor((touchY - top()) / itemHeight());
            i = Math.max(0, Math.min(INDEX.length - 1, i));
            if (i != selected && listener != null) listener.onSelectIndexItem(INDEX[i]);
            selected = i;
        }
        invalidate();
        return true;
    }
}

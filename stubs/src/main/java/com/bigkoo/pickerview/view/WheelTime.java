// Stand-in for com.bigkoo.pickerview.view.WheelTime of Android-PickerView, in the form this project
// calls it (onChange listener, getHour/getMin/getHourMin): six date/time wheels (year, month, day,
// hour, minute, second) added to the given view group; the type flags choose which are shown.
package com.bigkoo.pickerview.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.lib.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WheelTime {
    public interface onChange {
        void wheelChange(WheelTime time);
    }

    /**
     * The years are fixed to this range with no setter, while the library's WheelTime takes its
     * year range from the picker's start and end dates.
     */
    private static final int START_YEAR = 1900, END_YEAR = 2100;
    // year, month, day, hour, minute, second
    private final WheelView[] wheels = new WheelView[6];
    private onChange listener;

    public WheelTime(View view, boolean[] type, int gravity, int textSize) {
        ViewGroup group = (ViewGroup) view;
        WheelView.OnItemSelectedListener changed = new WheelView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelView wheel, int index) {
                if (wheel == wheels[0] || wheel == wheels[1]) updateDays();
                if (listener != null) listener.wheelChange(WheelTime.this);
            }
        };
        int[] from = {START_YEAR, 1, 1, 0, 0, 0}, to = {END_YEAR, 12, 31, 23, 59, 59};
        for (int i = 0; i < 6; i++) {
            wheels[i] = new WheelView(group.getContext());
            wheels[i].setGravity(gravity);
            wheels[i].setTextSize(textSize);
            wheels[i].setItems(numbers(from[i], to[i]));
            wheels[i].setOnItemSelectedListener(changed);
            if (type[i]) group.addView(wheels[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private static List<String> numbers(int from, int to) {
        List<String> l = new ArrayList<>();
        for (int i = from; i <= to; i++) l.add(String.format("%02d", i));
        return l;
    }

    /** Keeps the day wheel to the length of the chosen month. */
    private void updateDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(START_YEAR + wheels[0].getCurrentItem(), wheels[1].getCurrentItem(), 1);
        int day = wheels[2].getCurrentItem();
        wheels[2].setItems(numbers(1, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        wheels[2].setCurrentItem(day);
    }

    /** month is 0-based as in Calendar.MONTH. */
    public void setPicker(int year, int month, int day, int h, int m, int s) {
        wheels[0].setCurrentItem(year - START_YEAR);
        wheels[1].setCurrentItem(month);
        updateDays();
        wheels[2].setCurrentItem(day - 1);
        wheels[3].setCurrentItem(h);
        wheels[4].setCurrentItem(m);
        wheels[5].setCurrentItem(s);
    }

    public Date getTime() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(START_YEAR + wheels[0].getCurrentItem(), wheels[1].getCurrentItem(), wheels[2].getCurrentItem() + 1,
                wheels[3].getCurrentItem(), wheels[4].getCurrentItem(), wheels[5].getCurrentItem());
        return c.getTime();
    }

    public String getHour() { return String.format("%02d", wheels[3].getCurrentItem()); }

    public String getMin() { return String.format("%02d", wheels[4].getCurrentItem()); }

    public String getHourMin() { return getHour() + ":" + getMin(); }

    public void setOnchangeListener(onChange l) { listener = l; }

    /** Only the Gregorian calendar is offered. */
    public void setLunarCalendar(boolean lunar) {
        // In the library, true fills the wheels with lunar dates. Here true throws and false
        // changes nothing.
        if (lunar) throw new UnsupportedOperationException("lunar calendar not supported");
    }

    public void setLabels(String y, String m, String d, String h, String min, String s) {
        String[] labels = {y, m, d, h, min, s};
        for (int i = 0; i < 6; i++) wheels[i].setLabel(labels[i]);
    }

    public void setTextXOffset(int y, int m, int d, int h, int min, int s) {
        int[] x = {y, m, d, h, min, s};
        for (int i = 0; i < 6; i++) wheels[i].setTextXOffset(x[i]);
    }

    public void setCyclic(boolean cyclic) { for (WheelView w : wheels) w.setCyclic(cyclic); }

    public void setDividerColor(int color) { for (WheelView w : wheels) w.setDividerColor(color); }

    public void setDividerType(WheelView.DividerType type) { for (WheelView w : wheels) w.setDividerType(type); }

    public void setLineSpacingMultiplier(float m) { for (WheelView w : wheels) w.setLineSpacingMultiplier(m); }

    public void setTextColorOut(int color) { for (WheelView w : wheels) w.setTextColorOut(color); }

    public void setTextColorCenter(int color) { for (WheelView w : wheels) w.setTextColorCenter(color); }

    public void isCenterLabel(Boolean center) { for (WheelView w : wheels) w.isCenterLabel(center); }
}

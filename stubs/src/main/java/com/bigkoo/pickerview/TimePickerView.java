// Stand-in for com.bigkoo.pickerview.TimePickerView of Android-PickerView, in the form this project
// calls it (the listener has onCancel): a dialog of date/time wheels that reports the picked Date.
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.bigkoo.pickerview.view.WheelTime;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView extends BasePickerView {
    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);

        void onCancel();
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private boolean[] type = {true, true, true, true, true, true};

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** Shown wheels: year, month, day, hour, minute, second. */
        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }

    private final OnTimeSelectListener listener;
    private final WheelTime wheelTime;

    private TimePickerView(Builder b) {
        super(b.context);
        listener = b.listener;
        wheelTime = new WheelTime(wheels, b.type, Gravity.CENTER, 18);
        setDate(Calendar.getInstance());
    }

    public void setDate(Calendar date) {
        wheelTime.setPicker(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND));
    }

    @Override
    protected void onSubmit(View v) {
        if (listener != null) listener.onTimeSelect(wheelTime.getTime(), v);
    }

    @Override
    protected void onCancel() {
        if (listener != null) listener.onCancel();
    }
}

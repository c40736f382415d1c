// Stand-in for com.bigkoo.pickerview.OptionsPickerView of Android-PickerView: a dialog of up to
// three linked wheels (the second list depends on the first pick, the third on the first two) that
// reports the picked indexes. Written for this project from its calls.
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.lib.WheelView;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView extends BasePickerView {
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private String[] labels = new String[3];

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setLabels(String l1, String l2, String l3) {
            labels = new String[]{l1, l2, l3};
            return this;
        }

        public OptionsPickerView build() {
            return new OptionsPickerView(this);
        }
    }

    private final OnOptionsSelectListener listener;
    private final WheelView[] w = new WheelView[3];
    private List<? extends List<?>> opts2;
    private List<? extends List<? extends List<?>>> opts3;

    private OptionsPickerView(Builder b) {
        super(b.context);
        listener = b.listener;
        WheelView.OnItemSelectedListener changed = new WheelView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelView wheel, int index) {
                if (wheel != w[2]) fill();
            }
        };
        for (int i = 0; i < 3; i++) {
            w[i] = new WheelView(b.context);
            w[i].setLabel(b.labels[i]);
            w[i].setOnItemSelectedListener(changed);
            wheels.addView(w[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private static List<String> texts(List<?> l) {
        List<String> out = new ArrayList<>();
        // Items always show as String.valueOf, so a null prints "null"; the library shows
        // getPickerViewText for items implementing IPickerViewData.
        if (l != null) for (Object o : l) out.add(String.valueOf(o));
        return out;
    }

    private static <T> T at(List<? extends T> l, int i) {
        return l != null && i >= 0 && i < l.size() ? l.get(i) : null;
    }

    /** Reloads the second and third wheels for the current picks; a column without data is hidden. */
    private void fill() {
        // setItems keeps a wheel's index, cut to the new length
        int a = w[0].getCurrentItem();
        w[1].setItems(texts(at(opts2, a)));
        w[2].setItems(texts(at(at(opts3, a), w[1].getCurrentItem())));
        w[1].setVisibility(opts2 == null ? View.GONE : View.VISIBLE);
        w[2].setVisibility(opts3 == null ? View.GONE : View.VISIBLE);
    }

    public void setPicker(List<?> options1, List<? extends List<?>> options2, List<? extends List<? extends List<?>>> options3) {
        opts2 = options2;
        opts3 = options3;
        w[0].setItems(texts(options1));
        fill();
    }

    public void setSelectOptions(int o1, int o2, int o3) {
        w[0].setCurrentItem(o1);
        fill();
        w[1].setCurrentItem(o2);
        fill();
        w[2].setCurrentItem(o3);
    }

    @Override
    protected void onSubmit(View v) {
        if (listener != null) listener.onOptionsSelect(w[0].getCurrentItem(), w[1].getCurrentItem(), w[2].getCurrentItem(), v);
    }
}

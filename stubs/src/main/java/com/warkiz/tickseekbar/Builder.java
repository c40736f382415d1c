// Stand-in for com.warkiz.tickseekbar.Builder of TickSeekBar: collects the settings of a TickSeekBar.
// Written for this project from its calls.
package com.warkiz.tickseekbar;

import android.content.Context;

public class Builder {
    final Context context;
    /** 0: no tick texts, 1: below the bar, 2: above it. */
    int tickTextsPosition;
    /** 0: no tick marks, any other value: round marks. */
    int tickMarksType;
    Integer thumbColor;
    int tickMarksColor = 0xFF999999;
    CharSequence[] tickTexts;
    int tickCount;
    float max = 100;

    public Builder(Context context) {
        this.context = context;
    }

    public Builder showTickTextsPosition(int p) {
        tickTextsPosition = p;
        return this;
    }

    public Builder showTickMarksType(int t) {
        tickMarksType = t;
        return this;
    }

    public Builder thumbColor(int c) {
        thumbColor = c;
        return this;
    }

    public Builder tickMarksColor(int c) {
        tickMarksColor = c;
        return this;
    }

    public Builder tickTextsArray(CharSequence[] a) {
        tickTexts = a;
        return this;
    }

    public Builder tickCount(int c) {
        tickCount = c;
        return this;
    }

    public Builder max(float m) {
        max = m;
        return this;
    }
}

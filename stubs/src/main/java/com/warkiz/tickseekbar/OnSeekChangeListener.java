// Stand-in for com.warkiz.tickseekbar.OnSeekChangeListener of TickSeekBar.
package com.warkiz.tickseekbar;

public interface OnSeekChangeListener {
    /** The user moved the thumb. */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(TickSeekBar seekBar);

    void onStopTrackingTouch(TickSeekBar seekBar);
}

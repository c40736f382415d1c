// Stand-in for com.warkiz.tickseekbar.SeekParams of TickSeekBar: what a seek change reports.
package com.warkiz.tickseekbar;

public class SeekParams {
    public int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}

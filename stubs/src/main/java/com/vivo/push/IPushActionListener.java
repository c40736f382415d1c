// Stand-in for com.vivo.push.IPushActionListener of the vivo push SDK.
package com.vivo.push;

public interface IPushActionListener {
    /** 0 on success. */
    void onStateChanged(int state);
}

// Stand-in for com.vivo.push.PushClient of the vivo push SDK, without network: turnOnPush answers
// on the main thread, 0 once initialize() has run, 1 before.
package com.vivo.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PushClient {
    private static PushClient instance;
    private boolean initialized;

    private PushClient() {
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) instance = new PushClient();
        return instance;
    }

    public void initialize() {
        initialized = true;
    }

    public void turnOnPush(final IPushActionListener l) {
        final int state = initialized ? 0 : 1;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onStateChanged(state);
            }
        });
    }
}

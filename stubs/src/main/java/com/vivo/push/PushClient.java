// Stand-in for com.vivo.push.PushClient of the vivo push SDK, without network: turnOnPush answers
// on the main thread, 0 once initialize() has run, 1 before; on 0 the registration id is made on
// the phone (from the package name and the device id), and getRegId gives it.
package com.vivo.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.UUID;

public class PushClient {
    private static PushClient instance;
    private final Context context;
    private boolean initialized;
    private String regId;

    private PushClient(Context context) {
        this.context = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) instance = new PushClient(context.getApplicationContext());
        return instance;
    }

    public void initialize() {
        initialized = true;
    }

    public void turnOnPush(final IPushActionListener l) {
        final int state = initialized ? 0 : 1;
        if (state == 0) {
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            regId = UUID.nameUUIDFromBytes((context.getPackageName() + "/" + device).getBytes()).toString();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onStateChanged(state);
            }
        });
    }

    /** The registration id, null before push was turned on. */
    public String getRegId() {
        return regId;
    }
}

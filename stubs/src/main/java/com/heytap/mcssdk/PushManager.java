// Stand-in for com.heytap.mcssdk.PushManager of the OPPO/HeyTap push SDK, without network: push is
// supported on OPPO-family phones; register makes the registration id on the phone (from the app key
// and the device id) and answers through the callback on the main thread.
package com.heytap.mcssdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.heytap.mcssdk.callback.PushCallback;

import java.util.UUID;

public class PushManager {
    private static final PushManager instance = new PushManager();
    private Context context;

    public static PushManager getInstance() {
        return instance;
    }

    public boolean isSupportPush(Context context) {
        String m = Build.MANUFACTURER.toLowerCase();
        return m.contains("oppo") || m.contains("realme") || m.contains("oneplus");
    }

    public void register(Context context, String appKey, String appSecret, final PushCallback cb) {
        this.context = context;
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final boolean ok = appKey != null && !appKey.isEmpty() && appSecret != null && !appSecret.isEmpty();
        // The real SDK gets this id from its server; here it is fixed per app key and device.
        final String regId = ok ? UUID.nameUUIDFromBytes((appKey + "/" + device).getBytes()).toString() : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onRegister(ok ? 0 : 1, regId);
            }
        });
    }

    /** Asks for the notification permission (Android 13+) from the activity given to register. */
    public void requestNotificationPermission() {
        if (context instanceof Activity && Build.VERSION.SDK_INT >= 33) {
            ((Activity) context).requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 0);
        }
    }
}

// Stand-in for com.xiaomi.mipush.sdk.MiPushClient of the Xiaomi push SDK, without network:
// registerPush makes the registration id on the phone (from the app id and the device id) and, like
// setAlias, answers through the app's PushMessageReceiver subclasses declared in the manifest.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.UUID;

public class MiPushClient {
    static final String COMMAND_REGISTER = "register";

    public static void registerPush(Context context, String appId, String appKey) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            deliver(context, COMMAND_REGISTER, null, 1, "missing app id or app key");
            return;
        }
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Unlike the SDK, whose registration id comes from Xiaomi's servers, the id here is a
        // name-based UUID of app id and device id, so each call on one device gives the same id;
        // appKey is only checked for emptiness.
        String regId = UUID.nameUUIDFromBytes((appId + "/" + device).getBytes()).toString();
        deliver(context, COMMAND_REGISTER, regId, 0, null);
    }

    public static void setAlias(Context context, String alias, String category) {
        // The category argument is ignored, and any non-empty alias succeeds at once with no
        // server.
        deliver(context, "set-alias", alias, TextUtils.isEmpty(alias) ? 1 : 0, null);
    }

    private static void deliver(Context context, String command, String arg, long code, String reason) {
        try {
            ActivityInfo[] receivers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
            if (receivers == null) return;
            ArrayList<String> args = new ArrayList<>();
            if (arg != null) args.add(arg);
            for (ActivityInfo r : receivers) {
                if (!PushMessageReceiver.class.isAssignableFrom(Class.forName(r.name, false, context.getClassLoader()))) continue;
                Intent intent = new Intent().setClassName(context, r.name)
                        .putExtra(PushMessageReceiver.EXTRA_COMMAND, command)
                        .putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGS, args)
                        .putExtra(PushMessageReceiver.EXTRA_CODE, code)
                        .putExtra(PushMessageReceiver.EXTRA_REASON, reason);
                context.sendBroadcast(intent);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}

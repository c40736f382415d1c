// Stand-in for com.xiaomi.mipush.sdk.PushMessageReceiver of the Xiaomi push SDK: the app's
// manifest receiver; MiPushClient delivers command results to it by explicit broadcast. A pushed
// message comes by the same broadcast (extras mipush.title/description/content/passthrough): like
// the SDK, a notification message is shown in the notification bar (a tap opens the app) before
// onNotificationMessageArrived; a pass-through message goes to onReceivePassThroughMessage.
package com.xiaomi.mipush.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    static final String EXTRA_COMMAND = "mipush.command", EXTRA_ARGS = "mipush.args",
            EXTRA_CODE = "mipush.code", EXTRA_REASON = "mipush.reason", EXTRA_TITLE = "mipush.title",
            EXTRA_DESCRIPTION = "mipush.description", EXTRA_CONTENT = "mipush.content",
            EXTRA_PASSTHROUGH = "mipush.passthrough";
    private static int notifyId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra(EXTRA_COMMAND);
        if (command == null) {
            if (intent.hasExtra(EXTRA_CONTENT)) onMessage(context, new MiPushMessage(intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_DESCRIPTION), intent.getStringExtra(EXTRA_CONTENT),
                    intent.getBooleanExtra(EXTRA_PASSTHROUGH, false)));
            return;
        }
        MiPushCommandMessage message = new MiPushCommandMessage(command, intent.getStringArrayListExtra(EXTRA_ARGS),
                intent.getLongExtra(EXTRA_CODE, 0), intent.getStringExtra(EXTRA_REASON));
        if (MiPushClient.COMMAND_REGISTER.equals(command)) onReceiveRegisterResult(context, message);
        onCommandResult(context, message);
    }

    private void onMessage(Context context, MiPushMessage m) {
        if (m.passThrough) {
            onReceivePassThroughMessage(context, m);
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("mipush", "push", NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(context, "mipush");
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A tap only opens the app's launch activity, and onNotificationMessageClicked is never
        // called in this stub, unlike the SDK, which calls it when the user taps a notification
        // message.
        if (open != null) b.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        nm.notify(++notifyId, b.setSmallIcon(context.getApplicationInfo().icon).setContentTitle(m.title)
                .setContentText(m.description).setAutoCancel(true).build());
        onNotificationMessageArrived(context, m);
    }

    public abstract void onNotificationMessageArrived(Context context, MiPushMessage message);

    public abstract void onNotificationMessageClicked(Context context, MiPushMessage message);

    public abstract void onReceivePassThroughMessage(Context context, MiPushMessage message);

    public abstract void onCommandResult(Context context, MiPushCommandMessage message);

    public abstract void onReceiveRegisterResult(Context context, MiPushCommandMessage message);
}

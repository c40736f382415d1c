// Stand-in for com.xiaomi.mipush.sdk.PushMessageReceiver of the Xiaomi push SDK: the app's
// manifest receiver; MiPushClient delivers command results to it by explicit broadcast.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    static final String EXTRA_COMMAND = "mipush.command", EXTRA_ARGS = "mipush.args",
            EXTRA_CODE = "mipush.code", EXTRA_REASON = "mipush.reason";

    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra(EXTRA_COMMAND);
        if (command == null) return;
        MiPushCommandMessage message = new MiPushCommandMessage(command, intent.getStringArrayListExtra(EXTRA_ARGS),
                intent.getLongExtra(EXTRA_CODE, 0), intent.getStringExtra(EXTRA_REASON));
        if (MiPushClient.COMMAND_REGISTER.equals(command)) onReceiveRegisterResult(context, message);
        onCommandResult(context, message);
    }

    public abstract void onNotificationMessageArrived(Context context, MiPushMessage message);

    public abstract void onNotificationMessageClicked(Context context, MiPushMessage message);

    public abstract void onReceivePassThroughMessage(Context context, MiPushMessage message);

    public abstract void onCommandResult(Context context, MiPushCommandMessage message);

    public abstract void onReceiveRegisterResult(Context context, MiPushCommandMessage message);
}

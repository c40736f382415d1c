/*
 * Handles Mi Push SDK callbacks and acts only on the registration result; the other callbacks are
 * empty. A successful register stores, through UtilsVar, the registration id as the push token,
 * the channel "xiaomi" and the update flag "1", each saved at once. It then runs
 * ActionDevicePushReg with an empty TreeNode and sets the alias returned by
 * Distribute.distribute(). A failed register is only logged.
 */
package com.mivenex.export;

import android.content.Context;
import android.util.Log;

import com.mivenex.Cmd.ActionDevicePushReg;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.TreeNode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class PushXiaomiReceiver extends PushMessageReceiver {
    private String mRegId;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;
    private String mTopic;
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message){
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message){
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message){
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message){
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message){
        String command = message.getCommand();
        List<String> arguments=message.getCommandArguments();
        // The first command argument carries the registration id; it is null when the SDK sends no
        // arguments.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command)) {
            // Result code 0 marks success. The token is stored before ActionDevicePushReg runs, so
            // that action runs after the new value is in place.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                UtilsVar.setPushToken(mRegId);
                UtilsVar.setPushChnl("xiaomi");
                UtilsVar.setPushUpdate("1");
                TreeNode actHot = new TreeNode();
                ActionDevicePushReg.instance().execute(actHot, actHot, 0, 0);
                String alias= Distribute.distribute();
                MiPushClient.setAlias(context,alias,null);
                Log.e("push","xiaomi get token "+mRegId);
            } else {
                Log.e("push","xiaomi get token failed");
            }
        } else {
            message.getReason();
        }
    }

}

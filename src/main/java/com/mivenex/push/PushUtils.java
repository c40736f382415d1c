/*
 * Registers the device with a vendor push service picked from the build's distribution and the
 * application.push config node, then hands the result to ActionDevicePushReg. initApplication acts
 * only for vivo and Xiaomi, while mainRegPush acts only for Huawei, vivo and OPPO. The vivo, OPPO
 * and Huawei paths store the token with a channel name and an update flag "1" in UtilsVar, then
 * run ActionDevicePushReg with one empty TreeNode as both arguments. The vivo listener and OPPO
 * callback are static fields shared by every registration call.
 */
package com.mivenex.push;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.heytap.mcssdk.PushManager;
import com.heytap.mcssdk.callback.PushCallback;
import com.heytap.mcssdk.mode.SubscribeResult;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessaging;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.ActionDevicePushReg;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.export.UtilsVar;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class PushUtils {
    /**
     * Re-sends a token already held in UtilsVar; with a null or empty stored token it does
     * nothing.
     */
    public static void sendXgPush() {
        String s = UtilsVar.pushToken();
        if (s != null && !s.isEmpty()) {
            TreeNode tn = new TreeNode();
            ActionDevicePushReg.instance().execute(tn, tn, 0, 0);
        }
    }

    public static void unregXgPush() {
    }

    public static void mainRegPush() {
        // The checks run in order and only the first match acts, so a Huawei build with Huawei
        // enabled never tries vivo or OPPO; the Xiaomi branch is empty because Xiaomi registration
        // starts from initApplication.
        TreeNode config = UtilsApp.gsAppCfg().node("application.push");
        if (Distribute.isHuawei() && config.get("huawei.enable").equals("1")) {
            PushUtils.huaweiToken();
        } else if (Distribute.isVivo() && config.get("vivo.enable").equals("1")) {
            PushUtils.vivoToken();
        } else if (Distribute.isOPPO() && config.get("oppo.enable").equals("1") && PushManager.getInstance().isSupportPush(MainActivity._mainActivity)) {
            PushUtils.oppoToken();
        } else if (config.get("xiaomi.enable").equals("1")) {
        }
    }
    /**
     * Uses the same branch order as mainRegPush, but here the Huawei and OPPO branches do nothing,
     * vivo is initialized and switched on, and Xiaomi registers directly.
     */
    public static void initApplication(Application app) {
        TreeNode config = UtilsApp.gsAppCfg().node("application.push");
        if (Distribute.isHuawei() && config.get("huawei.enable").equals("1")) {
        } else if (Distribute.isVivo() && config.get("vivo.enable").equals("1")) {
            // Initializes the vivo client before turning push on, so the shared listener can read
            // the registration id once state 0 arrives.
            PushClient.getInstance(MyApplication.getInstance()).initialize();
            PushClient.getInstance(MyApplication.getInstance()).turnOnPush(mVivoListener);
        } else if (Distribute.isOPPO() && config.get("oppo.enable").equals("1") && PushManager.getInstance().isSupportPush(MainActivity._mainActivity)) {
        } else if (config.get("xiaomi.enable").equals("1")) {
            PushUtils.xiaoToken();
        }
    }
    /**
     * Turns vivo push on through the shared listener when vivo.enable is "1"; the result comes
     * back in mVivoListener.
     */
    public static void vivoToken() {
        TreeNode config = UtilsApp.gsAppCfg().node("application.push");
        if (config.get("vivo.enable").equals("1")) {
            String appId = config.get("vivo.AppID");
            String appKey = config.get("vivo.AppKey");
            PushClient.getInstance(MyApplication.getInstance()).turnOnPush(mVivoListener);
        }
    }
    /**
     * Shared vivo listener. On state 0 it stores the registration id, marks the channel "vivo",
     * flags an update and reports the id to the server, as the OPPO callback does.
     */
    static IPushActionListener mVivoListener = new IPushActionListener() {
        @Override
        public void onStateChanged(int state) {
            if (state == 0) {
                UtilsVar.setPushToken(PushClient.getInstance(MyApplication.getInstance()).getRegId());
                UtilsVar.setPushChnl("vivo");
                UtilsVar.setPushUpdate("1");
                TreeNode tn = new TreeNode();
                ActionDevicePushReg.instance().execute(tn, tn, 0, 0);
            }
        }
    };

    /**
     * Only onRegister acts, storing the given id under channel "oppo", setting the update flag and
     * running ActionDevicePushReg; every other callback is left empty.
     */
    static PushCallback mPushCallback = new PushCallback() {
        @Override
        public void onRegister(int i, String s) {
            UtilsVar.setPushToken(s);
            UtilsVar.setPushChnl("oppo");
            UtilsVar.setPushUpdate("1");
            TreeNode tn = new TreeNode();
            ActionDevicePushReg.instance().execute(tn, tn, 0, 0);
        }

        @Override
        public void onUnRegister(int i) {
        }

        @Override
        public void onGetPushStatus(int i, int i1) {
        }

        @Override
        public void onGetNotificationStatus(int i, int i1) {

        }

        @Override
        public void onSetPushTime(int i, String s) {
        }

        @Override
        public void onGetTags(int code, List<SubscribeResult> list) {
        }

        @Override
        public void onSetTags(int code, List<SubscribeResult> list) {
        }

        @Override
        public void onUnsetTags(int code, List<SubscribeResult> list) {
        }

        @Override
        public void onGetAliases(int code, List<SubscribeResult> list) {

        }

        @Override
        public void onSetAliases(int code, List<SubscribeResult> list) {
        }

        @Override
        public void onUnsetAliases(int code, List<SubscribeResult> list) {
        }

        @Override
        public void onSetUserAccounts(int code, List<SubscribeResult> list) {

        }
        @Override
        public void onGetUserAccounts(int code, List<SubscribeResult> list) {

        }
        @Override
        public void onUnsetUserAccounts(int code, List<SubscribeResult> list) {

        }
    };

    /**
     * Registers with OPPO using the AppKey and AppSecret config entries, then asks for
     * notification permission; an exception from either call is printed and swallowed, so a failed
     * register stores no token.
     */
    public static void oppoToken() {
        TreeNode config = UtilsApp.gsAppCfg().node("application.push");
        if (config.get("oppo.enable").equals("1")) {
            String appId = config.get("oppo.AppKey");
            String appKey = config.get("oppo.AppSecret");
            try {
                PushManager.getInstance().register(MainActivity._mainActivity, appId, appKey, mPushCallback);
                PushManager.getInstance().requestNotificationPermission();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers with Xiaomi push using the AppID and AppKey entries; this method itself stores no
     * token and runs no ActionDevicePushReg, and exceptions are printed and ignored.
     */
    public static void xiaoToken() {
        TreeNode config = UtilsApp.gsAppCfg().node("application.push");
        if (config.get("xiaomi.enable").equals("1")) {
            String appId = config.get("xiaomi.AppID");
            String appKey = config.get("xiaomi.AppKey");
            try {
                MiPushClient.registerPush(MyApplication.getInstance(), appId, appKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the token lookup on a new thread so getToken does not block the caller.
     */
    public static void huaweiToken() {
        new Thread() {
            @Override
            public void run() {
                try {
                    TreeNode config = UtilsApp.gsAppCfg().node("application.push");
                    // The app id comes from the AGConnect config entry client/app_id, and "HCM" is
                    // the scope passed to getToken.
                    String appId = AGConnectServicesConfig.fromContext(MyApplication.getInstance()).getString("client/app_id");
                    String token = HmsInstanceId.getInstance(MyApplication.getInstance()).getToken(appId, "HCM");
                    Log.i("push", "huawei get token:" + token);
                    // A null or empty token is dropped silently; otherwise it is stored and
                    // reported, then the device subscribes to a topic named after the distribution
                    // tag.
                    if (!TextUtils.isEmpty(token)) {
                        UtilsVar.setPushToken(token);
                        UtilsVar.setPushChnl("huawei");
                        UtilsVar.setPushUpdate("1");
                        TreeNode tn = new TreeNode();
                        ActionDevicePushReg.instance().execute(tn, tn, 0, 0);
                        HmsMessaging instance = HmsMessaging.getInstance(MyApplication.getInstance());
                        instance.subscribe(Distribute.distribute());
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}

/*
 * Turns on fingerprint unlock in the app config after a successful fingerprint check on the top
 * activity. When canAuthenticate returns a positive value and the config "mode" is "set", success
 * stores touchid "1" and drawpwd "0", refreshes the view, saves, and reports 0 on the slot. A
 * failed match stores touchid "0" and sends nothing. A non-positive result reports -1, and any
 * other mode sends nothing.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.ralvelix.fingerprint.FingerprintCallback;
import com.ralvelix.fingerprint.FingerprintVerifyManager;

public class ActionTouchId implements IAction {
    protected TreeNode _cfg;
    protected int      _slot    = 0;
    protected int      _vid     = 0;


    public ActionTouchId()
    {

    }

    @Override
    public String type() {
        return "settouch";
    }


    @Override
    public int execute(TreeNode cfg, TreeNode params, int slot, int vid)
    {
        final String okey    = Lang.get("lang.common.keys.keys.info");
        final String usebt   = Lang.get("lang.bluetooth.usebt");
        final String cancel  = Lang.get("lang.common.keys.cancel");

        _cfg  = cfg;
        _slot = slot;
        _vid  = vid;
        String msg = Lang.get("lang.usr.touch.touchmsg");
        int ret = FingerprintVerifyManager.canAuthenticate(ConfigActivity.topActivity());
        // Only a positive value starts authentication; zero and negative results both report -1.
        if(ret>0) {
            if (_cfg.get("mode").equals("set")) {
                FingerprintVerifyManager.authenticate(ConfigActivity.topActivity(), new FingerprintCallback() {
                    @Override
                    public void onSucceeded() {
                        // Setting touchid also clears drawpwd, and the view is updated before the
                        // config is saved.
                        UtilsField.config().set("touchid", "1");
                        UtilsField.config().set("drawpwd", "0");
                        ViewHelper.updateField(_vid, UtilsField.config());
                        UtilsField.saveConfig();

                        CmdHelper.sendMessage(_slot, 0, null);
                    }

                    @Override
                    public void onFailed() {
                        UtilsField.config().set("touchid", "0");
                        UtilsField.saveConfig();
                    }

                    // Using a password, cancelling, missing hardware and no enrolled fingerprints
                    // all end the flow with no slot message.
                    @Override
                    public void onUsepwd() {
                        /* Don't action */
                    }

                    @Override
                    public void onCancel() {
                        /* Don't action */
                    }

                    @Override
                    public void onHwUnavailable() {
                        /* Don't action */
                    }

                    @Override
                    public void onNoneEnrolled() {
                        /* Don't action */
                    }
                });
            }
        } else {
            CmdHelper.sendMessage(_slot, -1, null);
        }

        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode fields)
    {

    }

}

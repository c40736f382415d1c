/*
 * Sends a configured command over Bluetooth. execute reads the command code and the mode from
 * UtilsField.getCmdMode and, when BLESend reports a valid link, forwards them with cfg, rsp and
 * slot to Command.sendBt. Otherwise it checks Bluetooth against the top activity, shows an alert
 * and hides the waiting dialog. exceptinExecute reports failures on the slot saved by execute.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;

public class ActionCmdBt implements IAction, IAction.Delegate {
    protected int _slot;

    protected TreeNode _cfg;

    static Callback.Alert alertCb = new Callback.Alert() {
        @Override
        public void execute(int ret) {

        }
    };

    @Override
    public void finish(TreeNode cfg, TreeNode data) {
    }


    Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
        }
    };

    @Override
    public int execute(final TreeNode cfg, TreeNode rsp, int slot, int vid){
        _cfg = cfg;
        _slot = slot;

        String combindKey = cfg.get("code");
        int mod = UtilsField.getCmdMode(cfg);

        _cfg = cfg;

        if (!BLESend.isValid()) {
            // Without a top activity no check or alert is possible, so only the waiting dialog is
            // hidden.
            if(ConfigActivity.topActivity() == null)
            {
                UtilsDialog.hideWaiting();
                return 0;
            }

            int ret =  -1;
            ret = BluetoothControl.cmdCheckBLE(ConfigActivity.topActivity());

            if(ret == 0)
            {
                UtilsDialog.showAlert("lang.ble.alert.nearcar", null);
            }

            // A result of 0 shows the near-car alert and then the open-Bluetooth alert, because
            // this else covers every result of 0 or more. A negative result shows only the not-BLE
            // alert.
            if(ret < 0) {
                UtilsDialog.showAlert("lang.ble.alert.notble", null);
            }
            else{
               UtilsDialog.showAlert("lang.ble.alert.openbt", null);
            }

            UtilsDialog.hideWaiting();
        } else {
            Command.sendBt(combindKey, cfg, rsp, mod, slot);
        }

        return 0;
    }
    // 异常处理
    public void exceptinExecute(int ret, TreeNode rsp) {
        CmdHelper.sendMessage(_slot, ret, rsp);
    }

    @Override
    public void beginExecute(int slot, TreeNode cmd) {

    }

    @Override
    public void endExecute(int slot, TreeNode rsp) {

    }

    @Override
    public void finishExecute(int slot, TreeNode rsp) {

    }

    @Override
    public String type() {
        return "cmdbt";
    }
}

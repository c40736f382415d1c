/*
 * Applies configuration changes carried in a server response. An app.actions name that differs
 * from the stored value is run at once, while changed application, widget and dict names are saved
 * under _get keys. Flag fields set to 1 replace the pay info, merge app config into the runtime
 * store, or update one device; the last two are persisted with UtilsField.saveConfig.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

public class CmdTransfer {
    public static void checkResp(TreeNode rsp) {
        if(rsp == null) return;

        // A new actions name is run through CmdHelper.ctrlAction only when the app config defines
        // it; otherwise it is ignored.
        if(!rsp.get("app.actions").isEmpty() && !UtilsVar.getString("appcfg.actions").equals(rsp.get("app.actions"))) {
            String actions = rsp.get("app.actions");

            if(UtilsApp.gsAppCfg().has(actions)) {
                CmdHelper.ctrlAction(actions, -1, "");
            }
        }

        // New application, widget and dict names go to separate _get keys, so the current appcfg
        // values stay unchanged.
        if(!rsp.get("app.application").isEmpty() && !UtilsVar.getString("appcfg.application").equals(rsp.get("app.application"))) {
            UtilsVar.setString("appcfg.application_get", rsp.get("app.application"));
        }

        if(!rsp.get("app.widget").isEmpty() && !UtilsVar.getString("appcfg.widget").equals(rsp.get("app.widget"))) {
            UtilsVar.setString("appcfg.widget_get", rsp.get("app.widget"));
        }

        if(!rsp.get("app.dict").isEmpty() && !UtilsVar.getString("appcfg.dict").equals(rsp.get("app.dict"))) {
            UtilsVar.setString("appcfg.dict_get", rsp.get("app.dict"));
        }

        if(rsp.get("app.updpay").equals("1")) {
            UtilsApp.gsAppCfg().node("payinfo").replace(rsp.node("app.pay"));
        }

        if(rsp.get("app.updappcfg").equals("1")) {
            TreeNode cfg = rsp.node("appcfg");

            UtilsApp.gsRuntime().node("config").copy(cfg);
            UtilsField.saveConfig();
        }

        // The device is looked up by the tid inside devcfg. With no matching device, nothing is
        // copied or saved.
        if(rsp.get("app.upddevcfg").equals("1")) {
            TreeNode cfg = rsp.node("devcfg");
            TreeNode dev = UtilsField.getDevice(cfg.get("tid"));

            if(dev != null && cfg != null) {
                dev.copy(cfg);
                UtilsField.saveConfig();
            }
        }
    }
}

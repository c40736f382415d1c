/*
 * Opens a screen or an external app from an action config. With no packet it starts the configured
 * controller; for FormWebController it first sets web.loadurl from a data field, a
 * phone-and-location URL in cyb mode, or cfg's uri. With a packet it opens that app if installed,
 * or else shows the exception text or falls back to the controller. A translated title goes into
 * the transaction store. The slot gets result 0 on every path except the cyb redirect to phone
 * binding.
 */
package com.mivenex.Cmd;

import android.view.Gravity;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

public class ActionControler implements IAction, IAction.Delegate {

	protected int _slot;
	protected int _slot2;
	protected TreeNode _cfg;

	static Callback.Alert alertCb = new Callback.Alert() {
		@Override
		public void execute(int ret) {

		}
	};

	public void finish(TreeNode cfg, TreeNode data) {
	}

	@Override
	public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {

		String packet = cfg.get("packet");
		String controller = cfg.get("controller");
        String title = cfg.get("title");

		if (!title.isEmpty()) {
			title = Lang.get(title);
		}
		// This check runs on the translated text, so an empty translation leaves controller_title
		// unchanged.
		if (!title.isEmpty()) {
			UtilsApp.gsTrans().set("controller_title", title);
		}

		TreeNode dev = UtilsField.curdev();

		if (packet.isEmpty()) {
			if (controller.equals("FormWebController")) {
				String valueField = cfg.get("field");
				if(!valueField.isEmpty()){
					UtilsApp.gsSwap().set("web.loadurl", data.get(valueField));
				}
				else if (cfg.get("mode").equals("cyb")) {
                    String url;
                    // cyb mode needs a bound phone of exactly 11 characters. Otherwise it runs the
                    // bind-phone action with session_trans and returns before starting any
                    // controller or messaging the slot.
                    if (UtilsField.lphone().length() != 11) {
						String s = "actions.manager.login.bindphone";
                        CmdHelper.ctrlAction(s, -1, cfg.get("session_trans"));
                        return 0;
					}

					// Coordinates are appended only when a current device exists and its lloc.lat
					// is not the string 0; e.g. uri "p?a=1" becomes "p?a=1&platformCode=<phone>",
					// plus "&latitude=..&longitude=.." when known.
					if (dev == null || dev.get("lloc.lat").equals("0")) {
						url = cfg.get("uri") + "&platformCode=" + UtilsField.lphone();
					} else {
						url = cfg.get("uri") + "&platformCode=" + UtilsField.lphone() + "&latitude="
                                + dev.get("lloc.lat") + "&longitude=" + dev.get("lloc.lng");
                    }

					UtilsApp.gsSwap().set("web.loadurl", url);
				} else{
					if(!cfg.get("uri").isEmpty())
					{
						UtilsApp.gsSwap().set("web.loadurl", cfg.get("uri"));
					}
				}

				// The test reads data's title, but the value written is cfg's title.
				if (!data.get("title").isEmpty()) {
					UtilsApp.gsSwap().set("web.title", cfg.get("title"));
				}
			}

			ControllerHelper.startControler(cfg, vid, true);
		} else {

			// The installed app receives cfg's data. If it is missing and controller is empty,
			// nothing opens, but the slot still gets 0.
			if (Utils.isInstallApp(ConfigActivity._mainActivity, packet)) {
				Utils.openApp(ConfigActivity._mainActivity, packet, cfg.get("data"));
			} else if (!controller.isEmpty()) {
				// A non-empty exception text is shown as a centred toast in place of the fallback
				// controller. The web URL here comes from cfg's url, not uri.
				if (!cfg.get("exception").isEmpty()) {
					ToastUtil.makeText(cfg.get("exception"), Gravity.CENTER);
				} else {
					if (controller.equals("FormWebController")) {
						UtilsApp.gsSwap().set("web.loadurl", cfg.get("url"));
					}
					ControllerHelper.startControler(cfg, vid, true);
				}
			}
		}

		CmdHelper.sendMessage(slot, 0, null);

		return 0;
	}

	@Override
	public void finishExecute(int slot, TreeNode cfg) {

	}

	@Override
	public void beginExecute(int slot, TreeNode cmd) {

	}

	@Override
	public void endExecute(int slot, TreeNode cfg) {

	}

	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public void exceptinExecute(int slot, TreeNode cfg) {

	}
}

/*
 * Drives a tab page whose widget layout comes from the app config node named by the page config's
 * "widget" key. Showing the page rebuilds the views if the skin changed, pushes current device
 * data into them, flags device queries and registers for updates, while hiding drops that
 * registration. devQruery runs either a configured query action or the parent query, then weather,
 * trip and account requests gated by widget flags and throttled by stored times. refreshData
 * throttles address lookups, then rebinds fields and the title on the UI thread, binding a cleared
 * swap node when no device is selected.
 */
package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

public class TabItemController extends ConfigController {
	/**
	 * Static, so the air-clean check in viewDidAppear runs at most once across every instance of
	 * this class in the process, not once per page.
	 */
	static int checkairclean = 0;
	/**
	 * Time in milliseconds of this instance's last address query; a call at 12000 after one at
	 * 9000 is skipped because 3000 is not above 5000.
	 */
	long lsqryaddr = 0;

	public TabItemController(Context context) {
		super(context);
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void setConfig(TreeNode cfg) {
		super.setConfig(cfg);
		_cfg = cfg;
		_vcfg = UtilsApp.gsAppCfg().node(_cfg.get("widget"));
	}

	@Override
	public void onResize() {
		onResizeView((int) UtilsField.mainTabHeight(getContext()));
		ViewHelper.onResize(_vid);
	}

	@Override
	public void viewDidLoad() {
		findView();
		loadView((int) UtilsField.mainTabHeight(getContext()));
		setBackground("tab");

		if (UtilsField.curdev() != null) {
			UtilsField.curdev().set("lloc.trip.qryflag", "");
		}
	}

	@Override
	public void viewDidAppear() {
		// A skin change since the last load rebuilds the whole view tree before the page is shown.
		if (_skin.compareToIgnoreCase(_loadskin) != 0) {
			viewDidLoad();
		}

		ViewHelper.viewDidAppear(_vid);

		refreshData(0, null);

		if (!_vcfg.get("qryaction").isEmpty()) {
			setDevQuery(1);
		}

		if (_vcfg.get("refresh").equals("1")) {
			this.setDevQuery(1);
		}

		if (UtilsField.curdev() != null) {
			UtilsField.curdev().set("lloc.trip.qryflag", "");
		}

		ControllerHelper.regUpdate(this);
		super.viewDidAppear();

		// Check the air-clean strainer only once per process
		if (UtilsField.login() > 0 && checkairclean == 0 && _vcfg.get("airclean_expire").equals("1")) {
			checkairclean = 1;
			if (DataHelper.getcfg("module.airclean.strainer_left").equals("0")) {
				CmdHelper.ctrlAction("actions.module.pay_strainer_expire", -1, "");
			}
		}
	}

	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
		ControllerHelper.unregUpdate(this);

		ViewHelper.viewDidDisappear(_vid);
	}

	@Override
	public synchronized void devQruery() {
		long qrytime = System.currentTimeMillis();
		if (UtilsField.uid().isEmpty() || _vcfg == null) {
			return;
		}

		if (!_vcfg.get("qryaction").isEmpty()) {
			CmdHelper.ctrlAction(_vcfg.get("qryaction"), _vid, _trans);
		} else {
			super.devQruery();
		}

		if (_vcfg.get("weather").equals("1") && UtilsField.curdev() != null) {
			if (!UtilsField.curdev().get("lloc.weather.txndate").equals(DateTime.format("Ymd"))) {
				SendAction.queryWeather();
			}
		}

		if (_vcfg.get("qrytrip").equals("1") && UtilsField.curdev() != null) {
			// The throttle stamp lives on the device node, so it is shared by every page that
			// queries trips; with a stored 10000 and now 20500, the difference is 10500, above
			// 10000, so a query is sent and the stamp moves to 20500.
			if (qrytime - UtilsField.curdev().getLong("lloc.trip.qry") > 10000) {
				UtilsField.curdev().set("lloc.trip.qry", "" + qrytime);
				SendAction.queryTrip();
			}
		}
		
		if (_vcfg.get("qryacct").equals("1") && UtilsField.curdev() != null) {
			if (qrytime - UtilsField.runtime().getLong("qry.acct.qry") > 10000) {
				UtilsField.runtime().set("qry.acct.qry", "" + qrytime);
				SendAction.queryAcct();
			}
		}
	}

	@Override
	public void refreshData(int first, final TreeNode refresh) {
		TreeNode dev = UtilsField.curdev();
		if (dev != null) {
			if (_vcfg.get("qryaddr").equals("1")) {
				long qrytime = System.currentTimeMillis();
				if (dev.get("lloc.addr").isEmpty() && (qrytime - lsqryaddr) > 5000) {
					lsqryaddr = qrytime;
					SendAction.queryAddr();
				}
			}
		}

		// View updates must run on the main thread; when no device exists, the cleared swap node
		// is bound so fields are reset instead of keeping old values.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TreeNode data = UtilsField.curdev();
				if (data == null) {
					UtilsApp.gsSwap().clear();
					data = UtilsApp.gsSwap();
				}

				// 更新ID
				ViewHelper.updateField(_vid, data);

				// 更新标题
				if (_titleView != null) {
					_titleView.refreshData(data);
				}
			}
		});
	}

}

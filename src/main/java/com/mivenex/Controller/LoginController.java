/*
 * Shows the login form: loading binds the login config node, builds the view without its title,
 * clears field state and drops any Bluetooth link; each appearance reloads on a skin change, then
 * schedules a BLE permission check.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;

public class  LoginController extends ConfigController
{
	/**
	 * Bound to the main looper, so tasks posted here run on the UI thread.
	 */
	Handler _hp = new Handler(Looper.getMainLooper());

	public LoginController(Context context)
	{
		super(context);
	}

	@Override
	public String getName()
	{
		return getClass().getSimpleName();
	}

	@Override
	public void onResize()
	{
		onResizeView(0);
		setBackground("login");
		ViewHelper.onResize(_vid);
	}

	@Override
	public void viewDidLoad()
	{
		_vcfg = _cfg = UtilsApp.gsAppCfg().node("widget.form.login");
		_vcfg.set("fullstate", "1");
		findView();
		loadView(0);
		initFormTitleView();
		setBackground("login");
		_titleView.setVisibility(View.GONE);
		UtilsField.clear();
		Utils.checkPermission();
		BluetoothControl.disconnect();
		setClickable(true);
		_layout.setClickable(true);
		ConfigActivity._mainActivity.closeMenu();
	}

	@Override
	public void viewDidAppear()
	{
		// When the current skin name differs from _loadskin, the whole load is rerun.
		if(_skin.compareToIgnoreCase(_loadskin)!=0)
			viewDidLoad();
		/** 重新检测蓝牙权限 */
		_hp.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 2000 ms later on the topmost activity, checking BLE permission only when
				// UtilsField reports BLE support.
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(UtilsField.supportBtBle())
						{
							BluetoothControl.checkBlePermission();

						}
					}});
			}
		}, 2000);
	}

	@Override
	public void viewDidDisappear()
	{
	}
}

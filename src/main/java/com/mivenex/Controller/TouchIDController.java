/*
 * Shows a fingerprint check page from the widget.model.touchcheck config and marks the user logged
 * in after a successful scan. Loading the view schedules a fingerprint prompt half a second later,
 * and the touch button can open it again. The login button instead asks for confirmation; on
 * confirm, the handler clears the stored devices, the pattern and both unlock settings,
 * disconnects Bluetooth and returns to the main page. Device queries and data refreshes do nothing
 * here.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;
import com.ralvelix.fingerprint.FingerprintCallback;
import com.ralvelix.fingerprint.FingerprintVerifyManager;

public class TouchIDController extends ConfigController {
	private Button mTouch;

    private final int LOGOUT_ID = 1;
    private final int SMS_LOGIN_ID = 2;
    private final int PASSWORD_ID = 3;

	protected boolean _setbg = false;

	public TouchIDController(Context ctx) {
		super(ctx);

		_context = ctx;

	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void onResize() {
		// Sized with a zero tab height, unlike the tab pages, and the form background is reapplied
		// after resizing.
		onResizeView(0);


		setBackground("form");
		ViewHelper.onResize(_vid);
	}

	protected void checkView() {

		// A non-zero result from loadView stops setup, so neither the delayed prompt nor the
		// button listeners are attached.
		if (loadView(0) != 0) {
			return;
		}

		_root.postDelayed(new Runnable() {
			@Override
			public void run() {
				openFingerprintLogin();
			}
		}, 500);

		IViewCreator ivc;

		// Both lookups store into mTouch, so afterwards it refers to the login button whenever one
		// exists.
		ivc = ViewHelper.getCreator(_vid, "touch");
		if (ivc != null) {
			mTouch = (Button) ivc.getView();
			mTouch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openFingerprintLogin();
				}
			});

		}

		ivc = ViewHelper.getCreator(_vid, "login");
		if (ivc != null) {
			mTouch = (Button) ivc.getView();
			mTouch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// On confirm, the dialog hands control to logoutHandler, which performs the
					// reset.
					UtilsDialog.showConfirm(null, Lang.get("lang.ble.alert.blereset.title"),
							Lang.get("lang.ble.alert.blereset.message"), Lang.get("lang.ble.alert.blereset.button1"),
							Lang.get("lang.ble.alert.blereset.button2"), logoutHandler,null);
				}
			});

		}
	}

	@Override
	public void viewDidLoad() {
		// The config must be set before findView and checkView, which build the view from it.
		_vcfg = UtilsApp.gsAppCfg().node("widget.model.touchcheck");

		this.findView();
		this.checkView();
		initFormTitleView();
		setBackground("form");
        setTouchBack(_layout, true);
        _layout.setClickable(true);
	}

	protected void release() {
		if (_vid == -1) {
			return;
		}

		_layout.removeAllViews();
		ViewHelper.release(_vid);
		_vid = -1;
	}

	@Override
	public void refreshData(int first, TreeNode refresh) {
	}

	@Override
	public void viewDidAppear() {
        super.viewDidAppear();
	}

	@Override
	public void viewDidDisappear() {
        super.viewDidDisappear();
	}

	@Override
	public synchronized void devQruery() {
	}

	private void openFingerprintLogin() {
		// A prompt is opened only when canAuthenticate returns a positive value; otherwise nothing
		// happens and the page stays as it is.
		if (FingerprintVerifyManager.canAuthenticate(ConfigActivity.topActivity()) > 0) {
			FingerprintVerifyManager.authenticate(ConfigActivity.topActivity(),
					new FingerprintCallback() {
						@Override
						public void onNoneEnrolled() {

						}

						@Override
						public void onHwUnavailable() {

						}

						@Override
						public void onCancel() {

						}

						@Override
						public void onFailed() {

						}

						@Override
						public void onUsepwd() {


						}

						@Override
						public void onSucceeded() {
							// Success marks the user logged in and shows the main page; every
							// other callback leaves the page unchanged.
							UtilsField.setLogin(1);
							ConfigActivity.topActivity().showMain();
						}
					});

		}
	}

	private void showMoreDialog() {
	}

	// Resets the account and device data, then returns to the main page
	Handler logoutHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			UtilsField.setPattern("");
			TreeNode devs = UtilsField.devices();
			// The emptied device list is saved before the default tid is set, so the stored list
			// matches the cleared one.
			devs.clear();
			UtilsField.saveDevs(devs);
			UtilsField.setDefaultTid();
			UtilsField.setLogin(1);


			BluetoothControl.disconnect();

			UtilsField.config().set("touchid", "0");
			UtilsField.config().set("drawpwd", "0");
			UtilsField.saveConfig();

			ConfigActivity.topActivity().showMain();
		}
	};

	public long queryTime = 0;

	public void refreshTrans() {
	}
}

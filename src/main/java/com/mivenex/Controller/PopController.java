package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Shows its configured widget as a pop-up: a panel without title bar, centred over a dimmed
 * layer. The panel is "pop.rate" of the screen width wide (default 0.8) and as high as the
 * widget's width/height ratio gives (or its content, within the screen), white unless the widget
 * has a background; "pop.mask" is the layer colour (default #80000000). A tap on the layer closes
 * it: the activity's _pop layer when it was added there (ctrlalpha), otherwise it is popped like
 * a page.
 */
public class PopController extends ConfigController {

	public PopController(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	protected void findView() {
		removeAllViews();
		_layout = new MyRelativeLayout(getContext());
		// The panel consumes its own taps, so only taps on the dimmed layer reach the close
		// listener.
		_layout.setClickable(true);
		_layout.setBackgroundColor(Color.WHITE);
		addView(_layout);
		_root = _layout;

		// The controller itself fills the screen and acts as the dimmed layer.
		setLayoutParams(new RelativeLayout.LayoutParams(ConfigActivity._width, ConfigActivity._screen_height));
		String mask = _vcfg != null ? _vcfg.get("pop.mask") : "";
		setBackgroundColor(DensityUtil.getArgb(mask.isEmpty() ? "#80000000" : mask));
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	@Override
	public void viewDidLoad() {
		findView();
		if (_vcfg == null) return;

		float rate = _vcfg.getFloat("pop.rate");
		// A rate outside (0, 1] (or unset) falls back to 0.8.
		if (rate <= 0 || rate > 1) rate = 0.8f;
		int w = (int) (ConfigActivity._width * rate);
		int vw = _vcfg.getInt("width");
		int vh = _vcfg.getInt("height");
		// For example, a 1080 px screen at rate 0.8 gives w 864, and width 300 with height 200
		// gives h 864*200/300 = 576. Without both, h is half the app height.
		int h = (vw > 0 && vh > 0) ? w * vh / vw : ConfigActivity.appheight() / 2;

		_layout._iw = w;
		_layout._ih = h;
		_layout._vw = vw;
		_layout._vh = vh;
		_lrect.set(0, 0, w, h);
		_vid = ViewHelper.create(_vcfg, _layout, _lrect);
		ViewHelper.setTrans(_vid, _trans);

		// A widget rect taller than h grows the panel, but never above the app height.
		if (_lrect.height() > h) h = Math.min(_lrect.height(), ConfigActivity.appheight());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		_layout.setLayoutParams(lp);
		setBackground("pop");
	}

	@Override
	public void viewDidAppear() {
		if (_vcfg != null) {
			String actions = _vcfg.get("didAppear");
			// The didAppear actions run once per controller, while the data refresh happens on
			// every appearance.
			if (!actions.isEmpty() && _loaded == 0) {
				CmdHelper.ctrlAction(actions, _vid, _trans);
				_loaded = 1;
			}
			refreshData(0, null);
			ViewHelper.viewDidAppear(_vid);
		}
		super.viewDidAppear();
	}

	/**
	 * With "bind" containing "dev" the fields show the current device, else the data given.
	 */
	@Override
	public void refreshData(int what, TreeNode data) {
		if (_vcfg == null) return;
		TreeNode src = _vcfg.get("bind").contains("dev") ? UtilsField.curdev() : data;
		if (src != null) ViewHelper.updateField(_vid, src);
	}

	void close() {
		ConfigActivity act = ConfigActivity.topActivity();
		// Only the popup the top activity holds as _ctrlpop is removed as a widget; anything else
		// is popped like a page.
		if (act != null && act._ctrlpop == this) act.removeWidget();
		else ControllerHelper.popControler(true);
	}
}

/*
 * Builds an image button from a TreeNode config, optionally with a rotating image laid beneath it,
 * and turns touches into configured actions and BLE advertise commands. While the button is held,
 * the selected image shows, the rotation runs, an optional hold timer (tkeep) counts down and a
 * start command goes out. Releasing the button restores the normal image, stops the rotation and
 * the wait effects, and sends a stop command. Clicks, an expired hold timer or a finished rotation
 * run the action in _act, and updateField() can switch _act to another status branch. The static
 * send fields are shared by every instance, so BLE throttling and the sequence counter are global.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageButton;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ble.BLESend;

import java.util.List;

public class CreatorAbsImgStBtn extends IViewCreator {
	LImageButton _view;
	TreeNode _act;
	Animation animation;
	
	@Override
	public void onResize() {
		initSize();
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	layoutParams.leftMargin = (int)il;
    	layoutParams.topMargin = (int)it;
    	layoutParams.width = (int)iw;
    	layoutParams.height = (int)ih;
    	_view.setLayoutParams(layoutParams);
	}
	
	/**
	 * Same index as _vidx, used when running actions and looking up linked creators.
	 */
	int _idx;
	@Override
	public int create(int idx, MyRelativeLayout ml, TreeNode node, Rect prect, float trans) {
		super.create(idx, ml, node, prect, trans);
    	_view = new LImageButton(ml.getContext());
		_vidx = idx;
		_idx = idx;
    	_trans = ml.trans();
    	_prect = new Rect(prect);
    	_node = node;
    	_parent = ml;
    	// initSize() must run after _prect and _node are set, because the margins and size below
    	// come from it.
    	initSize();

    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	layoutParams.leftMargin = (int)il;
    	layoutParams.topMargin = (int)it;
    	layoutParams.width = (int)iw;
    	layoutParams.height = (int)ih;
		
		_imgNor = _node.get("status.default.normal");
		_imgSel = _node.get("status.default.selected");
		_imgRo = _node.get("status.default.rotate");
		if (!_imgRo.isEmpty()) {
			_rotate = new LImageView(ml.getContext());
			_rotate.setImage(_imgRo);
		}
		// _act starts on the default branch; updateField() may later point it at another status
		// branch.
		_act = _node.node("status.default");

    	_view.setImage(_imgNor);
		_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// The static _bleh is used only as a lock here, so touch handling is serialised
				// across all instances.
				synchronized (_bleh) {
					// Down, button press, hover enter and move count as pressed; every other action releases
					if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_BUTTON_PRESS && event.getAction() != MotionEvent.ACTION_HOVER_ENTER && event.getAction() != MotionEvent.ACTION_MOVE) {
						_pstart = 0;
						_keep ++;
						stopWaitAmi();
						_view.setImage(_imgNor);
						stopRotate();
						Log.e("btnst", _node.get("ble_code") + "up");
						if (_node.get("ble_advertise").equals("1") && !_node.get("ble_code").isEmpty()) {
							if (_ble_stop_time > 0) {
								_ls_send = System.currentTimeMillis();
								_ble_stop_time = _ls_send + 3000;
								BLESend.sendCmd(_node.get("ble_code"), false, _paress, System.currentTimeMillis() + 100, _ble_stop_time);
								if (!_node.get("ble_sign").isEmpty()) {
									IViewCreator ch = ViewHelper.getCreator(_vidx, _node.get("ble_sign"));
									if (ch != null) {
										TreeNode n = UtilsApp.gsSwap().node("creator");
										n.set("ble_sign", "0");
										ch.updateField(n);
									}
								}
							}
							// Sequence byte advances after each release and wraps into 1..254,
							// e.g. 254 becomes 255 and then 1.
							_paress ++;
							if (_paress >= 255) {
								_paress = 1;
							}
						}
					} else {
						// Move events repeat while the button is held, and _pstart stays non-zero
						// until release or click, so only the first down event of a press starts
						// the hold timer.
						if (_node.getInt("tkeep") > 0 && _pstart == 0L) {
							_keep ++;
							waitTimeout();
						}

						{
							if (!_imgRo.isEmpty())
								startRotate();
							if (!_imgSel.isEmpty()) {
								_view.setImage(_imgSel);
							}
							if (_node.get("ble_advertise").equals("1") && !_node.get("ble_code").isEmpty()) {
								long lc = System.currentTimeMillis();
								// Down and move events closer than 95 ms to the last send are
								// dropped; returning false leaves the touch unconsumed.
								if(lc - _ls_send < 95)
									return false;
								Log.e("btnst", _node.get("ble_code") + "down");
								_ls_send = lc;
								// A start command stays valid for 3300 ms; release shortens this
								// to now plus 3000 ms.
								_ble_stop_time = lc + 3300;
				                if (BLESend.sendCmd(_node.get("ble_code"), true, _paress, _ble_stop_time, _ble_stop_time)) {
									if (!_node.get("ble_sign").isEmpty()) {
										IViewCreator ch = ViewHelper.getCreator(_vidx, _node.get("ble_sign"));
										if (ch != null) {
											TreeNode n = UtilsApp.gsSwap().node("creator");
											n.set("ble_sign", "1");
											ch.updateField(n);
										}
									}
								}else {
									// On a failed send, moving _ls_send back 50 ms allows a retry
									// after 45 ms, and zeroing the stop time makes the release
									// skip its stop command.
									_ls_send -= 50;
									_ble_stop_time = 0;
								}
							}
						}
					}
					// Returning false lets the view still deliver click and long-click events.
					return false;
				}
			}
		});
    	// With a rotate image and no hold time, no click listener is set; the action then runs
    	// only from the rotation's end callback.
    	if (!_imgRo.isEmpty() && _node.getInt("tkeep") <= 0) {
		} else {
			_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_node.get("ble_advertise").equals("1")) { // 广播按钮屏蔽点击事件
						return;
					}
					if (_act != null) {
						if (_node.getInt("tkeep") > 0) {
							stopWaitAmi();
						} else
							CmdHelper.viewAction(_idx, _act, null, _trans);
					}
					// Bumping _keep invalidates any pending hold-timer callback.
					_keep ++;
					_pstart = 0;
				}
			});
		}
		if (_node.has("longclick")) {
			_view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (_node.has("longclick")) {
						CmdHelper.viewAction(_vidx, _node.node("longclick"), null, _trans);
					}
					return false;
				}
			});
		}
    	
    	String v = node.get("visibile.default");
    	if (!v.equals("1")) {
    		_view.setVisibility(View.GONE);
    	}

    	// The overlay is added first, so it is drawn beneath the button, with the same layout
    	// params.
    	if (_rotate != null)
			ml.addView(_rotate, layoutParams);
		ml.addView(_view, layoutParams);
		return 0;
	}
	
	private final Handler _htimer = new Handler(Looper.getMainLooper());
	/**
	 * Generation counter: each timer records it, and waitTimeout()'s callback acts only if it has
	 * not changed since.
	 */
	int _keep = 0;
	/**
	 * Press start time; 0 means no hold is in progress.
	 */
	long _pstart = 0;
	private Runnable _timercb = null;
	static long _ls_send = 0;
	static Handler _bleh = new Handler();
	static int _paress = (int)(Math.random() * 100);
	static long _ble_stop_time = 0;

	LImageView _rotate;
	String _imgNor, _imgSel, _imgRo;
	long tami = 0;
	private synchronized void startRotate() {
		if (_rotate == null)
			return;
		if (tami > 0)
			return;
		tami = System.currentTimeMillis();
		animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1000);
		// A repeat count of 2 gives three 1000 ms turns, about 3000 ms in all.
		animation.setRepeatCount(2);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		_rotate.setVisibility(View.VISIBLE);
		_rotate.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {
			}
			@Override public void onAnimationRepeat(Animation animation) {
			}
			@Override public void onAnimationEnd(Animation animation) {
				// The action fires only if the end comes more than 2900 ms after the start with
				// tkeep 0, so a release that cancels the animation early does not trigger it.
				if (tami > 0 && System.currentTimeMillis() - tami > 2900 && _node.getInt("tkeep") == 0) {
					CmdHelper.viewAction(_idx, _act, null, _trans);
				}
				// Clearing tami lets the next press start a new rotation.
				tami = 0;
			}
		});
	}
	private synchronized void stopRotate() {
		if (animation != null) {
			animation.cancel();
			animation = null;
		}
		if (_rotate != null)
			_rotate.setVisibility(View.GONE);
	}

	/**
	 * Shares _timercb with waitTimeout(), so calling either one cancels the other's pending
	 * callback.
	 */
	public void waitRotate() {
		_pstart = System.currentTimeMillis();
		if (_timercb != null) _htimer.removeCallbacks(_timercb);

		_timercb = new Runnable() {
			int seq = _keep;
			public void run () {
				stopRotate();
			}
		};
		_htimer.postDelayed(_timercb, 3000);
	}

	/**
	 * Clears the device's amstart flag, stops flashing on the views linked by amiid, and cancels
	 * the sound.
	 */
	public void stopWaitAmi() {
		String amiid = _node.get("amiid");
		String sound = _node.get("sound");
		long curt = System.currentTimeMillis();
		TreeNode _dev = UtilsField.curdev();
		if (_dev != null) {
			_dev.set("amstart", "0");
			UtilsField.sendUpdate(0, null);
		}
		if (!amiid.isEmpty()) {
			List<IViewCreator> viewa = ViewHelper.getCreator2(_idx, amiid);
			if (viewa != null) {
				for (IViewCreator view : viewa) {
					view.flashing(-1, _node.getInt("tkeep"));
				}
			}
			// _tdown marks when the hold timer began; a release within 3000 ms of it cancels the
			// sound once and clears the mark.
			if (curt - _tdown < 3000 && _tdown > 0) {
				_tdown = 0;
				if (!sound.isEmpty()) {
					MediaUtil.onCalcel();
				}
			}
		} else {
			if (!sound.isEmpty()) {
				MediaUtil.onCalcel();
			}
			if (curt - _tdown < 3000 && _tdown > 0) {
				_tdown = 0;
				if (!sound.isEmpty()) {
					MediaUtil.onCalcel();
				}
			}
		}
	}
	/**
	 * Mirror of stopWaitAmi(): sets amstart to 1, starts the flashing and plays the sound.
	 */
	public void startWaitAmi() {
		String amiid = _node.get("amiid");
		String sound = _node.get("sound");
		TreeNode _dev = UtilsField.curdev();
		if (_dev != null) {
			_dev.set("amstart", "1");
			UtilsField.sendUpdate(0, null);
		}
		if (!amiid.isEmpty()) {
			List<IViewCreator> viewa = ViewHelper.getCreator2(_idx, amiid);
			if (viewa != null) {
				for (IViewCreator view : viewa) {
					view.flashing(1, _node.getInt("tkeep"));
				}
			}
		}
		if (!sound.isEmpty()) {
			MediaUtil.onMP(sound, _view.getContext(), 1);
		}
	}
	long _tdown = 0;
	/**
	 * The delay is tkeep in milliseconds; e.g. with tkeep 2000, holding for 2 s without a release
	 * stops the wait effects and runs _act.
	 */
	public void waitTimeout() {
		startWaitAmi();
		_pstart = System.currentTimeMillis();
		_tdown = _pstart;
		if (_timercb != null) _htimer.removeCallbacks(_timercb);

		_timercb = new Runnable() {
			int seq = _keep;
			public void run () {
				if (_keep == seq) {
					stopWaitAmi();
					CmdHelper.viewAction(_idx, _act, null, _trans);
				}
			}
		};
		_htimer.postDelayed(_timercb, _node.getInt("tkeep"));
	}

	@Override
	public boolean updateField(TreeNode ctx) {
		boolean vis = false;
		TreeNode v = _node.node("visibile");
		String vfs = v.get("field");
		if (vfs.isEmpty())
			vfs = _node.get("field");
		if (!vfs.isEmpty()) {
			// Builds the lookup key from the formatted field value plus the raw context values
			// named by field1 and field2.
			String vfv = FormatterHelper.get(v.get("field").isEmpty() ? _node : v, ctx);
			String fvv1 = v.get("field1");
			String fvv2 = v.get("field2");
			if (!fvv1.isEmpty()) {
				vfv += ctx.get(fvv1);
			}
			if (!fvv2.isEmpty()) {
				vfv += ctx.get(fvv2);
			}

			String visible = v.get(vfv.isEmpty() ? "default" : vfv);
			if (visible.isEmpty()) {
				visible = v.get("default");
			}
			// Only "1" or "true" (any case) count as visible.
			if (visible.equals("1") || visible.equalsIgnoreCase("true")) {
				_view.setVisibility(View.VISIBLE);
				vis = true;
			}else {
				_view.setVisibility(View.GONE);
			}
		}

		if (!vis) {
			return true;
		}
    	
    	TreeNode dval = _node.node("status");
    	String fv = _node.get("field");
    	String fv1 = _node.get("field1");
    	String fv2 = _node.get("field2");
		if (!fv.isEmpty()) {
			// Example: formatted "2" with a field1 value of "a" gives key "2a", read as
			// status.2a.normal.
			fv = FormatterHelper.get(_node, ctx);
			if (!fv1.isEmpty()) {
				fv += ctx.get(fv1);
			}
			if (!fv2.isEmpty()) {
				fv += ctx.get(fv2);
			}
    		// An empty value maps to the "empty" branch when empty.normal is configured, otherwise
    		// to "default".
    		if (fv.isEmpty()) {
    			if (dval.get("empty.normal").isEmpty()) {
    				fv = "default";
    			} else {
    				fv = "empty";
    			}
    		}
    		if (dval.get(fv + ".normal").isEmpty()) {
    			dval.get("default.normal");
    			fv = "default";
			}
			// Switching _act means later clicks and timeouts run the matching branch's action.
			_act = dval.node(fv);
			_imgNor = _act.get("normal");
			_imgSel = _act.get("selected");
			_imgRo = _act.get("rotate");
			if (!_act.get("rotate").isEmpty()) {
				if (!_act.get("rotate").equals(_imgRo)) {
					_imgRo = _act.get("rotate");
				}
			}
			try {
				if (!_imgNor.isEmpty())
					_view.setImage(_imgNor);
				if (_rotate != null)
					_rotate.setBackground(AssetsUtil.getDrawable(_view.getContext(), _imgRo));
			}
			catch (Exception e) {
			}
		}
    	
    	return true;
	}
	@Override
	public boolean setField(TreeNode ctx) {
		// Accepts any context without doing anything.
		return true;
	}
	@Override
	public boolean verify() {
		return false;
	}
	@Override
	public String getLabel() {
		return null;
	}
}

/*
 * Shows an image in a LImageView that can cycle through a list of frames, driven by the data
 * passed to updateField. Frames are read from consecutive image1, image2 keys, or from lo.imageN
 * and hi.imageN in lohi mode, where a level threshold picks the list. Two mechanisms animate it: a
 * run animation, where the parent keeps sending frameHandler messages, and a flashing loop, where
 * a java.util.Timer posts frame changes to the UI thread for a set number of ticks. _run, mode and
 * visibility decide which one is active.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 滚动动画的图片
 */

public class CreatorAbsImLstAmi extends IViewCreator {
	LImageView _image;
	String _simg;
	/**
	 * Remaining Timer ticks; set very high while a run animation is active, and to the requested
	 * count by flashing.
	 */
	int _loop;
	int _delay;
	ArrayList<String> _imglst;
	String _hidden_field;
	boolean _run = false;
	Timer timer;
	/**
	 * Whether the image was already visible when flashing began, so the end of the flash can
	 * restore it.
	 */
	boolean restoreVisible;
	/**
	 * 0 selects _imglst and 1 selects _imgHi; set by updateField in lohi mode and read on each
	 * frame.
	 */
	int mode = 0;
	TreeNode _imgs;
	ArrayList<String> _imgHi;


	/**
	 * Steps _pos through the current list (_imgHi when mode is 1, else _imglst) on the main thread
	 * for _parent.start; it wraps to 0 and skips drawing when the list is empty.
	 */
	Handler frameHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			ArrayList<String> lst = mode == 1 ? _imgHi : _imglst;
			_pos++;
			if (_pos >= lst.size()) {
				_pos = 0;
			}
			if (lst.size() > 0)
				_image.setImage(lst.get(_pos));
		}
	};

	@Override
	public void onResize() {
		initSize();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		_image.setLayoutParams(lp);
	}

	@Override
	public int create(int vidx, final MyRelativeLayout parent, TreeNode node, Rect rect, float density) {
		super.create(vidx, parent, node, rect, density);
		_image = new LImageView(parent.getContext());
		_vidx = vidx;
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		_parent = parent;
		initSize();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		
		
		_delay = node.getInt("delay");
		_simg = node.get("image");
		_image.setImage(_simg);
		_image.setVisibility(View.GONE);
		
		_hidden_field = node.get("visibile.field");
		if (_hidden_field.isEmpty()) {
			_hidden_field = node.get("field");
		}
		// Delays under 100 ms from the node are raised to 100, so 40 becomes 100; flashing can
		// later set any value.
		if (_delay < 100) {
			_delay = 100;
		}

		_imglst = new ArrayList<String>();
		_imgHi = new ArrayList<String>();
		if (_node.get("mode").equals("lohi")) {
			int imgi = 0;
			// Collects keys from 1 upward until the first empty value, so a gap ends the list:
			// image1, image2 and image4 yield two frames.
			while (true) {
				String img = "lo.image" + ((++imgi));
				img = _node.get(img);
				if (img.isEmpty())
					break;
				_imglst.add(img);
			}
			imgi = 0;
			while (true) {
				String img = "hi.image" + ((++imgi));
				img = _node.get(img);
				if (img.isEmpty())
					break;
				_imgHi.add(img);
			}
		} else {
			int imgi = 0;
			while (true) {
				String img = "image" + ((++imgi));
				img = _node.get(img);
				if (img.isEmpty())
					break;
				_imglst.add(img);
			}
		}
		
		_image.setVisibility(View.GONE);

		// The timer started here finds _loop at 0 unless it has been raised by then, so its first
		// tick stops it again.
		startTimer();
		
		parent.addView(_image, lp);
		return 0;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean setField(TreeNode node) {
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public boolean updateField(TreeNode node) {
		TreeNode whennode = _node.node("visibile");
		String field = _node.get("field");

		// The visibility key is the data value of visibile.field, or of field when that is unset;
		// an empty value maps to default, as does a value missing from visibile.
		if (!_hidden_field.isEmpty()) {
			String v = node.get(_hidden_field);
			if (v.isEmpty())
				v = "default";
			String toggle = whennode.get(v);
			if (toggle.isEmpty())
				toggle = whennode.get("default");

			if (toggle.equals("1") || toggle.equals("true")) {
				TreeNode runnode = _node.node("run");
				// The run key is the field value, or field2's value when the first is empty or 0,
				// else default. Example: a field value of 0 and no field2 give default, which is
				// looked up in the run node.
				String run = node.get(field);
				if (run.isEmpty() || run.equals("0")) {
					if (!_node.get("field2").isEmpty()) {
						run = node.get(_node.get("field2"));
						if (run.isEmpty())
							run = "default";
					} else
						run = "default";
				}

				v = runnode.get(run);
				if (v.isEmpty())
					v = runnode.get("default");

				if (v.equals("1") || v.equals("true")) {
					if (_image.getVisibility() == View.GONE)
						_image.setVisibility(View.VISIBLE);
					_loop = 999999999;
					// Playback restarts from the first frame only on a change from stopped to
					// running; the parent is asked to start on every update.
					if (!_run) {
						_run = true;
						_pos = 0;
						if (_imglst.size() > 0)
							_image.setImage(_imglst.get(0));
					}
					_parent.start(frameHandler, _delay);
				} else {
					if (_image.getVisibility() == View.GONE)
						_image.setVisibility(View.VISIBLE);
					// When not running, the parent's animation stops and the static image is shown
					// again.
					_parent.stop();
					_run = false;
					_loop = 0;
					_image.setImage(_simg);
				}
			} else {
				if (_image.getVisibility() == View.VISIBLE)
					_image.setVisibility(View.GONE);
				_run = false;
			}
		}

		
		// Example: level 50 and a field value of 72 give mode 1, so later frames come from the hi
		// list.
		if (_node.get("mode").equals("lohi")) {
			float level = _node.getFloat("level");
			float vv = node.getFloat(field);
			if (vv < level)
				mode = 0;
			else
				mode = 1;
		}
		return true;
	}

	@Override
	public void flashing(int loop, int delay) {
		// Records the earlier visibility, then forces the image visible for the flash.
		if (_image.getVisibility() == View.VISIBLE) {
			restoreVisible = true;
		} else {
			_image.setVisibility(View.VISIBLE);
			restoreVisible = false;
		}
		
		_loop = loop;
		_delay = delay;
		// Restarting makes the new delay take effect, since a Timer keeps its period once
		// scheduled.
		stopTimer();
		startTimer();
	}

	@Override
	public void viewDidAppear() {
		// Has no effect if a timer already exists.
		startTimer();
	}

	@Override
	public void viewDidDisappear() {
		stopTimer();
	}

	int _ppos = 0;
	int _pos;
	String _sbg = "";
	Handler hCall = new Handler(Looper.getMainLooper());

	/**
	 * Synchronized together with stopTimer so only one Timer exists. It runs every _delay ms while
	 * the image flashes, and stops itself once the loop count is used up, a run animation has taken
	 * over or the image is hidden.
	 */
	public synchronized void startTimer() {
		if (timer == null && _delay > 0) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					int oldpos = _ppos;
					// stopTimer cancels only future ticks; this tick still posts its UI step,
					// which does the restore once _loop has run out.
					_loop--;
					_ppos++;
					if (_loop <= 0 || _run || _image.getVisibility() != View.VISIBLE)
						stopTimer();
					// The mode is captured once, so the index check and the UI step use the same
					// list.
					final int m = mode;
					if (m == 1) {
						if (_ppos >= _imgHi.size())
							_ppos = 0;
						if (_imgHi.isEmpty())
							return;

						// 执行UI操作
						ConfigActivity.topActivity().runOnUiThread(new Runnable() { // UI代码
							public void run() {
								if (_loop <= 0 && !_run) {
									if (restoreVisible) {
										_image.setVisibility(View.VISIBLE);
									} else if (!_node.node("visibile.default").equals("1")) {
										_image.setVisibility(View.GONE);
									}
								} else if (m == 1) {
									_image.setImage(_imgHi.get(_ppos));
								} else {
									_image.setImage(_imglst.get(_ppos));
								}
							}
						});

					} else {
						if (_ppos >= _imglst.size())
							_ppos = 0;
						if (_imglst.isEmpty())
							return;

						// 执行UI操作
						ConfigActivity.topActivity().runOnUiThread(new Runnable() { // UI代码
							public void run() {
								if (_loop <= 0 && !_run) {
									if (restoreVisible) {
										_image.setVisibility(View.VISIBLE);
									} else if (!_node.node("visibile.default").equals("1")) {
										_image.setVisibility(View.GONE);
									}
								} else if (m == 1) {
									_image.setImage(_imgHi.get(_ppos));
								} else {
									_image.setImage(_imglst.get(_ppos));
								}
							}
						});
					}
				}
			}, _delay, _delay);
		}
	}

	public synchronized void stopTimer() {
		if (timer != null) {
			// Clearing the field lets the next startTimer create a new Timer.
			timer.cancel();
			timer = null;
		}
	}
}

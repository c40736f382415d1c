/*
 * Shows a single image view that can step through a numbered list of images, either on a repeating
 * Timer started by flashing or by horizontal swipes with decaying inertia, and falls back to a
 * base image when stopped. create reads the delay, the base image and the list. The touch
 * listener, the hRotate handler and the timer task all move _ppos and call updateImage, which
 * posts to the UI thread and draws only while _loop is above zero, _run is set or |_rotate|
 * exceeds 1. updateField toggles visibility from action values only while no timer exists and a
 * base image is configured.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CreatorAbsImgTimeout extends IViewCreator {
	LImageView _image;

	@Override
	public void onResize() {// 重新放置尺寸和位置
		initSize();
		// 对象对齐
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// initSize recomputes il, it, iw and ih, and the explicit width and height here override
		// the MATCH_PARENT passed to the constructor.
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		_image.setLayoutParams(lp);
	}

	@Override
	public boolean verify() {
		return false;
	}

	/**
	 * Non-null only between startTimer and stopTimer; updateField checks it to leave visibility
	 * alone while images are cycling.
	 */
	Timer timer;
	String _hidden_field;
	TreeNode _imgs;
	int _delay;
	int _loop;
	/**
	 * Base image; when empty the view starts hidden and stopTimer hides it again instead of
	 * restoring a picture.
	 */
	private String _simg = "";
	int _pos;
	ArrayList<String> _imglst;
	boolean _run = false;

	Handler slideHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Advances _pos and wraps to 0 at the end, so with three images the sequence is 1, 2,
			// 0; an empty list draws nothing.
			_pos++;
			if (_pos >= _imglst.size()) {
				_pos = 0;
			}
			if (_imglst.size() > 0)
				_image.setImage(_imglst.get(_pos));
		}
	};

	@Override
	public boolean updateField(TreeNode action) {
		final TreeNode node = _node.node("visibile");
		String field = _node.get("field");// 获取字段
		// When a timer is running or there is no base image, nothing is changed and true is still
		// returned.
		if (timer == null && !_simg.isEmpty()) {
			if (action == null)
				return false;
			// 判断显示
			if (!field.isEmpty()) {
				String v = "";
				// Concatenates the action values for field, field1, field2 and so on, stopping at
				// the first numbered key whose action value is empty.
				if (node.get("field").equals("sys_sync")) {
					int i = 0;
					String ff = _node.get("field");
					while (true) {
						v += action.get(ff);
						i++;
						ff = _node.get("field" + i);
						if (!action.get(ff).isEmpty())
							continue;
						else
							break;
					}
				} else {
					v = action.get(field);
				}
				// bool格式转换
				String compare = node.get("compare");
				// Any positive integer becomes "1"; zero, negatives and non-numeric text become
				// "0", e.g. "5" gives "1" and "abc" gives "0".
				if (compare.equals("bool")) {
					try {
						int vi = Integer.parseInt(v);
						if (vi > 0)
							v = "1";
						else
							v = "0";
					} catch (Exception e) {
						v = "0";
					}
				}
				// 空值
				if (v.isEmpty()) {
					if (!node.get("empty").isEmpty()) {
						v = "empty";
					} else {
						v = "default";
					}
				}
				// 显示隐藏
				if (v.equals("1") || v.equalsIgnoreCase("true")) {
					// The base image is reapplied only on the change to visible, replacing
					// whatever the slideshow last drew.
					if (_image.getVisibility() != View.VISIBLE) {
						_image.setVisibility(View.VISIBLE);
						_image.setBackground(AssetsUtil.getDrawable(
								_image.getContext(), _simg));
					}
				} else {
					if (_image.getVisibility() != View.GONE) {
						_image.setVisibility(View.GONE);
					}
				}
			}
		}
		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean setField(TreeNode action) {
		return true;
	}

	// 初始化控件
	@Override
	public int create(int viewidx, MyRelativeLayout parentview, TreeNode node,
			Rect prect, float trans) {
		super.create(viewidx, parentview, node, prect, trans);
		_image = new LImageView(parentview.getContext());
		_vidx = viewidx;
		_trans = parentview.trans();
		_prect = new Rect(prect);
		_node = node;
		_parent = parentview;
		initSize();

		// 布局参数
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.leftMargin = (int) il;
		layout.topMargin = (int) it;
		layout.width = (int) iw;
		layout.height = (int) ih;
		_delay = node.getInt("delay");
		// The floor of 10 ms is used both as the first delay and as the period of the timer.
		if (_delay < 10)
			_delay = 10;
		_simg = node.get("image");
		_imglst = new ArrayList<String>();
		int i = 0;
		String v = "";
		// Collects image1, image2, ... until the first missing key, so image1, image2, image4
		// yields only two entries.
		while (true) {
			i++;
			v = _node.get("image" + i);
			if (v.isEmpty()) {
				break;
			} else {
				_imglst.add(v);
			}
		}
		if (!_simg.isEmpty())
			_image.setBackground(AssetsUtil.getDrawable(_image.getContext(),
					_simg));
		else
			_image.setVisibility(View.GONE);
		if (_node.get("scroll").equals("1"))
			initScroll();
		parentview.addView(_image, layout);// 增加到界面
		return 0;
	}

	private void initScroll() {
		_image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				long current = System.currentTimeMillis();
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mPosX = arg1.getX();
					mPosY = arg1.getY();
					// Resetting the timestamp lets the first qualifying move step at once instead
					// of waiting 300 ms.
					_lastrot = 0;
					break;
				case MotionEvent.ACTION_MOVE:
					mCurrentPosX = arg1.getX();
					mCurrentPosY = arg1.getY();

					// Only near-horizontal drags (under 10 px vertical) count; rr is twice the
					// offset from touch-down, e.g. 60 px right gives 120, and its sign picks the
					// direction in onScrollMove.
					if (mCurrentPosX - mPosX > 0
							&& (Math.abs(mCurrentPosY - mPosY) < 10)) {
						// 右滑
						float rr = (mCurrentPosX - mPosX) * 2;
						if (Math.abs(_rotate - rr) > 1
								&& (current - _lastrot) > 300) {
							_lastrot = current;
							onScrollMove();
						}
						_rotate = rr;
					} else if (mCurrentPosX - mPosX < 0
							&& (Math.abs(mCurrentPosY - mPosY) < 10)) {
						// 左滑
						float rr = (mCurrentPosX - mPosX) * 2;
						if (Math.abs(_rotate - rr) > 1
								&& (current - _lastrot) > 300) {
							_lastrot = current;
							onScrollMove();
						}
						_rotate = rr;
					} else if (mCurrentPosY - mPosY > 0
							&& (Math.abs(mCurrentPosX - mPosX) < 10)) {
					} else if (mCurrentPosY - mPosY < 0
							&& (Math.abs(mCurrentPosX - mPosX) < 10)) {
					}

					break;
				case MotionEvent.ACTION_UP:
					onAnimateStart();
					break;
				default:
					break;
				}
				// Returning true consumes every touch so the later MOVE and UP events keep
				// arriving.
				return true;
			}
		});
	}

	float mCurrentPosX;
	float mCurrentPosY;
	float mPosX;
	float mPosY;
	boolean scrollTouched;

	Handler hRotate = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Each tick keeps 90% of the speed and waits 500 minus the speed in ms, so from 500
			// the ticks speed up and stop once the speed falls to 80 or below, in either direction.
			_rotate = _rotate * 0.9f;
			onScrollMove();
			if (Math.abs(_rotate) > 80) {
				hRotate.sendEmptyMessageDelayed(0,
						(int) (500 - Math.abs(_rotate)));
			}
		}
	};

	float _rotate = 0;
	float _calCount = 0;
	long _lastrot = 0;

	// 动画开始
	private void onAnimateStart() {
		// Capped at 500 either way so the delay 500 - |_rotate| is never negative; releases at
		// 30 or less start no inertia.
		if (Math.abs(_rotate) > 500)
			_rotate = Math.signum(_rotate) * 500;
		if (Math.abs(_rotate) > 30) {
			hRotate.sendEmptyMessageDelayed(0, (int) (500 - Math.abs(_rotate)));
		}
	}

	/**
	 * Volatile because the Timer thread writes it and the UI thread reads it; -1 means nothing
	 * chosen yet.
	 */
	volatile int _ppos = 0;

	private void onScrollMove() {
		// Steps forward for a positive _rotate and back otherwise, wrapping at both ends: with
		// three images, 2 goes to 0 and 0 goes back to 2.
		int p = _ppos + (_rotate > 0 ? 1 : -1);
		if (p >= _imglst.size()) {
			p = 0;
		}
		if (p < 0) {
			p = _imglst.size() - 1;
		}
		_ppos = p;
		updateImage();
	}

	@Override
	public void viewDidAppear() {

	}

	@Override
	public void viewDidDisappear() {

	}

	@Override
	public void flashing(int time, int count) {
		// The old timer is always stopped first; _ppos = -1 makes the first tick show index 0.
		stopTimer();
		if (time > 0) {
			_ppos = -1;
			_loop = _imglst.size();
			_run = true;
			startTimer();
		} else {
			_run = false;
			stopTimer();
		}
	}

	public synchronized void startTimer() {
		// synchronized together with this guard keeps at most one timer alive.
		if (timer != null || _delay <= 0)
			return;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				// _loop counts down each tick, but drawing continues while _run stays true.
				_loop--;
				int p = _ppos + 1;
				if (p >= _imglst.size()) {
					p = 0;
				}
				_ppos = p;
				updateImage();
			}
		}, _delay, _delay);
	}

	public synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// 恢复原始状态
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A hidden view stays hidden; a visible one gets the base image back or is hidden
				// when none exists.
				if (_image.getVisibility() == View.VISIBLE) {
					if (!_simg.isEmpty()) {
						_image.setBackground(AssetsUtil.getDrawable(
								_image.getContext(), _simg));
					} else
						_image.setVisibility(View.GONE);
				}
			}
		});
	}

	public void updateImage() {
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final int pos = _ppos;
				// pos is read once so the bounds check and get use the same index even if the
				// timer moves _ppos meanwhile.
				if ((_loop > 0 || _run || Math.abs(_rotate) > 1)
						&& pos >= 0 && pos < _imglst.size()) {
					if (_image.getVisibility() == View.GONE) {
						_image.setVisibility(View.VISIBLE);
					}
					_image.setBackground(AssetsUtil.getDrawable(
							_parent.getContext(), _imglst.get(pos)));
				}
			}
		});
	}
}

/*
 * Places configured items as image buttons, optionally with text labels, evenly around a circle
 * centred in the view, and lets the user spin the ring by dragging. init derives radii from the
 * rect and the "style.rate.*" settings, creates one button per item, records each item in _map
 * under its index, and then positions them through updateButton. dispatchTouchEvent measures the
 * finger's angle about the center with atan2, holding the live drag in _rotate and folding it into
 * _angle on release. A tap with no drag runs the touched item's command, and a drag with more than
 * three counted moves starts the decaying spin in hRotate.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CircleView extends RelativeLayout {
	TreeNode _node, _items;
	float _cx, _cy;               // circle center , 圆心
	/**
	 * _r_btn_center is the distance from the center to each button's center, _w_btn is the square
	 * button's side, and _h_lab is the label text height.
	 */
	float _r_btn, _r_btn_center, _w_btn, _h_lab;
	List<ImageView> _buttons = new ArrayList<ImageView>();
	List<TextView> _labels = new ArrayList<TextView>();
	/**
	 * 0 means image-only buttons with pressed-image feedback; any other value adds a text label
	 * under each button.
	 */
	int _label;
	/**
	 * Non-zero once the current gesture has moved past the angle threshold; this decides between
	 * spin and tap on release.
	 */
	int _move;
	FPoint _point;
	/**
	 * Button index to item node, used when a tap fires a command.
	 */
	Map<Integer, TreeNode> _map = new ArrayMap<Integer, TreeNode>();

	float _initangle = 0;
	float _lastAngle = 0, _rotate = 0, _lastRotate = 0, _angle = 0, _rate = 0; // radians，弧度制用，弧度值
	float _calAngle = 0, _add;
	/**
	 * Counts moves that passed the threshold; onAnimateStart needs more than three before it
	 * spins.
	 */
	int _calCount = 0;
	/**
	 * Current per-tick spin step in radians; zero means no spin.
	 */
	float _auAngle = 0;
	boolean _route = false;

	/**
	 * Inertial spin: each 20 ms tick shrinks the step by 10% and adds it to _angle. The loop stops
	 * once the step's magnitude is 0.01 radians or less, in either direction.
	 */
	Handler hRotate = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			_auAngle *= 0.9f;
			_angle += _auAngle;
			updateButton();
			if (Math.abs(_auAngle) > 0.01)
				hRotate.sendEmptyMessageDelayed(0, 20);
		}
	};

	public CircleView(Context context) {
		super(context);
	}

	/**
	 * Rates are fractions of _cx, halved. For example, a 400-px-wide rect gives _cx 200, so
	 * rate.center 1.0 yields 100, later doubled to 200 px. rate.radius 0.5 yields _r_btn 50 and
	 * buttons 100 px wide. Missing rates fall back to one sixth of the smaller side, doubled to a
	 * third for the ring, with the button radius set to that same third.
	 */
	public void init(TreeNode node, Rect rt1) {
		float wh = rt1.width() > rt1.height() ? rt1.height() * 0.99f : rt1.width() * 0.99f;

		_node = node;
		_buttons.clear();
		_labels.clear();
		_cx = (rt1.width() / 2);
		_cy = (rt1.height() / 2);
		_r_btn_center = (float) (_cx * _node.getFloat("style.rate.center") / 2.0);
		_r_btn = (float) (_cx * _node.getFloat("style.rate.radius") / 2.0);
		_h_lab = (float) (_cx * _node.getFloat("style.rate.label") / 2.0);
		if (_r_btn_center < 1)
			_r_btn_center = wh / 3 / 2;
		if (_r_btn < 1)
			_r_btn = _r_btn_center * 2;
		_r_btn_center = _r_btn_center * 2;
		_w_btn = _r_btn * 2;

		// Added before the buttons so it draws underneath them.
		if (!_node.get("style.background.image").isEmpty()) {
			ImageView bg = new ImageView(getContext());
			bg.setBackgroundDrawable(AssetsUtil.getDrawable(getContext(), _node.get("style.background.image")));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.leftMargin = 0;
			params.topMargin = 0;
			params.width = rt1.width();
			params.height = rt1.height();
			addView(bg, params);
		}

		_label = _node.getInt("label");
		_initangle = _node.getFloat("angle");

		_items = _node.node("items");
		Set<String> keys = _items.enumerator(-1);
		Iterator<String> it = keys.iterator();
		int c = keys.size();
		// Angular step between items; for example, 6 items are π/3 ≈ 1.047 rad apart.
		_rate = (float) (2 * Math.PI / c); // radians

		int k = 0;
		String s;
		while (it.hasNext()) {
			TreeNode node1 = _items.node(it.next());
			ImageView b;
			TextView v = null;

			float x = (float) (_cx + _r_btn_center * Math.cos(_initangle + _angle + _rotate + _rate * k));
			float y = (float) (_cy + _r_btn_center * Math.sin(_initangle + _angle + _rotate + _rate * k));
			if (_label == 0) {
				s = "normal";
				b = new ImageView(getContext());
				b.setBackgroundDrawable(AssetsUtil.getDrawable(getContext(), node1.get(s)));
				if (!node1.get("selected").isEmpty()) {
					ImageView btn = b;
					// show the "selected" image while the button is pressed
					b.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							// Down, move, press and hover-enter show the "selected" image, and
							// every other action restores "normal". Returning true keeps the
							// button as the touch target so it also sees the release; the spin
							// and tap handling run in dispatchTouchEvent all the same.
							if (event.getAction() != MotionEvent.ACTION_DOWN
									&& event.getAction() != MotionEvent.ACTION_BUTTON_PRESS
									&& event.getAction() != MotionEvent.ACTION_HOVER_ENTER
									&& event.getAction() != MotionEvent.ACTION_MOVE) {
								btn.setBackgroundDrawable(AssetsUtil.getDrawable(getContext(), node1.get("normal")));
							} else {
								btn.setBackgroundDrawable(AssetsUtil.getDrawable(getContext(), node1.get("selected")));
							}
							return true;
						}
					});
				}
			} else {
				b = new ImageView(getContext());
				b.setBackgroundDrawable(AssetsUtil.getDrawable(getContext(), node1.get("normal")));
				v = new TextView(getContext());
				v.setText(Lang.get(node1, "label"));
				v.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				// Text size is the label height converted to dip and enlarged by 1.5. Color
				// defaults to black, and the background accepts "transparent", an "@" resource
				// name, or an asset path.
				v.setTextSize((float) (DensityUtil.px2dip(getContext(), _h_lab) * 1.5));
				s = node1.get("style.label.color");
				if (!s.isEmpty())
					v.setTextColor(DensityUtil.getRgb(s));
				else
					v.setTextColor(DensityUtil.getRgb("000000"));
				s = node1.get("style.label.font");
				if (!s.isEmpty()) {
					Typeface tf = FontUtil.getFont(getContext(), s);
					if (tf != null)
						v.setTypeface(tf);
				}
				s = node1.get("style.label.background");
				if (s.equalsIgnoreCase("transparent"))
					v.setBackgroundResource(R.drawable.transparent);
				else if (!s.isEmpty()) {
					if (s.charAt(0) == '@') {
						int res = ResUtil.getDraw(s);
						if (res > 0)
							v.setBackgroundResource(res);
					} else
						v.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, s));
				}
			}
			// The tag carries the index that onClick uses to look up the item in _map.
			b.setTag(k);
			_map.put(k, node1);

			_buttons.add(b);
			addView(b);
			if (v != null) {
				addView(v);
				_labels.add(v);
			}
			k++;
		}
		updateButton();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		FPoint p;
		boolean b = true;
		int lstMove = _move;

		p = new FPoint();
		p.x = event.getX();
		p.y = event.getY();
		// Buttons get the touch too, for their pressed image.
		super.dispatchTouchEvent(event);
		switch (action) {
			// Saves the starting angle and zeroes the spin step, so a pending spin tick sees a
			// zero step and does not reschedule.
			case MotionEvent.ACTION_DOWN: {
				_point = p;
				_move = 0;
				_lastAngle = (float) Math.atan2((p.y - _cy), (p.x - _cx));
				_lastRotate = _lastAngle;
				_calAngle = 0;
				_calCount = 0;
				_auAngle = 0;
				updateButton();
				break;
			}
			// _rotate is the total angle from the down point. _add is the last increment, and the
			// spin starts at eight times it. For example, a final step of 0.05 rad starts the spin
			// at 0.4 rad, shrinking by 10% each tick.
			case MotionEvent.ACTION_UP: {
				if (_move > 0) {
					_move = 1;
					_lastRotate = _rotate;
					_rotate = (float) Math.atan2((p.y - _cy), (p.x - _cx)) - _lastAngle;
					updateButton();
					_add = _rotate - _lastRotate;
					_angle += _rotate;
					_rotate = 0f;
					_auAngle = _add * 8;
					onAnimateStart();
				} else {
					_lastRotate = 0;
					_rotate = 0;
					_calCount = 0;
					// Hit-tests a square of side 2 × _r_btn around each button, which is the
					// button's own bounds; the first hit wins.
					for (int i = 0; i < _buttons.size(); i++) {
						ImageView v = _buttons.get(i);
						float x = p.x - v.getX() - _r_btn;
						float y = p.y - v.getY() - _r_btn;
						if (Math.abs(x) < _r_btn && Math.abs(y) < _r_btn) {
							onClick(v);
							break;
						}
					}
				}
				Log.i("lzhCircle", "ACTION_UP" + _move);
				updateButton();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				_move = 1;
				_lastRotate = _rotate;
				float angle = (float) Math.atan2((p.y - _cy), (p.x - _cx));
				// A move under 0.005 rad from the down angle does not count as a drag and restores
				// the previous _move value.
				if (Math.abs(_lastAngle - angle) > 0.005) {
					_calAngle += angle;
					_calCount++;
					_rotate = angle - _lastAngle;
					updateButton();
				} else
					_move = lstMove;
				break;
			}
			default:
				break;
		}

		return b;
	}

	/**
	 * Runs the item's command through CmdHelper with fixed defaults; an index with no item does
	 * nothing.
	 */
	private void onClick(ImageView v) {
		int index = (int) v.getTag();
		TreeNode n = _map.get(index);

		if (n != null) {
			CmdHelper.execute(n, -1, null, false, "");
		}
	}

	private void updateButton() {
		int i = 0;
		for (i = 0; i < _buttons.size(); i++) {
			float x;
			float y;
			ImageView v = _buttons.get(i);
			// Top-left corner is the point on the ring minus half the button size, so the button
			// is centred on the ring.
			x = (float) (_cx + _r_btn_center * Math.cos(_initangle + _angle + _rotate + _rate * i)) - _w_btn / 2;
			y = (float) (_cy + _r_btn_center * Math.sin(_initangle + _angle + _rotate + _rate * i)) - _w_btn / 2;
			if (_label == 0) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.leftMargin = (int) x;
				params.topMargin = (int) y;
				params.width = (int) _w_btn;
				params.height = (int) _w_btn;
				v.setLayoutParams(params);
			} else {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.leftMargin = (int) x;
				params.topMargin = (int) y;
				params.width = (int) _w_btn;
				params.height = (int) _w_btn;
				TextView tv = _labels.get(i);
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// Each label sits below its button, rising half a label height into it, and is
				// twice the label height tall.
				params1.topMargin = (int) (y + _w_btn - _h_lab / 2);
				params1.leftMargin = (int) x;
				params1.width = (int) _w_btn;
				params1.height = (int) (_h_lab * 2);
				v.setLayoutParams(params);
				tv.setLayoutParams(params1);
			}
		}

		return;
	}

	public class FPoint {
		public FPoint() {
		}

		public FPoint(int x1, int y1) {
			x = x1;
			y = y1;
		}

		public FPoint(FPoint p) {
			x = p.x;
			y = p.y;
		}

		public float x, y;
	}

	/**
	 * Only drags with more than three counted moves keep spinning; shorter ones stop where
	 * released.
	 */
	private void onAnimateStart() {
		if (_calCount > 3) {
			hRotate.sendEmptyMessageDelayed(0, 20);
			_route = true;
		} else
			_route = false;
	}
}

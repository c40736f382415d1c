package com.mivenex.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;

/**
 * Container of one tab page (declared in the main layouts). Once setActivite has given it the
 * activity, a horizontal fling over the page switches tabs: to the right selects the previous tab,
 * to the left the next one. Touches still reach the page's own views.
 */
public class TabRelativeLayout extends RelativeLayout {
	private static final float FLING_DISTANCE = 50;

	private MainActivity _activity;
	private GestureDetector _detector;

	public TabRelativeLayout(Context context) {
		super(context);
	}

	public TabRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Until this is called, _detector is null and touches dispatch normally with no fling
	 * handling.
	 */
	public void setActivite(MainActivity activity) {
		_activity = activity;
		_detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// e1 can be null when the detector never saw the down event.
				if (e1 == null || _activity == null)
					return false;
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// FLING_DISTANCE is in raw pixels: at least 50px sideways, and more sideways than
				// vertical.
				if (Math.abs(dx) < FLING_DISTANCE || Math.abs(dx) < Math.abs(dy))
					return false;
				// 1 means a fling to the right, 2 a fling to the left.
				_activity.onFling(dx > 0 ? 1 : 2);
				return true;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (_detector == null)
			return super.dispatchTouchEvent(ev);
		// The detector sees every event before the children, including events they consume.
		_detector.onTouchEvent(ev);
		// claim the gesture even over empty space, so the fling's later events arrive
		super.dispatchTouchEvent(ev);
		return true;
	}
}

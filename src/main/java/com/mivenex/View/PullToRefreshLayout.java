package com.mivenex.View;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.DensityUtil;

/**
 * Controller base with pull-to-refresh. A subclass sets refreshView (the header) and pullableView
 * (the content). Dragging the content down past the header's height and releasing starts a refresh;
 * dragging it up as far starts a load-more. The content stays pulled open until refreshFinish or
 * loadmoreFinish is called.
 */
public class PullToRefreshLayout extends ConfigController {
	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	/**
	 * While the state is not INIT every touch passes straight through, so no new pull can start
	 * until refreshFinish or loadmoreFinish returns the state to INIT.
	 */
	private static final int INIT = 0, REFRESHING = 1, LOADING = 2;

	protected View refreshView;
	protected View pullableView;
	private OnRefreshListener _listener;
	private int _state = INIT;
	private float _pull = 0;		// px, > 0 pulled down, < 0 pulled up
	private float _lastY, _downY;
	private boolean _pulling = false, _down;
	private ValueAnimator _anim;

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		_listener = listener;
	}

	/**
	 * Does nothing unless a refresh is running; only then does the content spring back to its
	 * start.
	 */
	public void refreshFinish(int result) {
		if (_state == REFRESHING) {
			_state = INIT;
			moveTo(0);
		}
	}

	public void loadmoreFinish(int result) {
		if (_state == LOADING) {
			_state = INIT;
			moveTo(0);
		}
	}

	/** Distance to pull before release triggers: the header's height, 60dp without a header. */
	private float distance() {
		// getHeight is 0 before the first layout pass, which is why the 60dp fallback exists.
		if (refreshView != null && refreshView.getHeight() > 0)
			return refreshView.getHeight();
		return DensityUtil.dip2px(getContext(), 60);
	}

	private void apply() {
		if (pullableView != null)
			pullableView.setTranslationY(_pull);
		if (refreshView != null) {
			float top = pullableView != null ? pullableView.getTop() : 0;
			// Keeps the header's offset tied to the content. For example, with content top 100,
			// header height 60 and pull 30, the header moves by 70.
			refreshView.setTranslationY(top + _pull - refreshView.getHeight());
			refreshView.setVisibility(_pull > 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/** Keeps the header just above the content, hidden while nothing is pulled. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		apply();
	}

	private void moveTo(float to) {
		// A running animation is cancelled so two animators never write _pull at once. The new one
		// starts from the current _pull, so a release during a spring-back continues from where
		// the content is.
		if (_anim != null)
			_anim.cancel();
		_anim = ValueAnimator.ofFloat(_pull, to);
		_anim.setDuration(200);
		_anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				_pull = (Float) animation.getAnimatedValue();
				apply();
			}
		});
		_anim.start();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With no content view, or while a refresh or load-more runs, touches are dispatched
		// unchanged.
		if (pullableView == null || _state != INIT)
			return super.dispatchTouchEvent(ev);
		float y = ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				_downY = _lastY = y;
				_pulling = false;
				break;
			case MotionEvent.ACTION_MOVE: {
				float dy = y - _lastY;
				_lastY = y;
				if (!_pulling) {
					float total = y - _downY;
					// Below the touch slop the gesture stays a tap or scroll for the page's views.
					if (Math.abs(total) < ViewConfiguration.get(getContext()).getScaledTouchSlop())
						break;
					// A pull starts only when the content cannot scroll any further in that
					// direction, so the page's own scrolling comes first.
					if ((total > 0 && pullableView.canScrollVertically(-1)) || (total < 0 && pullableView.canScrollVertically(1)))
						break;
					_pulling = true;
					_down = total > 0;
					// the page's own views lose the gesture once the pull starts
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
					// The first step takes the whole distance since the down event, so the slop
					// counts toward the pull.
					dy = total;
				}
				// resistance: the content moves half the finger distance, and never past its start
				_pull += dy / 2;
				// A downward pull never goes below 0 and an upward one never above 0, so reversing
				// past the start stops there. For example, 100px of finger travel moves the
				// content 50px.
				_pull = _down ? Math.max(0, _pull) : Math.min(0, _pull);
				apply();
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (_pulling) {
					_pulling = false;
					float d = distance();
					// Without a listener a release springs back even when pulled past the
					// distance.
					if (_pull >= d && _listener != null) {
						_state = REFRESHING;
						moveTo(d);
						_listener.onRefresh(this);
					} else if (_pull <= -d && _listener != null) {
						_state = LOADING;
						moveTo(-d);
						_listener.onLoadMore(this);
					} else {
						moveTo(0);
					}
					// The release is consumed, because the page's views already received a cancel.
					return true;
				}
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}
}

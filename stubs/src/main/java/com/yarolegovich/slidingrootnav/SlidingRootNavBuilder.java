// Stand-in for com.yarolegovich.slidingrootnav.SlidingRootNavBuilder of SlidingRootNav: puts the
// activity's root view above a menu view; opening moves (and scales) the root view aside to show the
// menu, closing moves it back, by call or by a horizontal drag. Written for this project from its calls.
package com.yarolegovich.slidingrootnav;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingRootNavBuilder {
    private final Activity activity;
    private View menuView;
    private boolean contentClickable = true;
    private int dragDistanceDp = 180, yTranslationDp;
    private float rootScale = 0.65f;

    public SlidingRootNavBuilder(Activity activity) {
        this.activity = activity;
    }

    public SlidingRootNavBuilder withMenuView(View v) {
        menuView = v;
        return this;
    }

    public SlidingRootNavBuilder withContentClickableWhenMenuOpened(boolean b) {
        contentClickable = b;
        return this;
    }

    public SlidingRootNavBuilder withDragDistance(int dp) {
        dragDistanceDp = dp;
        return this;
    }

    public SlidingRootNavBuilder withRootViewScale(float s) {
        rootScale = s;
        return this;
    }

    public SlidingRootNavBuilder withRootViewYTranslation(int dp) {
        yTranslationDp = dp;
        return this;
    }

    /** Call after setContentView. */
    public SlidingRootNav inject() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View root = content.getChildAt(0);
        content.removeView(root);
        float density = activity.getResources().getDisplayMetrics().density;
        NavLayout nav = new NavLayout(activity, root, menuView, dragDistanceDp * density, yTranslationDp * density);
        content.addView(nav, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return nav;
    }

    private class NavLayout extends FrameLayout implements SlidingRootNav {
        private final View root, menu;
        private final float dragPx, yPx;
        private final int slop;
        private float progress, downX, downProgress;
        private boolean locked, dragging;

        NavLayout(Context context, View root, View menu, float dragPx, float yPx) {
            super(context);
            this.root = root;
            this.menu = menu;
            this.dragPx = Math.max(1, dragPx);
            this.yPx = yPx;
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
            addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            apply(0, false);
        }

        /** p: 0 closed, 1 open. */
        private void apply(float p, boolean animated) {
            progress = p;
            float scale = 1 - (1 - rootScale) * p;
            menu.setVisibility(p > 0 ? VISIBLE : INVISIBLE);
            if (animated) {
                root.animate().translationX(dragPx * p).translationY(yPx * p).scaleX(scale).scaleY(scale).setDuration(200).start();
            } else {
                root.animate().cancel();
                root.setTranslationX(dragPx * p);
                root.setTranslationY(yPx * p);
                root.setScaleX(scale);
                root.setScaleY(scale);
            }
        }

        @Override public boolean isMenuClosed() { return progress == 0; }
        @Override public boolean isMenuOpened() { return progress == 1; }
        @Override public void openMenu(boolean animated) { apply(1, animated); }
        @Override public void closeMenu(boolean animated) { apply(0, animated); }
        @Override public void setMenuLocked(boolean locked) { this.locked = locked; }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX();
                    downProgress = progress;
                    dragging = false;
                    // with the menu open, a touch on the moved root view does not reach its content
                    return progress == 1 && !contentClickable && downX > dragPx;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getX() - downX;
                    dragging = !locked && Math.abs(dx) > slop && (progress == 0 ? dx > 0 : dx < 0);
                    return dragging;
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float dx = e.getX() - downX;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    return progress == 1;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging) dragging = !locked && Math.abs(dx) > slop;
                    if (dragging) apply(Math.max(0, Math.min(1, downProgress + dx / dragPx)), false);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // a drag settles on the nearer side; a tap on the moved root view closes the menu
                    apply(dragging && progress > 0.5f ? 1 : 0, true);
                    dragging = false;
                    return true;
            }
            return false;
        }
    }
}

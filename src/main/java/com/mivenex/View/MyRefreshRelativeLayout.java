package com.mivenex.View;

import android.content.Context;

/**
 * Content layout of a PullToRefreshLayout; the pull moves it down (or up for load-more).
 */
public class MyRefreshRelativeLayout extends MyRelativeLayout {
	/**
	 * With only this constructor the layout can be built in code but cannot be inflated from XML.
	 */
	public MyRefreshRelativeLayout(Context context) {
		super(context);
	}
}

/*
 * Plugs this package into the shared main activity: it logs creation, names itself as the main
 * class and supplies its icon resource.
 */
package com.mivenex.ntble.wxapi;

import android.os.Bundle;
import android.util.Log;

import com.mivenex.ntble.R;

public class MainActivity extends com.mivenex.Activity.MainActivity {
	final int JOB_ID = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("MainActivity", "onCreate...");
	}

	@Override
	public Class getMainClass() {
		return com.mivenex.ntble.wxapi.MainActivity.class;
	}

	@Override
	public int getIcon() {
		return R.drawable.icon;
	}
}

package com.mivenex.Activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether any activity of the app is started. The app is in the background while none
 * is, unless setForceground marked it foreground; that mark lasts until the last started
 * activity stops.
 */
public class AppForeBackStatusCallback implements Application.ActivityLifecycleCallbacks {
	private int _started = 0;
	private boolean _foreground = false;

	public boolean isBackground() {
		return !_foreground;
	}

	public void setForceground() {
		_foreground = true;
	}

	@Override
	public void onActivityCreated(Activity a, Bundle b) {
	}

	@Override
	public void onActivityStarted(Activity a) {
		_started++;
		_foreground = true;
	}

	@Override
	public void onActivityResumed(Activity a) {
	}

	@Override
	public void onActivityPaused(Activity a) {
	}

	@Override
	public void onActivityStopped(Activity a) {
		if (_started > 0) _started--;
		if (_started == 0) _foreground = false;
	}

	@Override
	public void onActivitySaveInstanceState(Activity a, Bundle b) {
	}

	@Override
	public void onActivityDestroyed(Activity a) {
	}
}

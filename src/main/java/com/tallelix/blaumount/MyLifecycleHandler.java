package com.tallelix.blaumount;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Marks the app in the background once none of its activities is visible, so that MainActivity
 * can restart the connection process when the app comes back.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

	private int started = 0;
	private static boolean inBackground = false;

	public static boolean isApplicationInBackground() {
		return inBackground;
	}

	public static void setApplicationIsInForeground() {
		inBackground = false;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		started++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		started--;
		if (started <= 0) {
			started = 0;
			inBackground = true;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}

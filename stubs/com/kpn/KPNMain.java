// Stand-in for the maker's KPN service; it only records the screen it was started from.
package com.kpn;

import android.app.Activity;

import java.lang.ref.WeakReference;

public enum KPNMain {
	INSTANCE;

	private WeakReference<Activity> activity;

	public void start(Activity a) {
		activity = new WeakReference<>(a);
	}
}

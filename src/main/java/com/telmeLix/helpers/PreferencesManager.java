/*
 * Keeps string values in one private SharedPreferences file named after the package, through a
 * single instance made on first use; each write is applied in memory at once and saved to disk in
 * the background.
 */
package com.telmeLix.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/** String values kept across app runs. */
public class PreferencesManager {

	private static PreferencesManager instance;
	private final SharedPreferences preferences;

	private PreferencesManager(Context context) {
		preferences = context.getSharedPreferences(context.getPackageName() + ".preferences", Context.MODE_PRIVATE);
	}

	public static synchronized PreferencesManager getInstance(Context context) {
		// The application context is stored rather than the caller's, so the instance never holds
		// on to an activity.
		if (instance == null)
			instance = new PreferencesManager(context.getApplicationContext());
		return instance;
	}

	public void setStringValue(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	public String getStringValue(String key, String defaultValue) {
		// Returns defaultValue when the key was never set.
		return preferences.getString(key, defaultValue);
	}
}

/*
 * Persists two times in the SDK preferences: init writes both once on the first run,
 * setLastUseTime updates the last use, and load returns a fixed snapshot. A time of 0 means not
 * yet set.
 */
package com.normezo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * When the SDK first ran on this device and when the user last left a screen.
 */
final class TrackingState {
	private static final String FIRST_LAUNCH = "first_launch";
	private static final String LAST_USE = "last_use";

	private final long firstLaunchTime;
	private final long lastUseTime;

	private TrackingState(long firstLaunchTime, long lastUseTime) {
		this.firstLaunchTime = firstLaunchTime;
		this.lastUseTime = lastUseTime;
	}

	static TrackingState load(Context context) {
		SharedPreferences prefs = SdkController.prefs(context);
		// Null when the preferences are unavailable, so callers check before reading the times.
		return prefs == null ? null : new TrackingState(prefs.getLong(FIRST_LAUNCH, 0L), prefs.getLong(LAST_USE, 0L));
	}

	/**
	 * On the first run both times start now.
	 */
	static synchronized void init(Context context, long now) {
		SharedPreferences prefs = SdkController.prefs(context);
		// A stored first launch of 0 is what marks a first run; later calls leave both times
		// untouched.
		if (prefs != null && prefs.getLong(FIRST_LAUNCH, 0L) == 0L) {
			prefs.edit().putLong(FIRST_LAUNCH, now).putLong(LAST_USE, now).apply();
		}
	}

	static synchronized void setLastUseTime(Context context, long time) {
		SharedPreferences prefs = SdkController.prefs(context);
		if (prefs != null) prefs.edit().putLong(LAST_USE, time).apply();
	}

	long getFirstLaunchTime() {
		return this.firstLaunchTime;
	}

	long getLastUseTime() {
		return this.lastUseTime;
	}
}

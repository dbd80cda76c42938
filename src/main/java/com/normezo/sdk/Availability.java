/*
 * Persists per-screen display time as one JSON object in the SDK's shared preferences and answers
 * timing questions from it. onScreenStarted opens a showing, onScreenStopped adds the caller's
 * measured span to the total and closes the showing, and closeOpenScreens clears showings that are
 * still open. Every method re-reads the whole object, and a method that changes it writes all of
 * it back. The methods are synchronized on the class, so one load-modify-store cycle is not
 * interleaved with another.
 */
package com.normezo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * How long each screen has been shown, stored per screen name: "t" total ms of finished
 * showings, "s" the start of the showing in progress (0 when none) and "x" whether the screen is marked NormeZoDontInvokeEventsForListener. A null screen
 * name stands for every screen; marked screens then count only when anyScreen is true.
 */
final class Availability {
	private static final String KEY = "screens";

	private Availability() {
	}

	private static JSONObject load(Context context) {
		SharedPreferences prefs = SdkController.prefs(context);
		if (prefs != null) {
			try {
				// A missing key parses as an empty object; a parse failure is logged and also
				// yields an empty object, so callers never get null.
				return new JSONObject(prefs.getString(KEY, "{}"));
			} catch (Throwable t) {
				Logger2.error(t);
			}
		}
		return new JSONObject();
	}

	private static void store(Context context, JSONObject screens) {
		SharedPreferences prefs = SdkController.prefs(context);
		// apply writes to disk asynchronously, but the in-memory preferences already hold the new
		// value for the next load.
		if (prefs != null) prefs.edit().putString(KEY, screens.toString()).apply();
	}

	static synchronized void onScreenStarted(Context context, String name, long time, boolean excluded) {
		try {
			JSONObject screens = load(context);
			JSONObject screen = screens.optJSONObject(name);
			if (screen == null) screen = new JSONObject().put("t", 0L);
			// A showing is opened only when none is running, so a repeated start keeps the earlier
			// start time; the exclusion mark is refreshed on every start.
			if (screen.optLong("s") == 0L) screen.put("s", time);
			screen.put("x", excluded);
			screens.put(name, screen);
			store(context, screens);
		} catch (Throwable t) {
			Logger2.error(t);
		}
	}

	static synchronized void onScreenStopped(Context context, String name, long startTime, long endTime) {
		try {
			JSONObject screens = load(context);
			JSONObject screen = screens.optJSONObject(name);
			// A stop for a screen that was never started is ignored.
			if (screen == null) return;
			// The span comes from the caller's times, not from the stored "s", and a negative span
			// adds 0. Example: t 4000, start 1000 and end 3500 give t 6500.
			screen.put("t", screen.optLong("t") + Math.max(0L, endTime - startTime));
			screen.put("s", 0L);
			store(context, screens);
		} catch (Throwable t) {
			Logger2.error(t);
		}
	}

	/**
	 * A process that died left its showings open; they are dropped when the SDK starts.
	 */
	static synchronized void closeOpenScreens(Context context) {
		try {
			JSONObject screens = load(context);
			Iterator<String> names = screens.keys();
			while (names.hasNext()) {
				JSONObject screen = screens.optJSONObject(names.next());
				// Only the open start is cleared; the time of the open showing is not added to
				// "t".
				if (screen != null) screen.put("s", 0L);
			}
			store(context, screens);
		} catch (Throwable t) {
			Logger2.error(t);
		}
	}

	/**
	 * Sums "t" (and the showings in progress when running is true) over the matching screens;
	 * with longest true it takes the longest showing in progress instead.
	 */
	private static synchronized long measure(Context context, String screenName, boolean anyScreen, boolean running, boolean longest) {
		JSONObject screens = load(context);
		long now = DeviceUtils.now();
		long result = 0L;
		Iterator<String> names = screens.keys();
		while (names.hasNext()) {
			String name = names.next();
			JSONObject screen = screens.optJSONObject(name);
			if (screen == null) continue;
			// A named screen ignores anyScreen and the mark; for a null name, a marked screen is
			// skipped unless anyScreen is true.
			if (screenName != null ? !screenName.equals(name) : !anyScreen && screen.optBoolean("x")) continue;
			long start = screen.optLong("s");
			// Example: t 5000 and a showing started 2000 ms ago give 7000 when summing with
			// running true and 5000 with running false; when taking the longest, 2000 is the
			// candidate.
			long current = running && start != 0L ? Math.max(0L, now - start) : 0L;
			if (longest) {
				result = Math.max(result, current);
			} else {
				result += screen.optLong("t") + current;
			}
		}
		return result;
	}

	/**
	 * The finished showings of the screen add up to at least ms.
	 */
	static boolean wasShownFor(Context context, long ms, String screenName) {
		return measure(context, screenName, false, false, false) >= ms;
	}

	/**
	 * As wasShownFor, counting the showing in progress too.
	 */
	static boolean isShownFor(Context context, long ms, String screenName, boolean anyScreen) {
		return measure(context, screenName, anyScreen, true, false) >= ms;
	}

	/**
	 * The screen has been shown at least once (any screen for null).
	 */
	static synchronized boolean hasScreen(Context context, String screenName) {
		JSONObject screens = load(context);
		return screenName == null ? screens.length() > 0 : screens.has(screenName);
	}

	/**
	 * Some screen now showing has been shown for at least ms.
	 */
	static boolean isAnyShownFor(Context context, Long ms, boolean anyScreen) {
		// A null threshold always answers false without reading storage.
		return ms != null && measure(context, null, anyScreen, true, true) >= ms;
	}

	static synchronized boolean isExcluded(Context context, String screenName) {
		JSONObject screen = load(context).optJSONObject(screenName);
		return screen != null && screen.optBoolean("x");
	}
}

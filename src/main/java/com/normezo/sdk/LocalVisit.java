/*
 * Records foreground and background transitions as a rolling JSON array in shared preferences and
 * rebuilds them as triggers. save appends one visit and keeps only the newest MAX_VISITS, and
 * loadAll returns them in stored order. Both methods are synchronized on the class.
 */
package com.normezo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app came to the foreground (type 1) or left it (type 2). Visits are stored, oldest first,
 * and each is also a type 6 trigger whose value is its type.
 */
final class LocalVisit extends Trigger<Byte> {
	private static final String KEY = "visits";
	private static final int MAX_VISITS = 200;

	final String visitId;
	final byte type;
	final long time;

	LocalVisit(String visitId, byte type, long time) {
		super((byte) 6, time, visitId, 0L, 0L);
		this.visitId = visitId;
		this.type = type;
		this.time = time;
	}

	@Override
	Byte getValue() {
		return this.type;
	}

	static synchronized void save(Context context, LocalVisit visit) {
		SharedPreferences prefs = SdkController.prefs(context);
		if (prefs == null) return;
		try {
			JSONArray stored = new JSONArray(prefs.getString(KEY, "[]"));
			JSONArray visits = new JSONArray();
			// Copies the newest MAX_VISITS - 1 entries so that, with the new one added, at most
			// 200 remain; with 200 stored, copying starts at index 1.
			for (int i = Math.max(0, stored.length() - MAX_VISITS + 1); i < stored.length(); i++) {
				visits.put(stored.get(i));
			}
			visits.put(new JSONObject().put("i", visit.visitId).put("y", visit.type).put("t", visit.time));
			prefs.edit().putString(KEY, visits.toString()).apply();
		} catch (Throwable t) {
			Logger2.error(t);
		}
	}

	/**
	 * Oldest first; null when none is stored.
	 */
	static synchronized LocalVisit[] loadAll(Context context) {
		SharedPreferences prefs = SdkController.prefs(context);
		if (prefs == null) return null;
		try {
			// An empty store yields an empty array. null comes only from missing preferences or an
			// entry that fails to parse, and a failed entry discards the whole list.
			JSONArray stored = new JSONArray(prefs.getString(KEY, "[]"));
			LocalVisit[] visits = new LocalVisit[stored.length()];
			for (int i = 0; i < visits.length; i++) {
				JSONObject visit = stored.getJSONObject(i);
				visits[i] = new LocalVisit(visit.getString("i"), (byte) visit.getInt("y"), visit.getLong("t"));
			}
			return visits;
		} catch (Throwable t) {
			Logger2.error(t);
			return null;
		}
	}
}

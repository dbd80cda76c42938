/*
 * Keeps a bounded log of usage times as a JSON array of longs in the SDK preferences: record
 * appends a time and query returns those in an inclusive range. Both are synchronized on the
 * class, so one record's read-modify-write is never interleaved with another's. UsageRange extends
 * a span's end as later times are merged into it.
 */
package com.normezo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A moment the app was in use (a screen started or stopped). Stored oldest first.
 */
final class UsageRecord {
	private static final String KEY = "usage";
	private static final int MAX_RECORDS = 1000;

	final long time;

	private UsageRecord(long time) {
		this.time = time;
	}

	static synchronized void record(Context context, long time) {
		SharedPreferences prefs = SdkController.prefs(context);
		if (prefs == null) return;
		try {
			JSONArray stored = new JSONArray(prefs.getString(KEY, "[]"));
			JSONArray records = new JSONArray();
			// Copies only the newest 999 stored times so that, with the new one, the array holds
			// at most 1000; with 1000 stored, copying starts at index 1 and the oldest is dropped.
			for (int i = Math.max(0, stored.length() - MAX_RECORDS + 1); i < stored.length(); i++) {
				records.put(stored.getLong(i));
			}
			// Appended without sorting, so the order stays oldest first only while callers record
			// times in increasing order.
			records.put(time);
			prefs.edit().putString(KEY, records.toString()).apply();
		} catch (Throwable t) {
			// A stored array that can't be parsed is logged, and the log is left as it was without
			// this time.
			Logger2.error(t);
		}
	}

	/**
	 * The records from..to (inclusive), oldest first.
	 */
	static synchronized UsageRecord[] query(Context context, long from, long to) {
		List<UsageRecord> records = new ArrayList<UsageRecord>();
		SharedPreferences prefs = SdkController.prefs(context);
		if (prefs != null) {
			try {
				JSONArray stored = new JSONArray(prefs.getString(KEY, "[]"));
				for (int i = 0; i < stored.length(); i++) {
					long time = stored.getLong(i);
					// Both bounds are inclusive; from greater than to gives an empty array, and a
					// parse failure returns the records read before it.
					if (time >= from && time <= to) records.add(new UsageRecord(time));
				}
			} catch (Throwable t) {
				Logger2.error(t);
			}
		}
		return records.toArray(new UsageRecord[records.size()]);
	}

	/**
	 * A span of use; ranges that touch are merged by extending the end.
	 */
	static final class UsageRange {
		private final long start;
		private long end;

		UsageRange(long start, long end) {
			this.start = start;
			this.end = end;
		}

		boolean overlaps(long time) {
			// Inclusive on both ends, so a time equal to the end still touches the range.
			return time >= this.start && time <= this.end;
		}

		void extendTo(long time) {
			// Only moves the end later; an earlier time changes neither end.
			if (time > this.end) this.end = time;
		}

		long getStart() {
			return this.start;
		}

		long getEnd() {
			return this.end;
		}
	}
}

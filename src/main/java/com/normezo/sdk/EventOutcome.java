/*
 * Keeps one JSON record per event type in the SDK's shared preferences, keyed by the type's
 * numeric id as a string, for example "3". The first report overload starts a record when an event
 * is shown, and the second sets its result later. loadAll turns all records into immutable
 * instances for the rule checks. store always re-reads the object so that records of other types
 * survive, and load and store are both synchronized on the class.
 */
package com.normezo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventSubResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The last showing of each event type and what came of it, stored on the device. The rule
 * engine reads them for threshold, dismiss and suppression rules.
 */
final class EventOutcome {
	private static final String KEY = "outcomes";

	private final NormeZoEventTypes eventType;
	private final NormeZoEventResult result;
	private final long eventTime;
	private final long resultTime;

	private EventOutcome(NormeZoEventTypes eventType, NormeZoEventResult result, long eventTime, long resultTime) {
		this.eventType = eventType;
		this.result = result;
		this.eventTime = eventTime;
		this.resultTime = resultTime;
	}

	/**
	 * An event is being shown: it counts as occurred for this session, and its record starts
	 * over with result NONE.
	 */
	static void report(NormeZoEventTypes eventType, String trackingId, String eventId, Payload payload, String confId,
			boolean customizedByUser, String packageName, long delay, long[] delays) {
		// The type is marked as occurred before anything is stored, so the session counts it even
		// if writing the record fails.
		SdkController.getInstance().getSession().getOccuredEventTypes().add(eventType);
		try {
			JSONObject record = new JSONObject();
			// The result time stays 0 until a result is reported.
			record.put("e", DeviceUtils.now()).put("r", NormeZoEventResult.NONE.name()).put("rt", 0L);
			record.put("tr", trackingId).put("id", eventId).put("c", confId).put("u", customizedByUser);
			// With org.json, putting a null value removes the key, so a null payload leaves no "p"
			// key in the record.
			record.put("p", payload == null ? null : payload.getScreenName()).put("k", packageName).put("d", delay);
			if (delays != null) {
				JSONArray list = new JSONArray();
				for (long d : delays) list.put(d);
				record.put("g", list);
			}
			store(eventType, record);
			Logger2.log(eventType + "-" + record);
		} catch (Throwable t) {
			Logger2.error(t);
		}
	}

	/**
	 * The result of the last showing. "Remind me later" also restarts the retry time. While a page
	 * is displayed the SDK is inactive, so an event due meanwhile is skipped.
	 */
	static void report(NormeZoEventTypes eventType, NormeZoEventResult result, NormeZoEventSubResult subResult) {
		long now = DeviceUtils.now();
		// Any result other than DISPLAYED makes the SDK active again, including NONE and the error
		// results.
		SdkController.getInstance().setActive(!NormeZoEventResult.DISPLAYED.equals(result));
		if (NormeZoEventResult.POSTPONED.equals(result)) {
			SessionState.setRetryStart(SdkController.getInstance().getContext(), now);
		}
		try {
			JSONObject record = load().optJSONObject(String.valueOf(eventType.getId()));
			// A result for an event with no record starts a new record whose show time is now.
			if (record == null) record = new JSONObject().put("e", now);
			// A null sub-result removes "s". Results are stored by constant name, so renaming a
			// NormeZoEventResult constant makes older records fail to load.
			record.put("r", result.name()).put("rt", now).put("s", subResult == null ? null : subResult.name());
			store(eventType, record);
			Logger2.log(eventType + "-" + result + "-" + subResult);
		} catch (Throwable t) {
			Logger2.error(t);
		}
	}

	/**
	 * One per event type that has a record; null when there is none.
	 */
	static EventOutcome[] loadAll() {
		List<EventOutcome> outcomes = new ArrayList<EventOutcome>();
		JSONObject records = load();
		Iterator<String> keys = records.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				// A non-numeric key, or a record whose "r" names no constant, is logged and
				// skipped; an unknown id is skipped without logging.
				NormeZoEventTypes type = NormeZoEventTypes.getById(Integer.parseInt(key));
				JSONObject record = records.getJSONObject(key);
				if (type != null) {
					outcomes.add(new EventOutcome(type, NormeZoEventResult.valueOf(record.getString("r")),
							record.optLong("e"), record.optLong("rt")));
				}
			} catch (Throwable t) {
				Logger2.error(t);
			}
		}
		// Callers must handle null rather than an empty array.
		return outcomes.isEmpty() ? null : outcomes.toArray(new EventOutcome[outcomes.size()]);
	}

	private static synchronized JSONObject load() {
		SharedPreferences prefs = SdkController.prefs(SdkController.getInstance().getContext());
		if (prefs != null) {
			try {
				// A parse failure is logged and yields an empty object.
				return new JSONObject(prefs.getString(KEY, "{}"));
			} catch (Throwable t) {
				Logger2.error(t);
			}
		}
		return new JSONObject();
	}

	private static synchronized void store(NormeZoEventTypes eventType, JSONObject record) throws Exception {
		SharedPreferences prefs = SdkController.prefs(SdkController.getInstance().getContext());
		if (prefs != null) {
			// Re-reading under the same class lock means a concurrent store for another type is
			// not lost.
			JSONObject records = load().put(String.valueOf(eventType.getId()), record);
			prefs.edit().putString(KEY, records.toString()).apply();
		}
	}

	NormeZoEventTypes getEventType() {
		return this.eventType;
	}

	NormeZoEventResult getResult() {
		return this.result;
	}

	/**
	 * When the event was last shown.
	 */
	long getEventTime() {
		return this.eventTime;
	}

	long getResultTime() {
		return this.resultTime;
	}
}

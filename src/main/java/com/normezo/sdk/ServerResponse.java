/*
 * Keeps the config server's flags as one JSON object in the SDK preferences and lets server steps
 * test them. saveAll overwrites the whole stored object, and loadAll parses it into a fresh map on
 * every call, so matches and matchesLegacy always see the last saved set. An instance carries one
 * flag as a type 8 trigger whose trigger key is the flag key and whose value is the flag value.
 */
package com.normezo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * A flag sent by the config server ("flags"). The flags are stored, and each new one is also a
 * type 8 trigger.
 */
final class ServerResponse extends Trigger<String> {
	private static final String KEY = "flags";
	private final String value;

	ServerResponse(String key, String value) {
		// Rule and step ids of 0 leave the trigger aimed at any rule and step.
		super((byte) 8, DeviceUtils.now(), key, 0L, 0L);
		this.value = value;
	}

	@Override
	String getValue() {
		return this.value;
	}

	/**
	 * Replaces the stored flags.
	 */
	static synchronized void saveAll(Context context, JSONObject flags) {
		SharedPreferences prefs = SdkController.prefs(context);
		// A null flags object is stored as an empty object, so later loads give an empty map.
		if (prefs != null) prefs.edit().putString(KEY, flags == null ? "{}" : flags.toString()).apply();
	}

	private static synchronized Map<String, String> loadAll(Context context) {
		Map<String, String> flags = new HashMap<String, String>();
		SharedPreferences prefs = SdkController.prefs(context);
		if (prefs != null) {
			try {
				// A parse failure is logged and returns the flags read so far, which may be none;
				// optString stores every value in string form, so a stored number 3 compares as
				// "3".
				JSONObject stored = new JSONObject(prefs.getString(KEY, "{}"));
				Iterator<String> keys = stored.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					flags.put(key, stored.optString(key));
				}
			} catch (Throwable t) {
				Logger2.error(t);
			}
		}
		return flags;
	}

	/**
	 * The step's flag is stored (with the step's value when it has one); a step that is not
	 * triggered asks for the opposite.
	 */
	static boolean matches(Context context, ServerStep step) {
		Map<String, String> flags = loadAll(context);
		// Example: step key "vip", value "1", stored {"vip":"1"} gives set true, so a triggered
		// step matches and an untriggered one does not; a step with no value accepts any stored
		// value for its key.
		boolean set = flags.containsKey(step.getKey()) && (step.getValue() == null || step.getValue().equals(flags.get(step.getKey())));
		return step.isTriggered() == set;
	}

	/**
	 * Some flag has the value; when not triggered, none has it.
	 */
	static boolean matchesLegacy(boolean triggered, Context context, String value) {
		// The value is looked for under every key, so which flag holds it does not matter.
		return triggered == loadAll(context).containsValue(value);
	}
}

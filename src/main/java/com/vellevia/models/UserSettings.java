/*
 * Parses the settings array of a server reply into Setting objects that each keep the current
 * value and the last value the server confirmed. The app changes values with setValue and collects
 * the changed ones with getUnsavedOptions. After sending a value it calls onSave, so that isSaved
 * holds again.
 */
package com.vellevia.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's on/off settings (notifications), as the server keeps them. A setting changed on the
 * device is unsaved until its value is sent (onSave).
 */
public class UserSettings extends HasResponseStatusImpl {

	private static final long serialVersionUID = -1283838408532914716L;

	private final List<Setting> options = new ArrayList<Setting>();

	/**
	 * @param json
	 *            the reply, with the settings in data.settings
	 */
	public UserSettings(final JSONObject json) throws JSONException {
		super(json);
		// getJSONObject and getJSONArray throw when data or settings is missing, so the whole
		// reply fails to parse rather than yielding no settings.
		final JSONArray settings = json.getJSONObject("data").getJSONArray("settings");
		for (int i = 0; i < settings.length(); i++) {
			options.add(new Setting(settings.getJSONObject(i)));
		}
	}

	public List<Setting> getOptions() {
		// The list is read-only, but it holds the same mutable Setting objects, so setValue on
		// them shows up in getUnsavedOptions.
		return Collections.unmodifiableList(options);
	}

	public List<Setting> getUnsavedOptions() {
		final List<Setting> unsaved = new ArrayList<Setting>();
		for (final Setting setting : options) {
			if (!setting.isSaved()) {
				unsaved.add(setting);
			}
		}
		return unsaved;
	}

	public boolean hasUnsaved() {
		return !getUnsavedOptions().isEmpty();
	}

	public static class Setting implements java.io.Serializable {

		private static final long serialVersionUID = 4476143359286669463L;

		/**
		 * The key the server knows the setting by.
		 */
		public final String key;

		/**
		 * The text the setting is shown with.
		 */
		public final String title;

		private volatile boolean value;

		private volatile boolean savedValue;

		Setting(final JSONObject json) throws JSONException {
			key = json.getString("key");
			// title falls back to the key and value to false; savedValue starts equal to value, so
			// every freshly parsed setting counts as saved.
			title = json.optString("title", key);
			value = json.optBoolean("value", false);
			savedValue = value;
		}

		public boolean getValue() {
			return value;
		}

		public void setValue(final boolean value) {
			this.value = value;
		}

		/**
		 * True while the value is the one last saved on the server.
		 */
		public boolean isSaved() {
			// Example: savedValue true and setValue(false) makes it unsaved; setValue(true) again
			// makes it saved again without any server call.
			return value == savedValue;
		}

		/**
		 * Records the value the server now has.
		 */
		public void onSave(final boolean savedValue) {
			// The argument is the value that was sent, not the current one; if the user changed
			// the value after it was sent, the setting stays unsaved.
			this.savedValue = savedValue;
		}
	}
}

/*
 * Reads and writes one cached config per kind byte in the SDK's shared preferences. The keys are
 * "config", "config_locale" and "config_expiry" followed by the kind's number, such as "config1".
 * isValidFor decides whether a loaded entry may be used.
 */
package com.normezo.sdk;

import android.content.SharedPreferences;

/**
 * The config as last received, per kind: 1 rules, 2 page settings, 3 suppressions. Each entry is
 * valid for the locale it was fetched for until it expires.
 */
final class ConfigCache {
	private final String content;
	private final String locale;
	private final long expiry;

	private ConfigCache(String content, String locale, long expiry) {
		this.content = content;
		this.locale = locale;
		this.expiry = expiry;
	}

	/**
	 * Null when nothing is stored for the kind.
	 */
	static ConfigCache load(byte kind) {
		SharedPreferences prefs = SdkController.prefs(SdkController.getInstance().getContext());
		if (prefs == null || !prefs.contains("config" + kind)) return null;
		return new ConfigCache(prefs.getString("config" + kind, null), prefs.getString("config_locale" + kind, null),
				prefs.getLong("config_expiry" + kind, 0L));
	}

	static void save(byte kind, String content, String locale, long expiry) {
		SharedPreferences prefs = SdkController.prefs(SdkController.getInstance().getContext());
		if (prefs != null) {
			// commit writes synchronously, so the entry is stored by the time save returns.
			prefs.edit().putString("config" + kind, content).putString("config_locale" + kind, locale)
					.putLong("config_expiry" + kind, expiry).commit();
		}
	}

	boolean isValidFor(String locale) {
		// Example: an expiry of 10000 is valid at now 9999 and expired at 10000; a null locale
		// never matches.
		return this.content != null && locale != null && locale.equals(this.locale) && DeviceUtils.now() < this.expiry;
	}

	String getContent() {
		return this.content;
	}
}

/*
 * Stand-in for com.facebook.Settings of the Facebook Android SDK 3.x. It records nothing.
 */
package com.facebook;

public final class Settings {

	private Settings() {
	}

	public static void setPlatformCompatibilityEnabled(boolean enabled) {
	}
}

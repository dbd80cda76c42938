/*
 * Wraps the class name of a screen, or null when the screen was gone; toString then prints "null".
 */
package com.normezo.sdk;

/**
 * The screen an event was about: kept with a screen trigger and with an event's outcome.
 */
final class Payload {
	private final String screenName;

	Payload(Class<?> screen) {
		this.screenName = screen == null ? null : screen.getName();
	}

	String getScreenName() {
		return this.screenName;
	}

	@Override
	public String toString() {
		return String.valueOf(this.screenName);
	}
}

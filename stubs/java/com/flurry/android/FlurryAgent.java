/*
 * Stand-in for com.flurry.android.FlurryAgent, the Flurry analytics agent. It records nothing.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void setContinueSessionMillis(long millis) {
	}

	public static void setLogEnabled(boolean enabled) {
	}

	public static void setLogEvents(boolean logEvents) {
	}

	public static void setUserId(String userId) {
	}

	public static void setAge(int age) {
	}

	public static void setGender(byte gender) {
	}

	public static void setReportLocation(boolean reportLocation) {
	}

	/**
	 * Ignored here, so no uncaught-exception handler is installed; with true, the Flurry agent
	 * catches uncaught exceptions and reports them.
	 */
	public static void setCaptureUncaughtExceptions(boolean capture) {
	}

	public static void setUseHttps(boolean useHttps) {
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
	}

	public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
	}

	public static void onError(String errorId, String message, Throwable exception) {
	}
}

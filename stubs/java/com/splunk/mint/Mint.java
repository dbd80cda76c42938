/*
 * Stand-in for com.splunk.mint.Mint, the Splunk Mint crash and event reporter. It records and
 * sends nothing.
 */
package com.splunk.mint;

import android.content.Context;

import java.util.HashMap;

public final class Mint {

	private Mint() {
	}

	/**
	 * Installs no uncaught-exception handler and opens no session, whereas Mint starts a session
	 * here and reports crashes from then on.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
	}

	public static void closeSession(Context context) {
	}

	public static void disableNetworkMonitoring() {
	}

	public static void enableDebug() {
	}

	public static void setUserIdentifier(String userIdentifier) {
	}

	public static void logException(Exception exception) {
	}

	public static void logExceptionMap(HashMap<String, String> customData, Exception exception) {
	}

	public static void logExceptionMessage(String key, String value, Exception exception) {
	}

	public static void logEvent(String event) {
	}

	public static void leaveBreadcrumb(String breadcrumb) {
	}

	public static void transactionStart(String transactionName) {
	}

	public static void transactionStop(String transactionName) {
	}

	public static void transactionCancel(String transactionName, String reason) {
	}

	public static void flush() {
	}
}

/*
 * Stand-in for com.facebook.AppEventsLogger of the Facebook Android SDK 3.x (install and
 * app-event analytics). It records nothing.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	private AppEventsLogger() {
	}

	public static void activateApp(Context context, String applicationId) {
	}
}

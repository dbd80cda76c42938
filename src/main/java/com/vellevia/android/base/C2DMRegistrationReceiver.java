/*
 * Handles push registration through the C2DM intents. startC2DM asks the push service for an id,
 * and onReceive stores the id that the REGISTRATION broadcast brings back in
 * VelleviaSharedPreferences. When a user is already logged in, the new id is also sent to the
 * server through a Scheduler APICall, so a running session picks it up without a new login.
 */
package com.vellevia.android.base;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.InternetFetcerJSON;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.exceptions.BugHandler;

import java.io.IOException;

/**
 * Registers the device for push messages and receives the registration id. The id is stored, so
 * DataHandler.getDevice sends it with every login, and is sent to the server at once when a user
 * is logged in.
 */
public class C2DMRegistrationReceiver extends BroadcastReceiver {

	private static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
	private static final String SENDER_ID = "YOUR_C2DM_SENDER_ID";

	/**
	 * Asks the push service for a registration id, which arrives later as a REGISTRATION
	 * broadcast. Does nothing on a device without the push service.
	 */
	public static void startC2DM(Context ctx) {
		try {
			final Intent registrationIntent = new Intent(ACTION_REGISTER);
			registrationIntent.setPackage(PUSH_SERVICE_PACKAGE);

			// resolveService returns null when the push service package is absent, in which case
			// the request would go nowhere.
			if (ctx.getPackageManager().resolveService(registrationIntent, 0) == null) {
				if (Logger.LOG) {
					Logger.Log(C2DMRegistrationReceiver.class, "startC2DM", "No push service on this device");
				}
				return;
			}

			// identifies this app to the push service
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(ctx, 0, new Intent(), 0));
			registrationIntent.putExtra("sender", SENDER_ID);
			ctx.startService(registrationIntent);
		} catch (Exception e) {
			if (Logger.LOG) {
				Logger.report(C2DMRegistrationReceiver.class, "startC2DM", e);
			}
			// Any failure is reported and swallowed, so callers such as
			// VelleviaApplication.initialize never see it.
			BugHandler.sendException(e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only registration results are handled; any other action reaching this receiver is
		// ignored.
		if (!ACTION_REGISTRATION.equals(intent.getAction())) {
			return;
		}

		final String registrationId = intent.getStringExtra("registration_id");
		if (Logger.LOG) {
			Logger.Log(C2DMRegistrationReceiver.class, "onReceive", "registration_id:", registrationId, " error:", intent.getStringExtra("error"),
					" unregistered:", intent.getStringExtra("unregistered"));
		}

		// An unregistration wins even if an id came with it and overwrites the stored id; an
		// intent with neither, such as one carrying only an error, changes nothing beyond the log.
		if (intent.getStringExtra("unregistered") != null) {
			VelleviaSharedPreferences.setRegistrationId(context, "");
		} else if (registrationId != null) {
			VelleviaSharedPreferences.setRegistrationId(context, registrationId);

			// While logged out the id only waits in preferences for the next login.
			if (VelleviaSharedPreferences.isLoggedIn(context)) {
				Scheduler.schedule(new Scheduler.APICall() {
					@Override
					protected void _run() throws BusinessException {
						try {
							InternetFetcerJSON.sendRegistrationIdToServer(DataHandler.getDevice(getContext()), getAccessToken(), getUid());
						} catch (IOException e) {
							if (Logger.LOG) {
								Logger.report(C2DMRegistrationReceiver.class, "sendRegistrationIdToServer", e);
							}
						}
					}
				}, 0);
			}
		}
	}
}

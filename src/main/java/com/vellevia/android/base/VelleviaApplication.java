/*
 * Sets up process-wide services at start, keeps a static handle to itself, and runs push
 * registration once per login session. onCreate sets up error reporting, preferences, the HTTP
 * layer and Picasso, then registers ConnectivityReceiver and a contacts listener for the life of
 * the process. initialize and onLogout toggle isInitialized around a session. The memory callbacks
 * and onTerminate pass trims and shutdowns on to StaticTools and the managers.
 */
package com.vellevia.android.base;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.vellevia.android.base.pushnotifications.PushNotificationsManager;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.ContactServices;
import com.vellevia.android.base.tools.CustomCacheManager;
import com.vellevia.android.base.tools.InternetFetcerJSON;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.exceptions.BugHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The application. get() is set in attachBaseContext, so it is already non-null when the content
 * providers are created (they start before onCreate). initialize() runs once per login session:
 * BetterActivity calls it on every screen after the login screens, and onLogout re-arms it.
 */
public class VelleviaApplication extends Application {

	private static VelleviaApplication instance;

	/**
	 * True once initialize() has run for the current session. onLogout clears it.
	 */
	public static final AtomicBoolean isInitialized = new AtomicBoolean(false);

	public static VelleviaApplication get() {
		return instance;
	}

	/**
	 * The development mode that reads the pinnattas from PlayerSession's development server. Off
	 * unless a development run turns it on, before the first screen starts.
	 */
	public static boolean LOCAL_SERVER = false;

	public static boolean isLocalServer() {
		return LOCAL_SERVER;
	}

	/**
	 * True when the API base URL is the API-test server (package stage "apitest").
	 */
	public static boolean isApiTest() {
		return StaticTools.TEST_BASEURL.equals(StaticTools.BASEURL());
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Set after super, so get() never exposes an instance without a base context.
		instance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Logger.LOG) {
			Logger.Log(getClass(), "onCreate", "lifecycle");
		}

		// Error reporting is set up first, so it is ready before the rest of the setup runs.
		BugHandler.init(this);
		VelleviaSharedPreferences.loadStatic(this);
		InternetFetcerJSON.initialize();
		// Picasso 2.5 would pick OkHttp 2's API when it finds OkHttp on the class path; the app uses OkHttp 1.
		Picasso.setSingletonInstance(new Picasso.Builder(this).downloader(new UrlConnectionDownloader(this)).build());

		// Connectivity changes are no longer delivered to manifest receivers, so the receiver is
		// registered here for the life of the process. The battery broadcast is sticky and only
		// reaches registered receivers.
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// Registering for the sticky battery broadcast delivers its current value at once, so
		// batteryLevel reflects the real level soon after start instead of staying full.
		registerReceiver(new ConnectivityReceiver(), filter);

		// A change in the address book marks the contact list for upload; BetterActivity sends it
		// on the next resume of a logged-in screen.
		ContactServices.listenToContactsChangeEvents(this, new Runnable() {
			@Override
			public void run() {
				VelleviaSharedPreferences.setContactListChanged(VelleviaApplication.this);
			}
		});
	}

	/**
	 * Starts the push registration of a logged-in session. Only the first call after start or
	 * logout does anything.
	 */
	public void initialize() {
		// compareAndSet lets only one of several racing callers through. The flag is set even when
		// logged out, so no registration runs until onLogout clears it.
		if (isInitialized.compareAndSet(false, true)) {
			if (Logger.LOG) {
				Logger.Log(getClass(), "initialize");
			}

			if (VelleviaSharedPreferences.isLoggedIn(this)) {
				C2DMRegistrationReceiver.startC2DM(this);
			}
		}
	}

	/**
	 * Called by StaticTools.logout. The next screen after the next login initializes again.
	 */
	public void onLogout() {
		isInitialized.set(false);
		PushNotificationsManager.get().resetPendingPushNotifications();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// TRIM_MEMORY_RUNNING_LOW and every higher level, including those sent when the UI is
		// hidden or the process is in the background, free memory; TRIM_MEMORY_RUNNING_MODERATE is
		// ignored.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
			StaticTools.onTrimMemory();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		StaticTools.onTrimMemory();
	}

	@Override
	public void onTerminate() {
		// Android calls onTerminate only in emulated processes, never on production devices, so
		// these shutdowns are not reached in normal use.
		BugHandler.closeSession(this);
		CustomCacheManager.shutdown();
		Scheduler.shutdown();
		PushNotificationsManager.get().shutdown();
		super.onTerminate();
	}
}

/*
 * Caches whether the device is online and the battery fraction in static fields, fed by the
 * connectivity and battery broadcasts. isConnected fills the cache lazily, and checkConnectivity
 * refreshes it and notifies the screens and the Scheduler only on a change. Valid battery updates
 * always notify the Scheduler. onSchedulerConditionsChanged hands the Scheduler the battery level,
 * the connection state, a parallelism figure derived from the network type, and whether the app is
 * minimized.
 */
package com.vellevia.android.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.NetworkChecker;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.exceptions.BugHandler;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the connectivity state that the whole app reads through isConnected(), and sizes the
 * Scheduler's pool by battery level and network type. VelleviaApplication registers it for the
 * connectivity and battery broadcasts.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	/**
	 * Null until the first read, which asks NetworkChecker.
	 */
	private static volatile AtomicBoolean connected = null;

	/**
	 * From 0 to 1. Full until the first battery broadcast arrives.
	 */
	private static volatile float batteryLevel = 1f;

	public static boolean isConnected() {
		// Double-checked locking: the volatile field lets the unlocked first read see a fully
		// built AtomicBoolean, and the lock keeps two first callers from both creating one.
		if (connected == null) {
			synchronized (ConnectivityReceiver.class) {
				if (connected == null) {
					connected = new AtomicBoolean(NetworkChecker.CheckConnection(VelleviaApplication.get()));
				}
			}
		}
		return connected.get();
	}

	/**
	 * Reads the state again. Only a change is broadcast to the screens and passed to the
	 * Scheduler.
	 */
	public static void checkConnectivity() {
		final boolean isConnected = NetworkChecker.CheckConnection(VelleviaApplication.get());
		// Read after the fresh check, so when nothing had read the state yet, the lazy init checks
		// again, normally gets the same value, and no change is reported.
		final boolean wasConnected = isConnected();
		// connected is non-null here because isConnected() has just run.
		connected.set(isConnected);

		if (Logger.LOG) {
			Logger.Log(ConnectivityReceiver.class, "checkConnectivity", "connected:", isConnected, " was:", wasConnected);
		}

		if (isConnected != wasConnected) {
			BroadcastMessageHelper.sendBroadcastMessageConnectivityChanged(isConnected);
			onSchedulerConditionsChanged();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				checkConnectivity();
			} else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// Missing extras default to -1 and are skipped. Example: level 45 on scale 100
				// gives 0.45.
				if (level >= 0 && scale > 0) {
					batteryLevel = level / (float) scale;
					onSchedulerConditionsChanged();
				}
			}
		} catch (Exception e) {
			if (Logger.LOG) {
				Logger.report(ConnectivityReceiver.class, "onReceive", e);
			}
			BugHandler.sendException(e);
		}
	}

	private static void onSchedulerConditionsChanged() {
		Scheduler.onBatteryLevelAndConnectivityChange(batteryLevel, isConnected(), getConnectivityScale(), VelleviaSharedPreferences.isMinimized());
	}

	/**
	 * How many parallel requests the active network carries: 4 on Wi-Fi and Ethernet, 3 on mobile
	 * data, 2 otherwise.
	 */
	private static int getConnectivityScale() {
		try {
			final ConnectivityManager manager = (ConnectivityManager) VelleviaApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE);
			// A missing manager or no active network falls through to the default of 2, as does
			// any failure caught below.
			final NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
			if (active != null) {
				switch (active.getType()) {
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_ETHERNET:
					return 4;
				case ConnectivityManager.TYPE_MOBILE:
					return 3;
				default:
					break;
				}
			}
		} catch (Exception e) {
			if (Logger.LOG) {
				Logger.report(ConnectivityReceiver.class, "getConnectivityScale", e);
			}
		}
		return 2;
	}
}

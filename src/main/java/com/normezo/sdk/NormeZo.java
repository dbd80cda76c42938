/*
 * Public facade that forwards activity and fragment lifecycle calls to the SDK's singleton
 * controller and event results to EventOutcome. register must be paired with unRegister, and
 * registerFragment with unRegisterFragment, for the controller to know which screen is current.
 */
package com.normezo.sdk;

import android.app.Activity;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventSubResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

/**
 * The app's entry points. The first register starts the SDK. None of these calls throws.
 */
public final class NormeZo {

	/** Base URL of the config server; the config is read from CONFIG_SERVER_URL + "config?...". */
	public static String CONFIG_SERVER_URL = "http://config.normezo.example/";

	private NormeZo() {
	}

	/**
	 * Called from each activity's onStart: the activity becomes the current screen.
	 */
	public static void register(Activity activity) {
		try {
			SdkController.getInstance().onActivityStarted(activity);
		} catch (Throwable t) {
			Logger2.error(t);
		}
	}

	/**
	 * Called from each activity's onStop.
	 */
	public static void unRegister(Activity activity) {
		try {
			SdkController.getInstance().onActivityStopped(activity);
		} catch (Throwable t) {
			Logger2.error(t);
		}
	}

	public static void registerFragment(NormeZoFragment fragment, Activity activity) {
		try {
			SdkController.getInstance().onFragmentStarted(fragment, activity);
		} catch (Throwable t) {
			Logger2.error(t);
		}
	}

	public static void unRegisterFragment(NormeZoFragment fragment, Activity activity) {
		try {
			SdkController.getInstance().onFragmentStopped(fragment, activity);
		} catch (Throwable t) {
			Logger2.error(t);
		}
	}

	public static NormeZoConfiguration getConf() {
		// Unlike the other entry points, this call has no try/catch around it.
		return SdkController.getInstance().getSession();
	}

	public static void reportEventResult(NormeZoEventTypes eventType, NormeZoEventResult result) {
		// A missing sub-result is stored as absent in the event's record.
		reportEventResult(eventType, result, null);
	}

	public static void reportEventResult(NormeZoEventTypes eventType, NormeZoEventResult result,
			NormeZoEventSubResult subResult) {
		try {
			// The result goes into the record of the type's last showing; reporting DISPLAYED
			// pauses the SDK until another result arrives.
			EventOutcome.report(eventType, result, subResult);
		} catch (Throwable t) {
			Logger2.error(t);
		}
	}
}

/*
 * Reads a screen name, a duration and an any-screen flag from its params once at construction.
 * Whether time is accumulated comes from the constructor, not from the params. The step is invalid
 * only when the duration is negative.
 */
package com.normezo.sdk;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Passes when a screen (param 3, any screen when absent) was shown for the time in param 2; in
 * one showing, or summed over all showings when accumulated. A screen name in the manifest's
 * short form (".home.HomeActivity") is completed with the app's package. Param 4 lets screens
 * marked NormeZoDontInvokeEventsForListener count too.
 */
final class NavigationStep extends Step {
	private final String screenName;
	private final long duration;
	private final boolean anyScreenAllowed;
	private final boolean accumulated;

	NavigationStep(long id, short type, int level, Map<Short, String> params, WeakReference<Context> contextRef,
			boolean accumulated) {
		super(id, type, level, params);
		String screen = getParam(PARAM_SCREEN);
		Context context = contextRef == null ? null : contextRef.get();
		// Completion needs a live context. With no context, or a name without a leading dot, the
		// name is kept as given; with a context, ".home.HomeActivity" in the app "com.app" becomes
		// "com.app.home.HomeActivity".
		if (screen != null && screen.startsWith(".") && context != null) {
			screen = context.getPackageName() + screen;
		}
		this.screenName = screen;
		this.duration = getLongParam(PARAM_DELAY);
		this.anyScreenAllowed = getBooleanParam(PARAM_ANY_SCREEN);
		this.accumulated = accumulated;
	}

	/**
	 * The screen's class name, or null for any screen.
	 */
	String getScreenName() {
		return this.screenName;
	}

	boolean isAccumulated() {
		return this.accumulated;
	}

	long getDuration() {
		return this.duration;
	}

	boolean isAnyScreenAllowed() {
		return this.anyScreenAllowed;
	}

	@Override
	boolean isValid() {
		return this.duration >= 0L;
	}
}

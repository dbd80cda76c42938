/*
 * Helpers that let a test move through the app as the system would. url and to launch activities
 * through Host.launch. next drains Host's queue of started intents until one for the wanted class
 * appears, so the intents it skips are gone for later calls. view searches a window's or a view's
 * tree depth-first for the first visible view of a class, retrying through Host.waitUntil.
 */
package com.vellevia.android.host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

/**
 * Following the app from screen to screen: an app URL opened as a browser or a notification would, the next
 * screen of a given class that the app starts, a view of a given class on a screen.
 */
public final class Follow {

	private Follow() {
	}

	/** Opens the app URL (tt://...) through the system, which hands it to ActRouter. */
	public static <A extends Activity> A url(String url) {
		return Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	/** The next intent that the app started for this activity class (others started meanwhile are passed over); null if none. */
	public static Intent next(Class<? extends Activity> type, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		// Each poll waits for what remains of the deadline, at least 1 ms so that a passed
		// deadline still checks once; a null from nextStarted ends the loop, and intents with no
		// component are skipped.
		for (Intent intent; (intent = Host.nextStarted(Math.max(1, end - System.currentTimeMillis()))) != null;) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** Starts the next screen of this class that the app started, as the system would. */
	public static <A extends Activity> A to(Class<A> type) {
		Intent intent = next(type, 10000);
		if (intent == null) {
			// A missing screen fails the test here instead of returning null to the caller.
			throw new AssertionError("The app started no " + type.getSimpleName());
		}
		return Host.launch(intent);
	}

	/** The first visible view of this class on the screen, waiting for it; null if none appears. */
	public static <V extends View> V view(Activity activity, Class<V> type) {
		return view(activity.getWindow().getDecorView(), type);
	}

	/** The first visible view of this class in the view (a dialog's, a row's), waiting for it; null if none appears. */
	public static <V extends View> V view(View root, Class<V> type) {
		@SuppressWarnings("unchecked")
		V[] found = (V[]) new View[1];
		Host.waitUntil(() -> (found[0] = find(root, type)) != null, 10000);
		return found[0];
	}

	@SuppressWarnings("unchecked")
	private static <V extends View> V find(View view, Class<V> type) {
		// A view that is not visible hides its whole subtree, so the search does not descend into
		// it; the root itself is returned when it matches.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (type.isInstance(view)) {
			return (V) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				V found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

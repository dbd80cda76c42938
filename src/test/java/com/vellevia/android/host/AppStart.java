/*
 * Command-line entry that runs the app under Robolectric and prints the chain of screens it opens.
 * main stores its two arguments as system properties and runs start() through JUnit, so start()
 * runs inside an AppRunner sandbox. start() builds the first intent from the start property, then
 * launches each intent in turn, printing every screen and taking the next intent the app started.
 * It stops when no intent comes within 3 seconds, when nothing handles an intent, or after twelve
 * screens.
 */
package com.vellevia.android.host;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.vellevia.android.LandingActivity;
import com.vellevia.android.base.tools.Player;
import com.vellevia.android.development.ActListLocalPinnattas;
import com.vellevia.android.playback.PlayerSession;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README), not a test: under Robolectric, the app's host, it starts the local servers, points the
 * app at them, launches LandingActivity as the launcher does (or opens an app URL such as tt://store through
 * the system, which hands it to ActRouter), then follows each activity that the app starts and prints each
 * screen. A component name (package/class) starts that activity as {@code am start -n} does; the development list
 * starts a development run (Host.developmentRun). A tap position taps that row of the first screen's list.
 * Run: mvn -B -q test-compile exec:exec [-Dstart=tt://...|-Dstart=package/class] [-Dtap=position]
 */
@RunWith(AppRunner.class)
public class AppStart {

	/**
	 * Upper bound on launched screens, so an app that keeps starting activities still ends the
	 * run.
	 */
	private static final int MOST_SCREENS = 12;

	public static void main(String[] args) {
		// Missing arguments become empty strings, which start() reads as a launcher start with no
		// tap.
		System.setProperty("vellevia.start", args.length > 0 ? args[0] : "");
		System.setProperty("vellevia.tap", args.length > 1 ? args[1] : "");
		Result result = new JUnitCore().run(AppStart.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The app's schedulers and the servers keep threads alive.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		System.out.println("Local servers: " + Host.prepare().baseUrl());
		String url = System.getProperty("vellevia.start", "");
		String tap = System.getProperty("vellevia.tap", "");
		// Only a value without :// is tried as package/class; unflattenFromString returns null
		// when there is no slash, and such a value then falls through to the view intent.
		ComponentName component = url.contains("://") ? null : ComponentName.unflattenFromString(url);
		Intent intent = url.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), LandingActivity.class)
				: component != null ? new Intent(Intent.ACTION_MAIN).setComponent(component)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The development list needs the development setup and a signed-in developer before its
		// activity is created by the loop below.
		if (component != null && component.getClassName().equals(ActListLocalPinnattas.class.getName())) {
			Host.developmentRun();
		}
		for (int shown = 0; intent != null && shown < MOST_SCREENS; shown++) {
			Activity activity = Host.launch(intent);
			if (activity == null) {
				System.out.println("== nothing in the app handles " + intent);
				break;
			}
			if (activity instanceof ListActivity) {
				// A ListActivity may set its adapter only after loading its data; waiting up to 10
				// seconds lets the printed screen include its rows.
				Host.waitUntil(() -> ((ListActivity) activity).getListAdapter() != null, 10000);
			}
			System.out.println("== " + Host.screen(activity));
			if (activity instanceof Player) {
				System.out.println("  | page: " + PlayerSession.getCurrentIndexFile());
			}
			// The tap happens only on the first screen and after it is printed, so the screen it
			// starts is the next one followed; the position is parsed as an int and passed with no
			// row view and id 0.
			if (shown == 0 && !tap.isEmpty() && activity instanceof ListActivity) {
				System.out.println("== tap on row " + tap);
				((ListActivity) activity).getListView().performItemClick(null, Integer.parseInt(tap), 0);
			}
			// A null here ends the loop, since nothing was started within 3 seconds.
			intent = Host.nextStarted(3000);
		}
	}
}

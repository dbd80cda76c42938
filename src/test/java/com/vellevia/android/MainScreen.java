/*
 * Test helpers that start MainActivity the way the app does and then drive that one controller.
 * open goes through LandingActivity, start checks that the intent targets MainActivity before
 * building it, and route and deliver pass later intents to the same instance through newIntent.
 * tab, select, list and shows read or change its action-bar tabs and content. The short waits
 * after delivering or selecting let queued work run before a test reads the screen.
 */
package com.vellevia.android;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.vellevia.android.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/**
 * The main screen as the program reaches it for a signed-in user (the launcher, then the screen LandingActivity
 * starts), kept with its controller so that intents the app sends to the running screen (singleTop) reach it.
 */
public final class MainScreen {

	/**
	 * Only static helpers; no instances.
	 */
	private MainScreen() {
	}

	/** Starts the app from the launcher and the main screen that LandingActivity opens. */
	public static ActivityController<MainActivity> open() {
		Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LandingActivity.class));
		return start(Host.nextStarted(5000));
	}

	/** Starts the main screen with an intent that the app built. */
	public static ActivityController<MainActivity> start(Intent intent) {
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// setup takes the new activity through its start-up to a resumed, visible state.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Opens an app URL through the system (ActRouter) and hands the main-screen intent it gives to the running screen. */
	public static void route(ActivityController<MainActivity> main, String url) {
		// setPackage keeps the VIEW intent inside this app.
		Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		deliver(main, Host.nextStarted(5000));
	}

	/** Hands an intent that the app started for the main screen to the running one, as the system does for singleTop. */
	public static void deliver(ActivityController<MainActivity> main, Intent intent) {
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		main.newIntent(intent);
		// The condition is always false, so this waits the full 200 ms; the result is ignored.
		Host.waitUntil(() -> false, 200);
	}

	/** The selected tab: "home", "store" or "conversations". */
	public static String tab(MainActivity main) {
		// The tab's tag must be a String, or the cast throws.
		return (String) main.getActionBar().getSelectedTab().getTag();
	}

	/** Selects a tab as a tap on it does. */
	public static void select(MainActivity main, String tab) {
		for (int i = 0; i < main.getActionBar().getTabCount(); i++) {
			// Every tab whose tag matches is selected; a name with no match selects nothing and
			// raises no error.
			if (tab.equals(main.getActionBar().getTabAt(i).getTag())) {
				main.getActionBar().selectTab(main.getActionBar().getTabAt(i));
			}
		}
		Host.waitUntil(() -> false, 200);
	}

	/** The list of the tab shown. */
	public static ListView list(MainActivity main) {
		// The list is found by the platform's list id in the current view tree.
		return (ListView) main.findViewById(android.R.id.list);
	}

	/** Waits until the screen shows the text. */
	public static boolean shows(MainActivity main, String text) {
		// Returns false if the text has not appeared after 10 seconds.
		return Host.waitUntil(() -> Host.screen(main).contains(text), 10000);
	}
}

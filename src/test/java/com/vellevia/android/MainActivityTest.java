/*
 * Each test starts from a prepared host with a signed-up user and opens the main screen through
 * MainScreen. It then checks either the tabs, by their tags and the text they show, or the menu,
 * by the intents its items start. Routes send app URLs through the system and deliver the
 * resulting intent to the controller that is already running.
 */
package com.vellevia.android;

import android.content.Intent;
import android.view.KeyEvent;

import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Follow;
import com.vellevia.android.host.Host;
import com.vellevia.android.invite_friends.DirectInvitationsActivity;
import com.vellevia.android.my_account.MyAccountActivity;
import com.vellevia.android.select_recipients.FriendsWithSendButton;
import com.vellevia.android.settings.SettingsActivity;
import com.vellevia.android.tell_us_anything.TellUsAnythingActivity;
import com.vellevia.android.vellevia_premium.VelleviaPremiumActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen of a signed-in user: its three tabs, the routes that select them, and the menu (its search
 * field: SearchTest).
 */
@RunWith(AppRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// Signing up in setUp makes LandingActivity lead to the main screen in every test.
		Host.signUp("Alice", "main", "secret-1");
	}

	@Test
	public void theRoutesSelectTheTabsOfTheRunningScreen() {
		ActivityController<MainActivity> controller = MainScreen.open();
		MainActivity main = controller.get();
		assertEquals("home", MainScreen.tab(main));
		// shows polls the screen for up to 10 seconds rather than checking once.
		assertTrue(MainScreen.shows(main, "New vellevias"));

		// route hands the routed intent to this same controller, so the same main instance changes
		// its tab.
		MainScreen.route(controller, "tt://store");
		assertEquals("store", MainScreen.tab(main));
		assertTrue(MainScreen.shows(main, "BIRTHDAY"));

		MainScreen.route(controller, "tt://threads");
		assertEquals("conversations", MainScreen.tab(main));
		assertTrue(MainScreen.shows(main, "Create a new conversation"));

		// Back leaves the store or conversations tab for the home tab, then leaves the app.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A single back press from the conversations tab returns to the home tab.
		assertEquals("home", MainScreen.tab(main));
		assertTrue(MainScreen.shows(main, "New vellevias"));

		// tt://home starts the main screen anew, at the root of a cleared task, on the home tab.
		Follow.url("tt://home");
		// Follow.url starts the route itself; the main-screen intent it produces is taken from the
		// started activities.
		Intent home = Host.nextStarted(5000);
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// start builds a new MainActivity from that intent, apart from the running one.
		assertEquals("home", MainScreen.tab(MainScreen.start(home).get()));
	}

	@Test
	public void theMenuOpensItsScreens() {
		MainActivity main = MainScreen.open().get();
		// items and screens are paired by index, so a new menu item needs its screen at the same
		// position.
		int[] items = { R.id.action_account, R.id.action_settings, R.id.action_feedback, R.id.action_friends,
				R.id.action_invite_friends, R.id.action_vellevia_premium };
		Class<?>[] screens = { MyAccountActivity.class, SettingsActivity.class, TellUsAnythingActivity.class,
				FriendsWithSendButton.class, DirectInvitationsActivity.class, VelleviaPremiumActivity.class };
		for (int i = 0; i < items.length; i++) {
			// clickMenuItem returns true only when the menu handled the item.
			assertTrue(shadowOf(main).clickMenuItem(items[i]));
			Intent next = Host.nextStarted(5000);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
	}
}

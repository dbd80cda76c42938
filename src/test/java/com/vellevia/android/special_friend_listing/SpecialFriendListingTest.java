/*
 * Checks that the home screen's friends panel offers a "show all" entry when there are more
 * friends than it shows, and that this entry opens SpecialFriendListingActivity listing every
 * friend. Six accounts are signed up, then Zoe's; the phone book gets all six e-mails before
 * launch, so the app can match them as Vellevia friends. showAll finds the entry in the view tree,
 * and the test checks the listing's mode, its title, every name, and that a row opens something.
 */
package com.vellevia.android.special_friend_listing;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.vellevia.android.LandingActivity;
import com.vellevia.android.R;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.PhoneContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The home screen's friends panel has more friends than places: its "show all" place lists them all. */
@RunWith(AppRunner.class)
public class SpecialFriendListingTest {

	/**
	 * Depth-first search that returns the first view tagged SHOW_ALL_TAG that is actually shown,
	 * or null; isShown skips copies that are hidden or whose parents are hidden.
	 */
	private static View showAll(View view) {
		if ("SHOW_ALL_TAG".equals(view.getTag()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = showAll(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void showAllListsEveryFriend() throws Exception {
		Host.prepare();
		Application app = RuntimeEnvironment.getApplication();
		PhoneContacts phone = PhoneContacts.install();
		String[] names = { "Ana", "Ben", "Cleo", "Dan", "Eva", "Finn" };
		String[] emails = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			// Each friend's e-mail is kept for the phone book; the logins run from friend0 to
			// friend5.
			emails[i] = Host.signUp(names[i], "friend" + i, "secret1").getEmail();
		}
		Host.signUp("Zoe", "me", "secret1");
		for (int i = 0; i < names.length; i++) {
			phone.add(names[i] + " Tester", emails[i]);
		}
		Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LandingActivity.class));
		Activity main = Host.launch(Host.nextStarted(3000));
		// The wait is long (20000), because the panel appears only after the contacts are matched
		// on the server.
		assertTrue("the home screen shows the friends panel", Host.waitUntil(() -> showAll(main.getWindow().getDecorView()) != null, 20000));

		showAll(main.getWindow().getDecorView()).performClick();
		Intent listing = Host.nextStarted(3000);
		assertEquals(SpecialFriendListingActivity.class.getName(), listing.getComponent().getClassName());
		// The listing must carry mode -1; the default of 0 makes a missing extra fail the check.
		assertEquals(-1, listing.getIntExtra("mode", 0));
		SpecialFriendListingActivity screen = Host.launch(listing);
		assertEquals("Your friends on Vellevia", screen.getActionBar().getTitle().toString());
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// Waits until the list holds exactly the six names, then looks for each one's full name in
		// the list's text.
		assertTrue(Host.waitUntil(() -> list.getCount() == names.length, 5000));
		for (String name : names) {
			assertTrue(name, Host.screenText(list).contains(name + " Tester"));
		}

		list.getChildAt(0).performClick();
		// Only checks that tapping the first friend starts some activity, not which one.
		assertNotNull("a friend opens the action of the panel", Host.nextStarted(3000));
	}
}

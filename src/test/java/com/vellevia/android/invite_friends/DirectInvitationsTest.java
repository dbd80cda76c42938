/*
 * Tests the screen that invites address-book contacts, using a fake contacts provider and the
 * local server. openWithAddressBook is shared with other tests: it fills the address book, lets
 * the main screen sync it, and opens the invitation list. row finds a person's list row by text.
 * The tests select rows, tap invite or a filter, then check the server's account record, its
 * outbox, and the list.
 */
package com.vellevia.android.invite_friends;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.vellevia.android.LandingActivity;
import com.vellevia.android.R;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.PhoneContacts;
import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Inviting friends from the address book (tt://inviteFriends): choose people, send the invitations through the server. */
@RunWith(AppRunner.class)
public class DirectInvitationsTest {

	/**
	 * Signs in with an address book of two people who are not on Vellevia, and lets the main screen sync it;
	 * returns the invitations screen that tt://inviteFriends opens, once it lists them.
	 */
	public static DirectInvitationsActivity openWithAddressBook(String email) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The provider is installed before anything queries contacts; the two people are added
		// after sign-up so the launched main screen sees them as new.
		PhoneContacts phone = PhoneContacts.install();
		Host.signUp("Ivy", "invite", "secret1");
		phone.add("Dora Explorer", email);
		phone.add("Phil Collins", "+30 691 555 0101");
		Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LandingActivity.class));
		// The landing screen starts the next screen itself; launching that intent within 3 s
		// brings up the main screen that runs the sync.
		Host.launch(Host.nextStarted(3000));
		// The contact-list-changed flag is cleared once the sync is done, so the list below shows
		// the synced people.
		assertTrue(Host.waitUntil(() -> !VelleviaSharedPreferences.isContactListChanged(app), 15000));
		DirectInvitationsActivity screen = Host.open("tt://inviteFriends", 5000);
		assertNotNull(screen);
		// The rows fill in asynchronously, so the test polls for both names rather than checking
		// once.
		assertTrue(Host.waitUntil(() -> row(screen, "Dora Explorer") != null && row(screen, "Phil Collins") != null, 15000));
		return screen;
	}

	/** The list row of a person, by name. */
	public static DirectInvitationRow row(DirectInvitationsActivity screen, String name) {
		ListView list = (ListView) screen.findViewById(R.id.listView_invite_friends);
		// Only the list's current children are searched, so a person scrolled out of view or
		// filtered away gives null.
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (child instanceof DirectInvitationRow && Host.screenText(child).contains(name)) {
				return (DirectInvitationRow) child;
			}
		}
		return null;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void chosenPeopleAreInvited() throws Exception {
		LocalServer server = Host.prepare();
		// A random eight-character prefix gives each run an address unlike any other test's on the
		// shared server.
		String dora = "dora." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		DirectInvitationsActivity screen = openWithAddressBook(dora);
		UpdateProfile me = VelleviaSharedPreferences.getUserProfile(screen);

		row(screen, "Dora Explorer").findViewById(R.id.linearLayout_first_row_contact_info).performClick();
		View invite = screen.findViewById(R.id.textView_invite);
		assertEquals(View.VISIBLE, invite.getVisibility());
		// Selecting one person shows the plural string for a count of 1, formatted with 1.
		assertTrue(Host.screen(screen).contains(screen.getResources().getQuantityString(R.plurals.v2_invite_friends_selected_friends, 1, 1)));

		invite.performClick();
		// The invitation is sent asynchronously; the test waits until the account's invitations
		// list on the server is no longer empty.
		assertTrue(Host.waitUntil(() -> !((List<Object>) server.account(me.getEmail()).get("invitations")).isEmpty(), 10000));
		List<Map<String, Object>> sent = (List<Map<String, Object>>) server.account(me.getEmail()).get("invitations");
		assertEquals(1, sent.size());
		assertEquals("email", sent.get(0).get("network"));
		assertEquals(dora, sent.get(0).get("id"));
		// The server records its outgoing mail as text lines, and the invitation names the sender
		// as "Ivy Tester".
		assertTrue(server.outbox().stream().anyMatch(m -> m.startsWith("E-mail to " + dora + ": Ivy Tester invites you")));
		String done = screen.getResources().getQuantityString(R.plurals.v2_invite_friends_invitation_sent, 1);
		assertTrue(Host.waitUntil(() -> Host.screen(screen).contains(done), 10000));
	}

	@Test
	public void filterTabsNarrowTheList() throws Exception {
		Host.prepare();
		DirectInvitationsActivity screen = openWithAddressBook("dora." + UUID.randomUUID().toString().substring(0, 8) + "@example.com");

		screen.findViewById(R.id.textView_filter_email).performClick();
		// The e-mail filter leaves only Dora, who has just an address; the phone filter then
		// leaves only Phil.
		assertTrue(Host.waitUntil(() -> row(screen, "Phil Collins") == null && row(screen, "Dora Explorer") != null, 10000));
		screen.findViewById(R.id.textView_filter_phone).performClick();
		assertTrue(Host.waitUntil(() -> row(screen, "Dora Explorer") == null && row(screen, "Phil Collins") != null, 10000));
	}
}

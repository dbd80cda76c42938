/*
 * Installs fake phone contacts, signs users up and opens signed-in screens, then checks three
 * results. These are the names uploaded to the server's account, the friends the server matched
 * (read through Providers.URI_VELLEVIA_FRIENDS), and the rows ContactServices.queryDatabase
 * returns for a keyword in recipient mode. The tests wait on
 * VelleviaSharedPreferences.isContactListChanged, which is true after a change on the phone and
 * false once the upload is done. Both row helpers format each row as "First Last (id)".
 */
package com.vellevia.android.base.tools;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.vellevia.android.LandingActivity;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.PhoneContacts;
import com.vellevia.android.sqlite.Providers;
import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The address book: read from the phone's contacts, uploaded (SendContactListTask, User.contactList) when a signed-in screen
 * resumes after a change, matched by the server into the friends table, and kept in local_contact for the recipient lists.
 */
@RunWith(AppRunner.class)
public class ContactServicesTest {

	private LocalServer server;
	private Application app;
	private PhoneContacts phone;

	@Before
	public void start() {
		server = Host.prepare();
		app = RuntimeEnvironment.getApplication();
		// Installed before any sign-up or launch, so the app reads these fake contacts from the
		// start.
		phone = PhoneContacts.install();
	}

	/** The names in the address book that the server holds for the user. */
	@SuppressWarnings("unchecked")
	private List<Object> uploaded(UpdateProfile user) {
		List<Object> names = new ArrayList<Object>();
		// Expects the account's "contacts" to be a list of maps with a "name"; the casts fail on
		// any other shape.
		for (Object contact : (List<Object>) server.account(user.getEmail()).get("contacts")) {
			names.add(((Map<String, Object>) contact).get("name"));
		}
		return names;
	}

	/** "First Last (vellevia id)" of each row. */
	private static List<String> names(Cursor cursor) {
		List<String> names = new ArrayList<String>();
		// finally closes the cursor even when a column lookup throws.
		try {
			while (cursor.moveToNext()) {
				// A contact without an account shows empty parentheses, as "Dora Explorer ()"
				// below does.
				names.add(cursor.getString(cursor.getColumnIndex("user_firstname")) + " " + cursor.getString(cursor.getColumnIndex("user_lastname"))
						+ " (" + cursor.getString(cursor.getColumnIndex("vellevia_id")) + ")");
			}
		} finally {
			cursor.close();
		}
		return names;
	}

	private List<String> friends() {
		return names(app.getContentResolver().query(Providers.URI_VELLEVIA_FRIENDS, null, null, null, null));
	}

	private static List<String> recipients(String keyword) {
		// Recipient mode filtered by the keyword, drawing on the local contacts and the matched
		// friends.
		return names(ContactServices.queryDatabase(ContactServices.USER_ENUM_MODE.SELECT_RECIPIENTS, keyword));
	}

	@Test
	public void addressBookIsUploadedMatchedAndKeptForTheRecipientLists() throws Exception {
		UpdateProfile bob = Host.signUp("Bob", "bob", "pw1234");
		UpdateProfile ann = Host.signUp("Ann", "ann", "secret1");
		// This contact holds Bob's account e-mail, so the server can match it to his account.
		phone.add("Bob Builder", bob.getEmail(), "+1 555 123 4567");
		phone.add("Dora Explorer", "dora@example.com");
		// the user's own card and automated senders stay on the phone
		phone.add("Ann at work", ann.getEmail());
		phone.add("Shop Support", "support@shop.example");

		Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LandingActivity.class));
		Host.launch(Host.nextStarted(3000));
		// The flag falls back to false once the upload is done, up to 15 s after the main screen
		// opens.
		assertTrue(Host.waitUntil(() -> !VelleviaSharedPreferences.isContactListChanged(app), 15000));

		// Four phone contacts but two uploaded: the user's own card and the automated sender are
		// left out.
		assertEquals(2, uploaded(ann).size());
		assertTrue(uploaded(ann).containsAll(Arrays.asList("Bob Builder", "Dora Explorer")));
		// The friend carries Bob's account name "Bob Tester", not the phone's "Bob Builder".
		assertEquals(Arrays.asList("Bob Tester (" + bob.getVelleviaId() + ")"), friends());
		assertEquals(Arrays.asList("Dora Explorer ()"), recipients("Dora"));
		assertEquals(Arrays.asList("Bob Tester (" + bob.getVelleviaId() + ")"), recipients("Bob"));
		// a typed automated-sender address can still be picked as a recipient
		assertEquals(Arrays.asList("support@shop.com  ()"), recipients("support@shop.com"));
	}

	@Test
	public void contactAddedLaterIsUploadedWhenTheNextScreenOpens() throws Exception {
		UpdateProfile carl = Host.signUp("Carl", "carl", "pw1234");
		UpdateProfile ann = Host.signUp("Ann", "ann", "secret1");
		phone.add("Dora Explorer", "dora@example.com");
		Host.open("tt://home", 5000);
		// Baseline: Dora uploaded and the flag cleared before Carl is added.
		assertTrue(Host.waitUntil(() -> uploaded(ann).size() == 1 && !VelleviaSharedPreferences.isContactListChanged(app), 15000));

		// Ann meets Carl and saves his card
		phone.add("Carl from the gym", carl.getEmail());
		// Adding a contact raises the flag on its own, with no screen opened.
		assertTrue(Host.waitUntil(() -> VelleviaSharedPreferences.isContactListChanged(app), 5000));
		// The next signed-in screen to resume uploads the changed list.
		Host.open("tt://giphts", 5000);
		assertTrue(Host.waitUntil(() -> uploaded(ann).size() == 2, 15000));
		assertTrue(Host.waitUntil(() -> friends().size() == 1, 5000));
		// The new friend is found as a recipient by his account name.
		assertEquals(Arrays.asList("Carl Tester (" + carl.getVelleviaId() + ")"), recipients("Carl"));
	}
}

/*
 * Tests the recipient picker, FriendsWithSendButton, against the local server and a fake address
 * book. signIn registers Bob and then Ann, so Bob is a Vellevia user whose e-mail the address book
 * can hold. start launches the app and waits until Bob appears in the local contacts database.
 * Tests add phone entries before they call start, because the address book is copied on launch.
 * The main test chooses Bob and a person who has only an e-mail, using the filter, sends a
 * vellevia and checks that both receive it. The other tests cover a filtered route, the
 * phone-registered broadcast and the limit of ten recipients.
 */
package com.vellevia.android.select_recipients;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.LandingActivity;
import com.vellevia.android.MainActivity;
import com.vellevia.android.R;
import com.vellevia.android.base.tools.ContactServices;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.PhoneContacts;
import com.vellevia.android.vellevia_overview.ActSendVellevia46;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowText;
import com.vellevia.models.LightContact;
import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static com.vellevia.android.vellevia_overview.SendFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing the recipients on the friends screen (FriendsWithSendButton): the address book's people,
 * Vellevia users among them, the filters, taps on the rows, the limit, and a send to the chosen.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class RecipientsTest {

	/**
	 * The server is read at the end for the e-mails it sent. Bob's profile supplies the address
	 * put in the phone book and the id looked up once the contacts are copied.
	 */
	private LocalServer server;
	private PhoneContacts phone;
	private UpdateProfile bob;

	@Before
	public void signIn() throws Exception {
		server = Host.prepare();
		phone = PhoneContacts.install();
		bob = Host.signUp("Bob", "bob", "secret12");
		Host.signUp("Ann", "ann", "secret12");
	}

	/** The app starts and copies the address book: the server finds who of it uses Vellevia. */
	private void start() {
		Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), LandingActivity.class));
		Host.launch(Host.nextStarted(5000));
		// A non-null contact under "vellevia" with Bob's id means the server has matched his
		// e-mail and the match was stored. This arrives after launch, so the test waits, for up to
		// 15000.
		assertTrue(Host.waitUntil(() -> ContactServices.loadLightContactFromDB("vellevia", bob.getVelleviaId(), -1) != null, 15000));
	}

	@Test
	public void friendAndAddressBookPersonChosenWithTheFiltersGetTheVellevia() throws Exception {
		// nanoTime makes Carol's address unique, so the outbox check cannot match mail meant for
		// anyone else.
		String carol = "carol." + System.nanoTime() + "@example.com";
		phone.add("Bob Tester", bob.getEmail());
		phone.add("Carol Singer", carol);
		start();

		final ActSendVellevia46 screen = pick(21, "A heart drawn on the beach at sunset.");
		// Types "C + B" into the first text customization row. Bob's received customData later
		// returns it as name1.
		views(page(screen), VelleviaOverviewCustomizationRowText.class).get(0).getTextView().setText("C + B");
		View send = page(screen).findViewById(R.id.vellevia_send);
		send.performClick();
		final FriendsWithSendButton friends = Host.launch(Host.nextStarted(5000));
		assertTrue(Host.waitUntil(() -> row(friends, "Bob") != null && row(friends, "Carol") != null, 10000));
		View done = friends.findViewById(R.id.button_act_friends);
		// While nobody is chosen, the done button stays hidden.
		assertEquals(View.GONE, done.getVisibility());

		// only Vellevia users
		((Spinner) friends.findViewById(R.id.friends_filter)).setSelection(1);
		// Index 1 of the spinner narrows the list to Vellevia users. Waiting for Carol's row to
		// disappear confirms the list was rebuilt before Bob's row is tapped.
		assertTrue(Host.waitUntil(() -> row(friends, "Carol") == null, 10000));
		tap(row(friends, "Bob"));
		assertEquals(View.VISIBLE, row(friends, "Bob").findViewById(R.id.tic).getVisibility());
		assertEquals(View.VISIBLE, done.getVisibility());
		// a second tap takes him off, a third puts him back
		tap(row(friends, "Bob"));
		// The chosen set is kept in VelleviaSharedPreferences. Deselecting the only choice empties
		// it and hides the done button again.
		assertTrue(VelleviaSharedPreferences.getRecipients().isEmpty());
		assertEquals(View.GONE, done.getVisibility());
		tap(row(friends, "Bob"));

		// everybody again
		((Spinner) friends.findViewById(R.id.friends_filter)).setSelection(0);
		assertTrue(Host.waitUntil(() -> row(friends, "Carol") != null, 10000));
		tap(row(friends, "Carol"));
		// Bob is counted under "vellevia" and Carol, who has only an e-mail, under "email"; the
		// set of both networks shows that both are chosen.
		assertEquals(new HashSet<String>(Arrays.asList("vellevia", "email")), networks(VelleviaSharedPreferences.getRecipients()));
		done.performClick();
		assertTrue(friends.isFinishing());

		// Back on the send screen, the same button now sends to the chosen people instead of
		// opening the picker.
		send.performClick();
		assertTrue(Host.waitUntil(() -> text(send, "Sent!") != null, 10000));
		assertEquals("C + B", new JSONObject(received(bob).get(0).getString("customData")).getString("name1"));
		// Carol is not a user, so she is reached by an e-mail, which the outbox shows with her
		// address and the vellevia's title.
		assertTrue(server.outbox().stream().anyMatch(mail -> mail.contains(carol) && mail.contains("Heart in the Sand")));
	}

	@Test
	public void routeWithAFilterListsOnlyTheMatchingFriends() {
		phone.add("Bob Tester", bob.getEmail());
		phone.add("Carol Singer", "carol." + System.nanoTime() + "@example.com");
		start();

		final FriendsWithSendButton friends = Host.open("tt://viewFriends/vellevia", 5000);
		assertTrue(Host.waitUntil(() -> row(friends, "Bob") != null, 10000));
		assertEquals("vellevia", friends.getFilter().getSelectedFilter().getCode());
		// assertFalse on a 2000 wait requires Carol to stay absent for the whole period, not just
		// at one moment.
		assertFalse(Host.waitUntil(() -> row(friends, "Carol") != null, 2000));
	}

	@Test
	public void listStaysShownAfterThePhoneIsRegistered() {
		phone.add("Bob Tester", bob.getEmail());
		start();

		final FriendsWithSendButton friends = Host.open("tt://viewFriends", 5000);
		assertTrue(Host.waitUntil(() -> row(friends, "Bob") != null, 10000));
		BroadcastMessageHelper.sendBroadcaseMessagePhoneRegistered();
		// Idles the main looper so that receivers of the broadcast run before the row is checked
		// again.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(row(friends, "Bob"));
	}

	@Test
	public void eleventhRecipientIsRefusedAndContinueOpensTheStore() throws Exception {
		for (int i = 1; i <= 11; i++) {
			// The letters start at 'A' + 1, so the names run from PersonB to PersonL; i = 11 gives
			// PersonL, the eleventh, which must be refused.
			phone.add("Person" + (char) ('A' + i) + " Number" + i, "person" + i + "." + System.nanoTime() + "@example.com");
		}
		phone.add("Bob Tester", bob.getEmail());
		start();

		final FriendsWithSendButton friends = Host.open("tt://viewFriends", 5000);
		// Waits for PersonL, the last person added, as the sign that the whole list is shown.
		assertTrue(Host.waitUntil(() -> row(friends, "PersonL") != null, 10000));
		for (int i = 1; i <= 11; i++) {
			tap(row(friends, "Person" + (char) ('A' + i)));
		}
		assertEquals(10, VelleviaSharedPreferences.getRecipients().size());
		// The eleventh tap leaves PersonL unticked (INVISIBLE), and the toast names the limit,
		// formatted with 10.
		assertEquals(View.INVISIBLE, row(friends, "PersonL").findViewById(R.id.tic).getVisibility());
		assertEquals(friends.getString(R.string.v2_recipients_limited, 10), ShadowToast.getTextOfLatestToast());

		// opened from a link, the button goes on to the store
		friends.findViewById(R.id.button_act_friends).performClick();
		// The screen was opened from a link, so continuing starts MainActivity on its store tab
		// and finishes the picker.
		Intent store = Host.nextStarted(5000);
		assertEquals(MainActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(MainActivity.TAB_STORE, store.getStringExtra(MainActivity.EXTRA_TAB));
		assertTrue(friends.isFinishing());
	}

	/**
	 * Collects each recipient's default network. Duplicates collapse, so two e-mail recipients
	 * would count once.
	 */
	private static Set<String> networks(Set<LightContact> recipients) {
		Set<String> networks = new HashSet<String>();
		for (LightContact recipient : recipients) {
			networks.add(recipient.getDefaultNetwork());
		}
		return networks;
	}
}

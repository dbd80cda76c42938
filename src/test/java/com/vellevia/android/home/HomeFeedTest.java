/*
 * Tests of the home tab that drive MainActivity through the MainScreen helpers. Each test first
 * signs up accounts on the run-wide local server and has the other accounts send through
 * OtherDevice, all before the screen opens, so the first feed already reflects them. Each test
 * then finds a row by its class in the home list with row(), taps a part of it, and checks the
 * intent the app started. Host.nextStarted consumes each started intent as it returns it, so every
 * check sees only what the latest tap started. Where a tap switches MainActivity to another tab,
 * the intent is delivered back to the same controller and the tab is read instead.
 */
package com.vellevia.android.home;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vellevia.android.MainActivity;
import com.vellevia.android.MainScreen;
import com.vellevia.android.R;
import com.vellevia.android.base.ActRegisterPhoneDefinition;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.conversation_single.SingleConversationActivityCursor;
import com.vellevia.android.home.rows.HomeTemplate35Friends2Slots;
import com.vellevia.android.home.rows.HomeTemplate35General;
import com.vellevia.android.home.rows.HomeTemplate35Pinnattas2Slots;
import com.vellevia.android.home.rows.HomeTemplate35Pinnattas4Slots;
import com.vellevia.android.home.rows.HomeTemplate35RecentConversationsHorizontalScroll;
import com.vellevia.android.home.rows.HomeTemplate35SingleFriendWithOverlay;
import com.vellevia.android.home.rows.HomeTemplate35SpecificVelleviaToSpecificFriend;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.OtherDevice;
import com.vellevia.android.select_recipients.FriendsWithSendButton;
import com.vellevia.android.store.CategoryActivity;
import com.vellevia.android.vellevia_overview.ActSendVellevia;
import com.vellevia.android.vellevia_overview.ActSendVellevia46;
import com.vellevia.models.LightContact;
import com.vellevia.models.LightVellevia;
import com.vellevia.models.UpdateProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home tab: the notice of User.homeIncoming and the rows of User.suggestions, and where a tap on each
 * leads.
 */
@RunWith(AppRunner.class)
public class HomeFeedTest {

	@Before
	public void setUp() {
		// Each test runs in a fresh sandbox (AppRunner), so the app's statics that point at the
		// local server start unset and must be set again before any sign-up or screen.
		Host.prepare();
	}

	@Test
	public void aNewUsersFeedLeadsToThePhoneRegistrationAndTheStore() throws Exception {
		// signUp also signs the account in on this device, so this is the account whose feed the
		// home tab shows.
		Host.signUp("Alice", "home", "secret-1");
		ActivityController<MainActivity> controller = MainScreen.open();
		MainActivity main = controller.get();

		assertTrue(MainScreen.shows(main, "Register your phone so that your friends can find you"));
		// The notice's tap starts the phone registration; nextStarted takes that intent off the
		// queue of started activities, so later waits see only later starts.
		main.findViewById(R.id.text_home).performClick();
		assertEquals(ActRegisterPhoneDefinition.class.getName(), Host.nextStarted(5000).getComponent().getClassName());

		HomeTemplate35Pinnattas4Slots newOnes = row(main, HomeTemplate35Pinnattas4Slots.class);
		assertEquals("New vellevias", text(newOnes, R.id.header_title));
		View first = newOnes.findViewById(R.id.slot_1);
		first.performClick();
		Intent send = Host.nextStarted(5000);
		assertEquals(ActSendVellevia46.class.getName(), send.getComponent().getClassName());
		// Each slot carries its LightVellevia as the view tag, and the send screen must receive
		// that same id as its giphtId extra.
		assertEquals(((LightVellevia) first.getTag()).getId(), send.getIntExtra("giphtId", 0));
		// the last slot counts the vellevias that do not fit: it opens the store
		newOnes.findViewById(R.id.slot_4).performClick();
		// The started intent is handed back to the same controller instead of being launched as a
		// new screen, and MainActivity's current tab is checked afterwards.
		MainScreen.deliver(controller, Host.nextStarted(5000));
		assertEquals("store", MainScreen.tab(main));

		// The store tab is showing now, and row() searches the home list, so the home tab is
		// selected again first.
		MainScreen.select(main, "home");
		HomeTemplate35Pinnattas2Slots fun = row(main, HomeTemplate35Pinnattas2Slots.class);
		assertEquals("Just for fun", text(fun, R.id.header_title));
		// The second slot of this row opens a category listing, with the category carried as an
		// int extra.
		fun.findViewById(R.id.slot_2).performClick();
		Intent category = Host.nextStarted(5000);
		assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
		assertEquals(24, category.getIntExtra("category", 0));

		HomeTemplate35General welcome = row(main, HomeTemplate35General.class);
		assertEquals("Welcome to Vellevia", text(welcome, R.id.header_title));
		welcome.performClick();
		MainScreen.deliver(controller, Host.nextStarted(5000));
		assertEquals("store", MainScreen.tab(main));
	}

	@Test
	public void friendsWhoSentVelleviasFillTheFeed() throws Exception {
		UpdateProfile bob = Host.signUp("Bob", "bob", "secret-1");
		UpdateProfile carl = Host.signUp("Carl", "carl", "secret-1");
		// The receiving account signs up last, so it is the one signed in; both sends reach it
		// before MainScreen.open, so the notice counts two.
		UpdateProfile alice = Host.signUp("Alice", "home", "secret-1");
		// The send's JSON reply gives the thread id that the matching recent-conversation tile
		// must later open.
		String bobsThread = OtherDevice.send(bob, 101, "vellevia", alice.getVelleviaId(), "{}").getString("threadId");
		OtherDevice.send(carl, 111, "vellevia", alice.getVelleviaId(), "{}");
		ActivityController<MainActivity> controller = MainScreen.open();
		MainActivity main = controller.get();

		// the notice opens the conversations, which stores the threads; back home they are the recent ones
		assertTrue(MainScreen.shows(main, "You have 2 new vellevias"));
		main.findViewById(R.id.text_home).performClick();
		MainScreen.deliver(controller, Host.nextStarted(5000));
		assertEquals("conversations", MainScreen.tab(main));
		assertTrue(MainScreen.shows(main, "Carl Tester"));
		// The back key returns from the conversations tab to home, where the threads stored by the
		// conversations screen now fill the recent row.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		HomeTemplate35RecentConversationsHorizontalScroll recent = row(main, HomeTemplate35RecentConversationsHorizontalScroll.class);
		ViewGroup tiles = (ViewGroup) recent.findViewById(R.id.friends_container);
		// Two thread tiles plus a trailing tile that starts a new send; the later sender comes
		// first.
		assertEquals(3, tiles.getChildCount());
		assertEquals("Carl", text(tiles.getChildAt(0)));
		assertEquals("Bob", text(tiles.getChildAt(1)));
		assertEquals("New", text(tiles.getChildAt(2)));
		tiles.getChildAt(1).performClick();
		Intent thread = Host.nextStarted(5000);
		assertEquals(SingleConversationActivityCursor.class.getName(), thread.getComponent().getClassName());
		assertEquals(bobsThread, thread.getStringExtra("threadId"));
		tiles.getChildAt(2).performClick();
		assertEquals(FriendsWithSendButton.class.getName(), Host.nextStarted(5000).getComponent().getClassName());

		HomeTemplate35Friends2Slots friends = row(main, HomeTemplate35Friends2Slots.class);
		assertEquals("Your friends on Vellevia", text(friends, R.id.header_title));
		View slot = friends.findViewById(R.id.slot_1);
		// A friend slot opens the store with that friend as the only stored recipient, checked
		// against the first name of the slot's LightContact tag.
		slot.performClick();
		MainScreen.deliver(controller, Host.nextStarted(5000));
		assertEquals("store", MainScreen.tab(main));
		assertEquals(names(((LightContact) slot.getTag()).getFirstName()), recipients());

		MainScreen.select(main, "home");
		HomeTemplate35SpecificVelleviaToSpecificFriend thanks = row(main, HomeTemplate35SpecificVelleviaToSpecificFriend.class);
		assertEquals("Send Carl a Thank You Bouquet", text(thanks, R.id.footer_text));
		// The suggestion names one vellevia and one friend: its tap opens ActSendVellevia with
		// that vellevia's id and replaces the recipients with that friend alone.
		thanks.performClick();
		Intent overview = Host.nextStarted(5000);
		assertEquals(ActSendVellevia.class.getName(), overview.getComponent().getClassName());
		assertEquals(121, overview.getIntExtra("giphtId", 0));
		assertEquals(names("Carl"), recipients());
	}

	@Test
	public void aSingleFriendHasTheLargeRow() throws Exception {
		UpdateProfile bob = Host.signUp("Bob", "bob", "secret-1");
		UpdateProfile alice = Host.signUp("Alice", "home", "secret-1");
		// With a single friend the feed shows the single-friend row with an overlay instead of the
		// two-slot friends row.
		OtherDevice.send(bob, 101, "vellevia", alice.getVelleviaId(), "{}");
		MainActivity main = MainScreen.open().get();

		HomeTemplate35SingleFriendWithOverlay friend = row(main, HomeTemplate35SingleFriendWithOverlay.class);
		assertEquals("Your friends on Vellevia", text(friend, R.id.header_title));
		assertEquals("Bob", text(friend, R.id.textView_name));
		friend.performClick();
		assertEquals(FriendsWithSendButton.class.getName(), Host.nextStarted(5000).getComponent().getClassName());
		assertEquals(names("Bob"), recipients());
	}

	/** The first row of this class in the home list, scrolling down to it. */
	private static <T extends View> T row(MainActivity main, Class<T> type) {
		// A list serves as a holder because the lambda must store its match, and a local it
		// assigns would have to be effectively final.
		List<T> found = new ArrayList<T>();
		assertTrue(type.getSimpleName(), Host.waitUntil(() -> {
			ListView list = MainScreen.list(main);
			// A ListView has child views only for the positions on screen, so each attempt steps
			// the selection through every position and checks the children laid out around it; the
			// loop condition stops at the first match.
			for (int position = 0; position < list.getCount() && found.isEmpty(); position++) {
				list.setSelection(position);
				// Idling the main looper lets the list lay out its rows for the new selection
				// before its children are read.
				shadowOf(Looper.getMainLooper()).idle();
				for (int i = 0; i < list.getChildCount(); i++) {
					// Only a visible row counts, so a hidden row of the wanted class is passed
					// over.
					if (type.isInstance(list.getChildAt(i)) && list.getChildAt(i).getVisibility() == View.VISIBLE) {
						found.add(type.cast(list.getChildAt(i)));
						break;
					}
				}
			}
			return !found.isEmpty();
		}, 10000));
		return found.get(0);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The name under a tile of the recent conversations. */
	private static String text(View tile) {
		// Child 1 of a tile is its name text; the casts fail if the tile's layout is different.
		return ((TextView) ((ViewGroup) tile).getChildAt(1)).getText().toString();
	}

	private static List<String> recipients() {
		List<String> names = new ArrayList<String>();
		// First names in stored order, compared with names() through List.equals, which checks
		// elements and order but not the list class.
		for (LightContact contact : VelleviaSharedPreferences.getRecipients()) {
			names.add(contact.getFirstName());
		}
		return names;
	}

	private static List<String> names(String... names) {
		List<String> list = new ArrayList<String>();
		for (String name : names) {
			list.add(name);
		}
		return list;
	}
}

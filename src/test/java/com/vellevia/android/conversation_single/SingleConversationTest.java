/*
 * Runs Alice's side of one thread on the device while Bob acts through OtherDevice calls to the
 * same server. setUp has Bob send vellevia 101 and a text, keeps the thread and transaction ids,
 * and opens the main screen. Each test then goes through openThread and acts on the thread screen.
 * It checks the result on screen and in what the server returns to either user, read through rows.
 */
package com.vellevia.android.conversation_single;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.vellevia.android.MainActivity;
import com.vellevia.android.MainScreen;
import com.vellevia.android.R;
import com.vellevia.android.base.ActLoadingPlayer;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.friend_profile.FriendProfileActivity;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Follow;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.OtherDevice;
import com.vellevia.models.LightContact;
import com.vellevia.models.UpdateProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One thread, opened from the conversations tab: replies with text and emoticons (Conversation.addMessage),
 * deleting a message (Message.delete), opening the received vellevia (Transaction.setRead, the loading screen)
 * and the feedback row it brings. Bob's side is his own phone (OtherDevice).
 */
@RunWith(AppRunner.class)
public class SingleConversationTest {

	private UpdateProfile bob;
	private UpdateProfile alice;
	/**
	 * threadId and transactionId come from Bob's first send and are the keys that rows and the
	 * loading-screen extras are checked against.
	 */
	private String threadId;
	private String transactionId;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		bob = Host.signUp("Bob", "bob", "secret-1");
		alice = Host.signUp("Alice", "alice", "secret-1");
		// Alice, signed up last, is the device's user; Bob's vellevia 101 to her opens the thread,
		// and the reply gives its id and the transaction id.
		JSONObject sent = OtherDevice.send(bob, 101, "vellevia", alice.getVelleviaId(), "{\"name1\":\"Alice\"}");
		threadId = sent.getString("threadId");
		transactionId = sent.getString("trId");
		OtherDevice.call("Conversation.addMessage", "uId", bob.getVelleviaId(), "accessToken", bob.getAccessToken(), "tId", threadId,
				"comment", "{\"txt\":\"Hi Alice\"}");
		// Opened after Bob's text, so the thread already holds two rows, the vellevia and Hi
		// Alice.
		main = MainScreen.open().get();
	}

	@Test
	public void repliesWithTextAndEmoticonsReachTheFriend() throws Exception {
		SingleConversationActivityCursor thread = openThread();
		assertEquals("Bob Tester", thread.getActionBar().getTitle());

		thread.findViewById(R.id.text_btn).performClick();
		thread.findViewById(R.id.textfield_submit).performClick();
		assertEquals("Enter at least one character!", ShadowToast.getTextOfLatestToast());
		((EditText) thread.findViewById(R.id.textfield)).setText("Hello Bob");
		thread.findViewById(R.id.textfield_submit).performClick();
		// Both waits are needed: the server list and the thread screen update separately and a
		// little later.
		assertTrue(Host.waitUntil(() -> bobsRows().contains("txt:Hello Bob"), 10000));
		assertTrue(Host.waitUntil(() -> Host.screen(thread).contains("Hello Bob"), 10000));

		thread.findViewById(R.id.show_hide_emoticons_btn).performClick();
		GridView emoticons = (GridView) thread.findViewById(R.id.emoticons);
		// The emoticon grid fills its adapter after being shown, so the first item is tapped only
		// once it exists; item 0 arrives at Bob as em:Cool.
		assertTrue(Host.waitUntil(() -> emoticons.getAdapter() != null && emoticons.getAdapter().getCount() > 0, 10000));
		emoticons.performItemClick(null, 0, 0);
		assertTrue(Host.waitUntil(() -> bobsRows().contains("em:Cool"), 10000));
		// the empty text sent nothing
		assertEquals("[vellevia:101, txt:Hi Alice, txt:Hello Bob, em:Cool]", bobsRows().toString());

		// the friend's profile, and a vellevia for him from the store
		shadowOf(thread).clickMenuItem(R.id.action_single_converstion);
		// The menu item starts FriendProfileActivity for Bob, named by his Vellevia id in the
		// actionId extra.
		Intent profile = Host.nextStarted(5000);
		assertEquals(FriendProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(bob.getVelleviaId(), profile.getStringExtra("actionId"));
		thread.findViewById(R.id.send_vellevia_btn).performClick();
		// Sending from the thread opens the main screen on its store tab with Bob already stored
		// as the only recipient.
		assertEquals("store", MainScreen.tab(MainScreen.start(Host.nextStarted(5000)).get()));
		List<String> recipients = new ArrayList<String>();
		for (LightContact recipient : VelleviaSharedPreferences.getRecipients()) {
			recipients.add(recipient.getFirstName());
		}
		assertEquals("[Bob]", recipients.toString());
	}

	@Test
	public void aDeletedMessageLeavesOnlyTheUsersThread() throws Exception {
		SingleConversationActivityCursor thread = openThread();
		View hi = row(thread, SingleConversationTextRow.class);
		// A long press on Bob's text row asks before deleting; the positive button confirms.
		hi.performLongClick();
		assertTrue(Host.dialog().contains("Do you want to delete this message?"));
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);

		assertTrue(Host.waitUntil(() -> !Host.screen(thread).contains("Hi Alice"), 10000));
		// The deletion is per user: the server drops the message from Alice's copy of the thread
		// and keeps it in Bob's.
		assertFalse(rows(alice).contains("txt:Hi Alice"));
		assertTrue(bobsRows().contains("txt:Hi Alice"));
	}

	@Test
	public void theReceivedVelleviaOpensReadAndBringsAThankYou() throws Exception {
		SingleConversationActivityCursor thread = openThread();
		row(thread, SingleConversationVelleviaRow.class).performClick();
		// The loading screen gets the transaction id and the vellevia id 101, the same ones Bob's
		// send returned in setUp.
		Intent loading = Follow.next(ActLoadingPlayer.class, 5000);
		assertEquals(transactionId, loading.getStringExtra("transaction"));
		assertEquals(101, loading.getIntExtra("giphtId", 0));
		// marked read on the server a moment later
		assertTrue(Host.waitUntil(() -> rows(alice).contains("read:" + transactionId), 10000));

		// opened again, the thread holds the feedback row, whose tap thanks Bob with one tap
		thread.finish();
		SingleConversationActivityCursor again = openThread();
		assertTrue(Host.waitUntil(() -> Host.screen(again).contains("Say thank you to Bob with one tap: Thank You Bouquet"), 10000));
		View feedback = row(again, SingleConversationFeedbackRow.class);
		// Tapping the feedback's containers sends vellevia 121 to Bob, after which the chat
		// fragment's list is shown again.
		feedback.findViewById(R.id.containers).performClick();
		assertTrue(Host.waitUntil(() -> bobsRows().contains("vellevia:121"), 10000));
		assertTrue(Host.waitUntil(() -> again.getFragmentManager().findFragmentById(R.id.chat).getView()
				.findViewById(android.R.id.list).getVisibility() == View.VISIBLE, 10000));
	}

	@Test
	public void offlineAReplyWaitsForTheConnection() throws Exception {
		SingleConversationActivityCursor thread = openThread();
		// Going offline after the thread has loaded keeps Hi Alice on screen while the reply
		// fails.
		Host.goOffline();
		thread.findViewById(R.id.text_btn).performClick();
		EditText field = (EditText) thread.findViewById(R.id.textfield);
		field.setText("Hello Bob");
		thread.findViewById(R.id.textfield_submit).performClick();
		// The failure shows the no-connection text, and the server still holds only Bob's two
		// rows.
		assertTrue(Host.screen(thread).contains("No internet connection"));
		assertTrue(Host.screen(thread).contains("Hi Alice"));
		assertEquals("[vellevia:101, txt:Hi Alice]", bobsRows().toString());

		// back online, the same reply can be sent
		Host.goOnline();
		// Back online the field takes input again and still holds Hello Bob, so one more submit
		// sends it.
		assertTrue(field.getInputType() != InputType.TYPE_NULL);
		thread.findViewById(R.id.textfield_submit).performClick();
		assertTrue(Host.waitUntil(() -> bobsRows().contains("txt:Hello Bob"), 10000));
	}

	/** Taps the thread in the conversations tab and shows the screen it opens. */
	private SingleConversationActivityCursor openThread() {
		MainScreen.select(main, "conversations");
		assertTrue(MainScreen.shows(main, "Bob Tester"));
		// The thread row is the list's child at index 1, the index ConversationsTest uses too; its
		// tap starts the thread screen, which Host.launch then brings up.
		MainScreen.list(main).getChildAt(1).performClick();
		SingleConversationActivityCursor thread = Host.launch(Host.nextStarted(5000));
		// Waiting for Hi Alice means the thread's messages have loaded before any test acts on the
		// screen.
		assertTrue(Host.waitUntil(() -> Host.screen(thread).contains("Hi Alice"), 10000));
		return thread;
	}

	private static <T extends View> T row(SingleConversationActivityCursor thread, Class<T> type) {
		ListView list = (ListView) thread.findViewById(android.R.id.list);
		// Only attached children are searched, so the first row of the class that is on screen is
		// returned.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (type.isInstance(list.getChildAt(i))) {
				return type.cast(list.getChildAt(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private List<String> bobsRows() {
		return rows(bob);
	}

	/** The thread's rows as this user's phone gets them: "txt:..", "em:..", "vellevia:<id>", and "read:<trId>" once a received one is read. */
	private List<String> rows(UpdateProfile user) {
		List<String> rows = new ArrayList<String>();
		// Any failure, from the call or a missing key, becomes an AssertionError, so rows declares
		// no checked exception and can be called inside the lambdas given to waitUntil.
		try {
			JSONArray list = OtherDevice.call("Thread.conversation", "uId", user.getVelleviaId(), "accessToken", user.getAccessToken(),
					"tId", threadId).getJSONObject("data").getJSONArray("conversation");
			for (int i = 0; i < list.length(); i++) {
				JSONObject row = list.getJSONObject(i);
				// A vellevia row comes first; for one Alice received and has read, read:<trId>
				// follows it, so after the read Alice's list is [vellevia:101, read:<trId>, txt:Hi
				// Alice].
				if (row.has("vellevia")) {
					rows.add("vellevia:" + row.getJSONObject("vellevia").getInt("id"));
					if (row.getBoolean("isIncoming") && row.getBoolean("read")) {
						rows.add("read:" + row.getString("trId"));
					}
				} else if (row.optString("em").length() > 0) {
					rows.add("em:" + row.getString("em"));
				} else {
					rows.add("txt:" + row.getString("text"));
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return rows;
	}
}

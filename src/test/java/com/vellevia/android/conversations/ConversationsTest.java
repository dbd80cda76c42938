/*
 * Checks Alice's conversations tab against a thread that Bob's side starts through OtherDevice.
 * setUp has Bob send vellevia 101 and one text, so the thread holds two unread items. The tests
 * open the main screen, select the tab and act on the thread row at list index 1. bobSays adds a
 * later message the same way setUp does.
 */
package com.vellevia.android.conversations;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.vellevia.android.MainActivity;
import com.vellevia.android.MainScreen;
import com.vellevia.android.R;
import com.vellevia.android.conversation_single.SingleConversationActivityCursor;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.OtherDevice;
import com.vellevia.models.UpdateProfile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The conversations tab: the threads of User.conversations, opening one, and hiding one (Thread.localHide).
 * Bob's messages come from his own phone (OtherDevice).
 */
@RunWith(AppRunner.class)
public class ConversationsTest {

	private UpdateProfile bob;
	private UpdateProfile alice;
	private String threadId;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		bob = Host.signUp("Bob", "bob", "secret-1");
		alice = Host.signUp("Alice", "alice", "secret-1");
		threadId = OtherDevice.send(bob, 101, "vellevia", alice.getVelleviaId(), "{}").getString("threadId");
		bobSays("Hi Alice");
	}

	@Test
	public void theThreadsAreListedWithTheirCountersAndOpen() {
		MainActivity main = MainScreen.open().get();
		MainScreen.select(main, "conversations");
		assertTrue(MainScreen.shows(main, "Bob Tester"));

		View row = MainScreen.list(main).getChildAt(1);
		assertEquals("Hi Alice", text(row, R.id.status));
		// Both of Bob's items, the vellevia and the text, are unread, so the row and the tab
		// counter at tab index 2 read 2, while the status shows the latest text.
		assertEquals("2", text(row, R.id.new_counter));
		assertEquals("2 unread", text(row, R.id.unread_counter));
		assertEquals("2", text(main.getActionBar().getTabAt(2).getCustomView(), R.id.counter));

		row.performClick();
		Intent thread = Host.nextStarted(5000);
		assertEquals(SingleConversationActivityCursor.class.getName(), thread.getComponent().getClassName());
		assertEquals(threadId, thread.getStringExtra("threadId"));
	}

	@Test
	public void aLongPressHidesTheThreadUntilItsNextMessage() throws Exception {
		MainActivity main = MainScreen.open().get();
		MainScreen.select(main, "conversations");
		assertTrue(MainScreen.shows(main, "Bob Tester"));

		MainScreen.list(main).getChildAt(1).performLongClick();
		assertTrue(Host.dialog().contains("Delete conversation"));
		// The negative answer leaves the thread in place, so the second long press still finds it
		// at index 1.
		Host.answerDialog(DialogInterface.BUTTON_NEGATIVE);
		MainScreen.list(main).getChildAt(1).performLongClick();
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.waitUntil(() -> !Host.screen(main).contains("Bob Tester"), 10000));
		// The hide is kept on the server: Alice's first thread in User.conversations carries
		// localHide true.
		JSONObject thread = OtherDevice.call("User.conversations", "uId", alice.getVelleviaId(), "accessToken", alice.getAccessToken())
				.getJSONObject("data").getJSONArray("threads").getJSONObject(0);
		assertTrue(thread.getBoolean("localHide"));

		bobSays("Are you there?");
		// Selecting another tab and back reloads the list, where Bob's new message has brought the
		// thread back with that message as its status.
		MainScreen.select(main, "home");
		MainScreen.select(main, "conversations");
		assertTrue(MainScreen.shows(main, "Are you there?"));
	}

	private void bobSays(String text) throws Exception {
		// The comment is built with JSONObject, so any text is escaped inside the txt field.
		OtherDevice.call("Conversation.addMessage", "uId", bob.getVelleviaId(), "accessToken", bob.getAccessToken(), "tId", threadId,
				"comment", new JSONObject().put("txt", text).toString());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}

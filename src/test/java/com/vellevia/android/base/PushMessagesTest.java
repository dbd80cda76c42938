/*
 * Pushes are simulated with the push service's receive broadcast, sent to the app's package. It
 * carries the type in "t", the URL in "action", the text in "payload", a title and a sound flag.
 * Each test then waits for what the receiver leaves behind: notifications in the notification
 * manager shadow, broadcasts recorded by Host, rows in the app's content providers and values in
 * its preferences. Messages from other users are sent through OtherDevice.
 */
package com.vellevia.android.base;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.conversation_single.SingleConversationActivityCursor;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.OtherDevice;
import com.vellevia.android.sqlite.Providers;
import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages (C2DMMessageReceiver), their hold while a send screen is in front, and the push registration. */
@RunWith(AppRunner.class)
public class PushMessagesTest {

	private LocalServer server;
	private Application app;
	/**
	 * The notification manager shadow is used to count and look up the notifications the app
	 * posts.
	 */
	private ShadowNotificationManager notifications;

	@Before
	public void start() {
		server = Host.prepare();
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** A push as the push service delivers it to the app. */
	private void push(String type, String action, String payload) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("t", type)
				.putExtra("action", action).putExtra("payload", payload).putExtra("title", "Vellevia").putExtra("playSound", "1"));
	}

	/**
	 * Lists the actions of every recorded broadcast, for checking which app broadcasts a push
	 * caused.
	 */
	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent sent : Host.broadcasts()) {
			actions.add(sent.getAction());
		}
		return actions;
	}

	@Test
	public void newVelleviaPushShowsANotificationThatOpensTheThread() throws Exception {
		Host.signUp("Ann", "pushed", "secret1");
		push("1", "tt://threads/t42?mId=m7", "Bob sent you a vellevia");

		assertTrue(Host.waitUntil(() -> notifications.size() == 1, 10000));
		// The notification is looked up under the hash of the thread URL without its mId query, so
		// one notification stands for the whole thread.
		Notification shown = notifications.getNotification("tt://threads/t42".hashCode());
		assertNotNull(shown);
		assertEquals("Bob sent you a vellevia", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A type "1" push also broadcasts NEW_MESSAGE and sets the flag that shouldUpdatePinnattas
		// reads.
		assertTrue(broadcasts().contains("com.android.pinnata.NEW_MESSAGE"));
		assertTrue(VelleviaSharedPreferences.shouldUpdatePinnattas());

		// the tap opens the URL, marked with the push type, through ActRouter
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		// The tap keeps the push URL and adds a notificationType parameter naming the push's kind.
		assertEquals("tt://threads/t42?mId=m7&notificationType=Incoming Vellevia", tap.getDataString());
		// The saved intent is relaunched with the app's package, so the router handles it and
		// starts the thread screen with the thread id as an extra.
		Host.launch(new Intent(tap).setPackage(app.getPackageName()));
		Intent thread = Host.nextStarted(3000);
		assertEquals(SingleConversationActivityCursor.class.getName(), thread.getComponent().getClassName());
		assertEquals("t42", thread.getStringExtra("threadId"));
	}

	@Test
	public void deliveredPushMarksTheSentVelleviaDelivered() throws Exception {
		UpdateProfile bob = Host.signUp("Bob", "getter", "pw1234");
		UpdateProfile ann = Host.signUp("Ann", "sender", "secret1");
		// The message goes out from another device; the reply carries the thread and message ids
		// the push will name.
		JSONObject sent = OtherDevice.send(ann, 111, "vellevia", bob.getVelleviaId(), "{}");
		String threadId = sent.getString("threadId"), messageId = sent.getString("mId");
		// the thread as Ann's conversation screen stored it: sent, not delivered yet
		DataHandler.saveNewerSingleConversationRowsFromServerToDatabase(ann.getVelleviaId(), ann.getAccessToken(), threadId);
		// Saving the thread from the server stores the message in the local conversation table
		// with status 1.
		assertEquals(1, status(messageId));

		// A type "5" push naming the same thread and message makes the receiver move the stored
		// row to status 2 and broadcast the delivery.
		push("5", "tt://threads/" + threadId + "?mId=" + messageId, "Bob got your vellevia");
		assertTrue(Host.waitUntil(() -> status(messageId) == 2, 10000));
		Intent delivered = null;
		// Keeps the last delivery broadcast; if none was sent, delivered stays null and the next
		// line fails with a NullPointerException.
		for (Intent broadcast : Host.broadcasts()) {
			if (broadcast.getAction().equals("com.android.pinnata.DELIVERED_FOR_THREAD")) {
				delivered = broadcast;
			}
		}
		assertEquals(threadId, delivered.getStringExtra("threadId"));
		assertEquals(messageId, delivered.getStringExtra("messageId"));
		// A delivery report is not treated as a new message.
		assertFalse(broadcasts().contains("com.android.pinnata.NEW_MESSAGE"));
		// The delivery report still posts one notification.
		assertTrue(Host.waitUntil(() -> notifications.size() == 1, 5000));
	}

	private int status(String messageId) {
		try (Cursor row = app.getContentResolver().query(Providers.URI_THREAD_CONVERSATION, new String[] { "status" }, "_id=?",
				new String[] { messageId }, null)) {
			// Gives -1 when no row has that id, so waitUntil keeps polling until the row exists
			// with the expected status.
			return row.moveToFirst() ? row.getInt(0) : -1;
		}
	}

	@Test
	public void otherPushesRefreshTheSuggestionsAndTheOpenThreadIsNotNotified() throws Exception {
		UpdateProfile bob = Host.signUp("Bob", "friend", "pw1234");
		UpdateProfile ann = Host.signUp("Ann", "reader", "secret1");

		push("3", "tt://home", "Bob joined Vellevia");
		// A type "3" push posts a notification and broadcasts SUGGESTIONS_UPDATED, but not
		// NEW_MESSAGE.
		assertTrue(Host.waitUntil(() -> notifications.size() == 1, 10000));
		assertTrue(broadcasts().contains("com.android.vellevia.SUGGESTIONS_UPDATED"));
		assertFalse(broadcasts().contains("com.android.pinnata.NEW_MESSAGE"));

		// Ann reads her thread with Bob when his next vellevia arrives: the screen hears of it, no notification
		String threadId = OtherDevice.send(bob, 111, "vellevia", ann.getVelleviaId(), "{}").getString("threadId");
		assertNotNull(Host.open("tt://threads/" + threadId, 5000));
		// Clearing the recorded broadcasts lets the NEW_MESSAGE check below see only the second
		// push.
		shadowOf(app).clearBroadcastIntents();
		push("1", "tt://threads/" + threadId, "Bob sent you a vellevia");
		assertTrue(Host.waitUntil(() -> broadcasts().contains("com.android.pinnata.NEW_MESSAGE"), 10000));
		// The condition is never true, so this waits out the whole timeout, giving a late
		// notification time to appear.
		Host.waitUntil(() -> false, 500);
		// The count is still the one notification from the suggestions push.
		assertEquals(1, notifications.size());
		// The open thread heard the message through the broadcast, so nothing was posted under its
		// URL's hash.
		assertNull(notifications.getNotification(("tt://threads/" + threadId).hashCode()));
	}

	@Test
	public void pushWithoutAnActionStillShowsANotification() throws Exception {
		Host.signUp("Ann", "plain", "secret1");
		// The push carries no action URL at all.
		push("3", null, "Bob joined Vellevia");
		assertTrue(Host.waitUntil(() -> notifications.size() == 1, 10000));
		// Its tap opens the app (a device cannot build the notification's tap from no intent).
		assertNotNull(shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent());
	}

	@Test
	public void pushNamingAFriendLoadsItFirstAndItsTapPicksThatRecipient() throws Exception {
		UpdateProfile bob = Host.signUp("Bob", "birthday", "pw1234");
		Host.signUp("Ann", "wisher", "secret1");
		// selectFriends carries a URI-encoded JSON array with the friend's id, and the receiver
		// stores that friend before notifying.
		push("4", "tt://viewGipht/101?selectFriends=" + Uri.encode("[{\"vellevia\":\"" + bob.getVelleviaId() + "\"}]"), "Bob has a birthday");

		assertTrue(Host.waitUntil(() -> notifications.size() == 1, 10000));
		try (Cursor friends = app.getContentResolver().query(Providers.URI_VELLEVIA_FRIENDS, new String[] { "vellevia_id" }, null, null, null)) {
			assertTrue(friends.moveToFirst());
			assertEquals(bob.getVelleviaId(), friends.getString(0));
		}
		Intent tap = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
		Host.launch(new Intent(tap).setPackage(app.getPackageName()));
		Intent send = Host.nextStarted(3000);
		assertEquals(101, send.getIntExtra("giphtId", 0));
		// The tap leads to the send screen for id 101, with the named friend as the only stored
		// recipient.
		assertEquals(1, VelleviaSharedPreferences.getRecipients().size());
		assertEquals(bob.getVelleviaId(), VelleviaSharedPreferences.getRecipients().iterator().next().getVelleviaId());
	}

	@Test
	public void pushesWaitWhileTheSendScreenIsInFront() throws Exception {
		Host.signUp("Ann", "busy", "secret1");
		Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tt://viewGipht/111")).setPackage(app.getPackageName()));
		Intent send = Host.nextStarted(3000);
		// The send screen is built from the started intent and brought to resumed by setup, so it
		// is in front when the push arrives.
		@SuppressWarnings("unchecked")
		ActivityController<Activity> sendScreen = Robolectric.buildActivity((Class<Activity>) Class.forName(send.getComponent().getClassName()), send)
				.setup();

		push("1", "tt://threads/t9", "Bob sent you a vellevia");
		// Waits out the whole timeout; with the send screen resumed, the push posts nothing.
		Host.waitUntil(() -> false, 1500);
		assertEquals(0, notifications.size());

		// Pausing the send screen releases the held push, which is then posted under its thread
		// URL's hash.
		sendScreen.pause();
		assertTrue(Host.waitUntil(() -> notifications.size() == 1, 10000));
		assertNotNull(notifications.getNotification("tt://threads/t9".hashCode()));
	}

	@Test
	public void registrationIdIsKeptAndSentToTheServer() throws Exception {
		UpdateProfile ann = Host.signUp("Ann", "device", "secret1");
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
				.putExtra("registration_id", "APA91-ann"));
		// The registration id from the broadcast is kept in the preferences.
		assertTrue(Host.waitUntil(() -> "APA91-ann".equals(VelleviaSharedPreferences.getRegistrationId(app)), 5000));
		// The id is also sent to the server, whose stored device record for the account holds it
		// as a JSON field.
		assertTrue(Host.waitUntil(() -> String.valueOf(server.account(ann.getEmail()).get("device")).contains("\"registrationId\":\"APA91-ann\""), 10000));

		// A broadcast with the "unregistered" extra clears the kept id to a blank value.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName()).putExtra("unregistered",
				app.getPackageName()));
		assertTrue(Host.waitUntil(() -> "".equals(VelleviaSharedPreferences.getRegistrationId(app)), 5000));
	}
}

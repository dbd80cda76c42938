/*
 * Opens app URLs as ACTION_VIEW intents aimed at the app's package and checks which screen
 * ActRouter starts and with which extras. route waits up to 8 s for the first started intent, then
 * briefly longer, and fails if a second one appears. assertScreen compares the class and any
 * key/value pairs of extras. Further tests cover a signed-out user going to ActWelcome, the same
 * URL opened twice at once, an invitation link checked in the server's account and outbox, and a
 * one-tap send read back through another device's conversations call.
 */
package com.vellevia.android.base.routing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.vellevia.android.MainActivity;
import com.vellevia.android.R;
import com.vellevia.android.base.ActLoadingPlayer;
import com.vellevia.android.base.ActRouter;
import com.vellevia.android.base.ActWebViewAuthentication;
import com.vellevia.android.base.ActWelcome;
import com.vellevia.android.conversation_single.SingleConversationActivityCursor;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.OtherDevice;
import com.vellevia.android.invite_friends.DirectInvitationsActivity;
import com.vellevia.android.select_recipients.FriendsWithSendButton;
import com.vellevia.android.settings.SettingsActivity;
import com.vellevia.android.store.CategoryActivity;
import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App URLs (tt://, vellevia:// and the web links) opened through ActRouter, as a browser, a notification or a home row does. */
@RunWith(AppRunner.class)
public class AppUrlHandlerTest {

	private LocalServer server;

	@Before
	public void start() {
		server = Host.prepare();
	}

	private static Intent view(String url) {
		// setPackage keeps the URL within the app, so ActRouter handles it rather than any other
		// app.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** The screen that ActRouter starts for the URL (waiting for its server work), checking it starts no other. */
	private static Intent route(String url) {
		// Launch must return an activity, or the URL was not accepted at all.
		assertNotNull(Host.launch(view(url)));
		Intent next = Host.nextStarted(8000);
		// 50 ms for any further start to arrive before the check below.
		Host.waitUntil(() -> false, 50);
		// getNextStartedActivity takes the next queued intent; null means ActRouter started
		// nothing else.
		assertNull(url + " started a second screen", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		return next;
	}

	private static void assertScreen(String url, Class<? extends Activity> screen, Object... extras) {
		Intent next = route(url);
		assertNotNull(url + " started nothing", next);
		assertEquals(url, screen.getName(), next.getComponent().getClassName());
		// extras are pairs of key and value compared with equals, so "giphtId", 111 needs an int
		// extra; the String "111" would not match.
		for (int i = 0; i < extras.length; i += 2) {
			assertEquals(url + " " + extras[i], extras[i + 1], next.getExtras().get((String) extras[i]));
		}
	}

	/** The routes that no job test takes (the others are followed by the tests of their screens). */
	@Test
	public void eachUrlOpensItsScreen() throws Exception {
		Host.signUp("Ann", "routes", "secret1");
		// The contest page is expected under the server's content base URL.
		String contest = server.contentBaseUrl() + "static/contest.html";
		String privacy = RuntimeEnvironment.getApplication().getString(R.string.privacy_url);

		// A routed contest page also carries from_activities_router set to true.
		assertScreen("tt://contest", ActWebViewAuthentication.class, "INTENT_VELLEVIA_URI", contest, "from_activities_router", true);
		assertScreen("tt://static/privacy", ActWebViewAuthentication.class, "INTENT_VELLEVIA_URI", privacy);
		assertScreen("tt://profile/settings", SettingsActivity.class);
		assertScreen("tt://playback?trId=tr77&onCardShowDialog=rate", ActLoadingPlayer.class, "transaction", "tr77", "post_playback_dialog", "rate",
				"fallback_action", "tt://home");
		assertScreen("tt://playback?velleviaId=111&senderId=u5&senderName=Bob&card=Hi&nextAction=tt%3A%2F%2Fstore", ActLoadingPlayer.class, "giphtId", 111,
				"INTENT_SENDER_NAME", "Bob", "INTENT_SENDER_NETWORK_ID", "u5", "card", "Hi", "postPlaybackAction", "tt://store");
		// The filter stays the String "2", while the store category below becomes the int 19.
		assertScreen("tt://viewFriends/2", FriendsWithSendButton.class, "default_filter", "2");
		assertScreen("tt://store/19", CategoryActivity.class, "category", 19);
		assertScreen("tt://threads/t5?nextAction=tt%3A%2F%2Fhome", SingleConversationActivityCursor.class, "threadId", "t5", "nextAction", "tt://home");
		// a next action encoded once may hold a literal percent sign
		assertScreen("tt://threads/t5?nextAction=" + Uri.encode("tt://search?q=100%"), SingleConversationActivityCursor.class, "nextAction",
				"tt://search?q=100%");
		// without one the screen gets none (an empty one would be opened as an empty VIEW)
		assertScreen("tt://threads/t5", SingleConversationActivityCursor.class, "nextAction", null);
		// web links carry only invitations and collect links; other ones, and unknown methods, go home
		assertScreen("https://gifts.example/tt/store", MainActivity.class, MainActivity.EXTRA_TAB, MainActivity.TAB_HOME);
		// An unknown method lands on the home tab, just like the unhandled web link above.
		assertScreen("tt://noSuchPlace", MainActivity.class, MainActivity.EXTRA_TAB, MainActivity.TAB_HOME);
		Intent like = route("tt://facebooklike");
		assertEquals(Intent.ACTION_VIEW, like.getAction());
		assertTrue(like.getDataString().startsWith("fb://profile/"));
	}

	@Test
	public void signedOutAUrlLeadsToTheWelcomeScreen() {
		// ActRouter and the screens' common login check each send a signed-out user to the welcome screen
		assertNotNull(Host.launch(view("tt://threads/t5")));
		// The first started screen must be the welcome screen.
		Intent next = Host.nextStarted(3000);
		assertEquals(ActWelcome.class.getName(), next.getComponent().getClassName());
		// Drains every other started intent, each of which must also be ActWelcome, since both
		// checks may send the user there.
		for (Intent more; (more = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			assertEquals(ActWelcome.class.getName(), more.getComponent().getClassName());
		}
	}

	@Test
	public void theSameUrlTwiceWithinASecondIsRoutedOnce() throws Exception {
		Host.signUp("Ann", "repeat", "secret1");
		// a link tapped twice: the second copy resumes right after the first one is routed
		ActivityController<ActRouter> first = Robolectric.buildActivity(ActRouter.class, view("tt://inviteFriends")).create().start();
		// Two ActRouter copies for the same URL are created and started before either resumes.
		ActivityController<ActRouter> second = Robolectric.buildActivity(ActRouter.class, view("tt://inviteFriends")).create().start();
		first.resume();
		second.resume();
		// Idling the main looper runs the work both resumes posted.
		shadowOf(Looper.getMainLooper()).idle();
		// the latest start comes first
		Intent home = Host.nextStarted(2000);
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(MainActivity.TAB_HOME, home.getStringExtra(MainActivity.EXTRA_TAB));
		// nextStarted returns the latest start first, so MainActivity came from the repeated copy
		// and the invitations screen from the first; nothing else follows within 200 ms.
		assertEquals(DirectInvitationsActivity.class.getName(), Host.nextStarted(2000).getComponent().getClassName());
		assertNull(Host.nextStarted(200));
	}

	@Test
	public void invitationLinkInvitesThenGoesOn() throws Exception {
		UpdateProfile ann = Host.signUp("Ann", "inviter", "secret1");
		String friend = "dora." + System.nanoTime() + "@example.com";
		String url = "https://gifts.example/tt/sendInvitation?selectFriends=" + Uri.encode("[{\"email\":\"" + friend + "\"}]")
				+ "&metadata=party&nextAction=" + Uri.encode("tt://giphts");
		assertScreen(url, MainActivity.class, MainActivity.EXTRA_TAB, MainActivity.TAB_STORE);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> invitations = (List<Map<String, Object>>) server.account(ann.getEmail()).get("invitations");
		// Exactly one invitation is stored, under the friend's address.
		assertEquals(1, invitations.size());
		assertEquals(friend, invitations.get(0).get("id"));
		assertTrue(server.outbox().contains("E-mail to " + friend + ": Ann Tester invites you to Vellevia. party Get the app: "
				+ "https://play.google.com/store/apps/details?id=com.vellevia.android"));
	}

	@Test
	public void oneTapSendDeliversTheVelleviaThenGoesOn() throws Exception {
		UpdateProfile bob = Host.signUp("Bob", "receiver", "pw1234");
		Host.signUp("Ann", "sender", "secret1");
		// Bob, named by his uid, is not stored on Ann's phone yet: the send loads him first
		String url = "tt://sendVellevia?velleviaId=111&customData=" + Uri.encode("{\"name1\":\"A+B\"}") + "&selectFriends="
				+ Uri.encode("[{\"vellevia\":\"" + bob.getVelleviaId() + "\"}]") + "&nextAction=" + Uri.encode("tt://threads");
		// a premium vellevia is refused without a subscription
		route(url.replace("velleviaId=111", "velleviaId=112"));
		// The id swapped to 112 gives the premium case: a dialog is shown and Bob gets no thread.
		assertTrue(Host.dialog().contains("This vellevia needs a Premium subscription."));
		assertEquals(0, threads(bob).length());

		assertScreen(url, MainActivity.class, MainActivity.EXTRA_TAB, MainActivity.TAB_CONVERSATIONS);
		assertEquals(1, threads(bob).length());
		// The new thread's text as the server reports it for this vellevia.
		assertEquals("Heart in the Sand", threads(bob).getJSONObject(0).getString("text"));
	}

	private static JSONArray threads(UpdateProfile user) throws Exception {
		// Reads Bob's threads with his own token, apart from the session of Ann, who is signed in
		// on this device.
		return OtherDevice.call("User.conversations", "uId", user.getVelleviaId(), "accessToken", user.getAccessToken()).getJSONObject("data")
				.getJSONArray("threads");
	}
}

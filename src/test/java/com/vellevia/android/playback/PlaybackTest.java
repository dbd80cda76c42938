package com.vellevia.android.playback;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.vellevia.android.MainActivity;
import com.vellevia.android.R;
import com.vellevia.android.base.ActLoadingPlayer;
import com.vellevia.android.base.tools.Player;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.conversation_single.SingleConversationActivityCursor;
import com.vellevia.android.conversation_single.SingleConversationVelleviaRow;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Follow;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.OtherDevice;
import com.vellevia.android.vellevia_overview.ActSendVellevia;
import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;
import com.zenlavo.android.ActCardGeneric;
import com.zenlavo.android.ActCardGenericPreviews;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing a vellevia as the app reaches it: a received one from its row or a playback link, one by id, and the
 * sender's preview; the loading screen downloads and unzips it from the local content server, the Player plays it
 * in its WebView (the test calls the page's bridge, as the page's script would), then the card.
 */
@RunWith(AppRunner.class)
public class PlaybackTest {

	private static final String CUSTOM_DATA = "{\"name1\":\"Bob\",\"age\":\"30\",\"card\":\"Happy birthday!\"}";

	private UpdateProfile ann;
	private UpdateProfile bob;

	@Before
	public void signIn() throws Exception {
		Host.prepare();
		ann = Host.signUp("Ann", "ann", "secret1");
		// This device is Bob's.
		bob = Host.signUp("Bob", "bob", "secret1");
	}

	@Test
	public void receivedVelleviaPlaysFromItsRowThenShowsItsCard() throws Exception {
		JSONObject sent = OtherDevice.send(ann, 101, "vellevia", bob.getVelleviaId(), CUSTOM_DATA);

		Activity conversation = Host.open("tt://threads/" + sent.getString("threadId"), 10000);
		Follow.view(conversation, SingleConversationVelleviaRow.class).performClick();
		Follow.to(ActLoadingPlayer.class);
		Player player = Follow.to(Player.class);

		// Downloaded and unzipped, with the engine for this Android version in place, and customized.
		File folder = new File(PlayerSession.getCurrentFolder());
		assertTrue(new File(folder, "index.html").isFile());
		assertTrue(new String(Files.readAllBytes(new File(folder, "PEngine.js").toPath()), "UTF-8").contains("droid build"));
		WebView page = player.getWebView();
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("\"card\":\"Happy birthday!\""));
		// the bridged local page's scripts read no other local file and reach no other origin
		assertFalse(page.getSettings().getAllowFileAccessFromFileURLs());
		assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());

		JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(page).getJavascriptInterface("Android");
		bridge.cache();
		assertTrue(Host.waitUntil(() -> "javascript:init();Android.dismissLoadingScreen();".equals(shadowOf(page).getLastLoadedUrl()), 5000));
		// The page's init() plays its music and dismisses the loading screen.
		bridge.createSound(1, "music.wav", true);
		bridge.playSound(1, 1, true);
		bridge.dismissLoadingScreen();
		assertTrue(Host.waitUntil(() -> page.getVisibility() == View.VISIBLE, 5000));
		MediaPlayer music = SoundEngine.sharedEngine().soundsMap.get(1);
		assertTrue(music.isPlaying());
		// A sound effect, as the page plays one.
		bridge.createSound(2, "music.wav", false);
		bridge.playSound(2, 0, false);
		assertTrue(shadowOf(SoundEngine.sharedEngine().sp).wasPathPlayed(new File(folder, "music.wav").getPath()));

		bridge.openCard();
		assertFalse(music.isPlaying());
		String card = Host.screen(Follow.to(ActCardGeneric.class));
		assertTrue(card, card.contains("| Ann Tester:\n  | Happy birthday!"));

		// The tap marked it read on the server.
		assertTrue(Host.waitUntil(() -> bobsRow(sent).optBoolean("read"), 10000));
	}

	@Test
	public void giftCollectedFromItsLinkOpensInTheConversationAndPlays() throws Exception {
		// Sent to an address with no account: the server mails a collect link.
		String friend = "friend." + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
		JSONObject sent = OtherDevice.send(ann, 131, "email", friend, "{\"name1\":\"Bob\",\"card\":\"Congratulations!\"}");
		String mail = null;
		for (String message : LocalServer.shared().outbox()) {
			mail = message.startsWith("E-mail to " + friend) ? message : mail;
		}
		String link = mail.substring(mail.indexOf("https://"));

		// A link that is not the server's leads home.
		Follow.url(link.substring(0, link.length() - 1) + (link.endsWith("0") ? "1" : "0"));
		assertNotNull(Follow.next(MainActivity.class, 10000));

		Follow.url(link);
		Activity conversation = Follow.to(SingleConversationActivityCursor.class);
		assertEquals(sent.getString("threadId"), conversation.getIntent().getStringExtra("threadId"));
		Follow.view(conversation, SingleConversationVelleviaRow.class).performClick();
		assertEquals(sent.getString("trId"), Follow.next(ActLoadingPlayer.class, 10000).getStringExtra("transaction"));
		// The gift is Bob's now.
		assertEquals("Congratulations!", bobsRow(sent).getString("text"));
	}

	@Test
	public void velleviaLinkPlaysItWithTheLinksCardAndSender() throws Exception {
		Follow.url("tt://playback?velleviaId=132&card=Well%20done&senderId=" + ann.getVelleviaId() + "&senderName=Ann%20Tester");
		Follow.to(ActLoadingPlayer.class);
		Player player = Follow.to(Player.class);

		assertTrue(shadowOf(player.getWebView()).getLastLoadedUrl().contains("\"sender\":\"Ann Tester\""));
		((JavaScriptInterface) shadowOf(player.getWebView()).getJavascriptInterface("Android")).openCard();
		ActCardGeneric card = Follow.to(ActCardGeneric.class);
		assertTrue(Host.screen(card), Host.screen(card).contains("| Ann Tester:\n  | Well done"));

		// Back on the card ends the playback; a second one in the same process plays too.
		back(player, card, R.id.btn_back);
		assertTrue(player.isFinishing());
		Follow.url("tt://playback?velleviaId=141");
		Follow.to(ActLoadingPlayer.class);
		Follow.to(Player.class);
		assertEquals(141, PlayerSession.getCurrentVellevia().getVelleviaId());
	}

	@Test
	public void previewFromTheSendScreenShowsTheSendersCardWithoutReplies() throws Exception {
		Follow.url("tt://viewGipht/102");
		ActSendVellevia send = Follow.to(ActSendVellevia.class);
		send.findViewById(R.id.btn_preview).performClick();
		Intent loading = Follow.next(ActLoadingPlayer.class, 10000);
		assertTrue(loading.getBooleanExtra("isPreview", false));
		Host.launch(loading);
		Player player = Follow.to(Player.class);
		assertTrue(PlayerSession.getCurrentVellevia().isPreview());

		((JavaScriptInterface) shadowOf(player.getWebView()).getJavascriptInterface("Android")).openCard();
		ActCardGenericPreviews card = Follow.to(ActCardGenericPreviews.class);
		assertTrue(Host.screen(card).contains("| Bob Tester"));
		assertEquals(View.GONE, card.findViewById(R.id.keyboard).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.send_vellevia_btn).getVisibility());

		// Back to the preview, whose close button ends it.
		back(player, card, R.id.resume_trigger);
		ViewGroup layout = player.findViewById(R.id.layout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof ImageView && layout.getChildAt(i).hasOnClickListeners()) {
				layout.getChildAt(i).performClick();
			}
		}
		assertTrue(player.isFinishing());
	}

	@Test
	public void failedLoadsGoHomeOrTellTheUser() throws Exception {
		// A transaction the server does not know: the app goes home.
		Follow.url("tt://playback?trId=tr0");
		Follow.to(ActLoadingPlayer.class);
		assertNotNull(Follow.next(MainActivity.class, 10000));

		// The content server cannot be reached: the download fails, the user is told and the screen closes.
		StaticTools.getPlatformInformationBaseUrlContent().set("http://127.0.0.1:1/content/");
		Follow.url("tt://playback?velleviaId=101");
		Activity loading = Follow.to(ActLoadingPlayer.class);
		assertTrue(Host.waitUntil(loading::isFinishing, 15000));
		assertEquals("\n  | Warning\n  | Something went wrong. Please try again.\n  | OK", Host.dialog());
	}

	@Test
	public void playbackLinkLoadsTheTransactionAndTheCardButtonsReplayResumeOrReply() throws Exception {
		JSONObject sent = OtherDevice.send(ann, 121, "vellevia", bob.getVelleviaId(), "{\"name1\":\"Bob\",\"card\":\"Thank you!\"}");
		Follow.url("tt://playback?trId=" + sent.getString("trId"));
		Follow.to(ActLoadingPlayer.class);
		Player player = Follow.to(Player.class);
		assertTrue(bobsRow(sent).getBoolean("read"));

		// Replay: the vellevia is loaded again in a new page.
		WebView first = player.getWebView();
		ActCardGeneric card = openCard(player);
		assertTrue(Host.screen(card), Host.screen(card).contains("| Ann Tester:\n  | Thank you!"));
		back(player, card, R.id.replay_btn);
		assertTrue(Host.waitUntil(() -> player.getWebView() != first, 5000));
		assertTrue(shadowOf(player.getWebView()).getLastLoadedUrl().contains("\"card\":\"Thank you!\""));

		// Resume: the music paused for the card plays on.
		JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(player.getWebView()).getJavascriptInterface("Android");
		bridge.createSound(1, "music.wav", true);
		bridge.playSound(1, 1, true);
		MediaPlayer music = SoundEngine.sharedEngine().soundsMap.get(1);
		card = openCard(player);
		assertFalse(music.isPlaying());
		back(player, card, R.id.resume_trigger);
		assertTrue(music.isPlaying());
		// Unmuted too, though no volume was ever set.
		assertTrue(shadowOf(music).getLeftVolume() > 0f);

		// Reply with a vellevia: the store, with the sender chosen as the recipient.
		back(player, openCard(player), R.id.send_vellevia_btn);
		assertEquals(MainActivity.TAB_STORE, Follow.next(MainActivity.class, 5000).getStringExtra(MainActivity.EXTRA_TAB));
		assertEquals(1, VelleviaSharedPreferences.getRecipients().size());
		assertEquals(ann.getVelleviaId(), VelleviaSharedPreferences.getRecipients().iterator().next().getId());
	}

	/** The Player's card button, then the card that it opened. */
	private static ActCardGeneric openCard(Player player) {
		ImageView button = cardButton(player.findViewById(R.id.layout));
		assertNotNull(button);
		button.performClick();
		return Follow.to(ActCardGeneric.class);
	}

	private static ImageView cardButton(View view) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.drawable.v3_open_card) {
			return (ImageView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ImageView found = cardButton(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the card's button, which closes the card, and hands the card's result to the Player, as the system does. */
	private static void back(Player player, Activity card, int button) {
		card.findViewById(button).performClick();
		assertTrue(card.isFinishing());
		shadowOf(player).receiveResult(new Intent(player, card.getClass()), shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Bob's row of the transaction that Ann sent, as the server holds it. */
	private JSONObject bobsRow(JSONObject sent) {
		try {
			JSONObject reply = OtherDevice.call("Thread.conversation", "uId", bob.getVelleviaId(), "accessToken", bob.getAccessToken(), "tId", sent.getString("threadId"));
			return reply.getJSONObject("data").getJSONArray("conversation").getJSONObject(0);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}

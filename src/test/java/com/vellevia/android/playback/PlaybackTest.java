package com.vellevia.android.playback;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;

import com.vellevia.android.MainActivity;
import com.vellevia.android.R;
import com.vellevia.android.base.ActLoadingPlayer;
import com.vellevia.android.base.tools.Player;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.conversation_single.SingleConversationVelleviaRow;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Follow;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.OtherDevice;
import com.vellevia.android.vellevia_overview.ActSendVellevia;
import com.vellevia.models.UpdateProfile;
import com.zenlavo.android.ActCardGeneric;
import com.zenlavo.android.ActCardGenericPreviews;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;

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

		bridge.openCard();
		assertFalse(music.isPlaying());
		String card = Host.screen(Follow.to(ActCardGeneric.class));
		assertTrue(card, card.contains("| Ann Tester:\n  | Happy birthday!"));

		// The tap marked it read on the server.
		assertTrue(Host.waitUntil(() -> bobsRow(sent).optBoolean("read"), 10000));
	}

	@Test
	public void playbackLinkLoadsTheTransactionFromTheServer() throws Exception {
		JSONObject sent = OtherDevice.send(ann, 111, "vellevia", bob.getVelleviaId(), "{\"name1\":\"Bob\",\"card\":\"Love you\"}");

		Follow.url("tt://playback?trId=" + sent.getString("trId"));
		Follow.to(ActLoadingPlayer.class);
		Player player = Follow.to(Player.class);

		assertTrue(bobsRow(sent).getBoolean("read"));
		assertTrue(shadowOf(player.getWebView()).getLastLoadedUrl().contains("\"card\":\"Love you\""));
		((JavaScriptInterface) shadowOf(player.getWebView()).getJavascriptInterface("Android")).openCard();
		String card = Host.screen(Follow.to(ActCardGeneric.class));
		assertTrue(card, card.contains("| Ann Tester:\n  | Love you"));
	}

	@Test
	public void velleviaLinkPlaysItWithTheLinksCardAndSender() throws Exception {
		Follow.url("tt://playback?velleviaId=132&card=Well%20done&senderId=" + ann.getVelleviaId() + "&senderName=Ann%20Tester");
		Follow.to(ActLoadingPlayer.class);
		Player player = Follow.to(Player.class);

		assertTrue(shadowOf(player.getWebView()).getLastLoadedUrl().contains("\"sender\":\"Ann Tester\""));
		((JavaScriptInterface) shadowOf(player.getWebView()).getJavascriptInterface("Android")).openCard();
		String card = Host.screen(Follow.to(ActCardGeneric.class));
		assertTrue(card, card.contains("| Ann Tester:\n  | Well done"));

		// Back on the card ends the playback; a second one in the same process plays too.
		player.finish();
		Follow.url("tt://playback?velleviaId=141");
		Follow.to(ActLoadingPlayer.class);
		assertEquals(141, Follow.to(Player.class) != null ? PlayerSession.getCurrentVellevia().getVelleviaId() : 0);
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
		assertEquals("\n  | Something unexpected occured! Please try again.", Host.dialog());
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

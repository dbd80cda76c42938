/*
 * Robolectric tests of ActCardGeneric, the card a recipient reaches after playing a received
 * vellevia, and of the replies it sends back. Before each test two users are signed up,
 * OtherDevice sends from Ann to Bob, and the playback link with that send's trId is followed
 * through ActLoadingPlayer to Player. Each test opens the card through the page's JavaScript
 * bridge, sends a reply and waits for the sent_text view. It then reads the last row of the thread
 * from the server with Ann's credentials, to check that the reply carries the right trId and
 * content.
 */
package com.zenlavo.android;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.vellevia.android.R;
import com.vellevia.android.base.ActLoadingPlayer;
import com.vellevia.android.base.tools.Player;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Follow;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.OtherDevice;
import com.vellevia.android.playback.JavaScriptInterface;
import com.vellevia.models.GetEmoticonsResponse;
import com.vellevia.models.UpdateProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The card shown after a received vellevia (reached from its playback link): the replies it sends to the sender.
 */
@RunWith(AppRunner.class)
public class ActCardGenericTest {

	private UpdateProfile ann;
	private UpdateProfile bob;
	/**
	 * The send's result: its trId opens playback and must appear on each reply, and its threadId
	 * names the thread that lastRow reads.
	 */
	private JSONObject sent;
	private Player player;

	@Before
	public void playReceivedVellevia() throws Exception {
		Host.prepare();
		ann = Host.signUp("Ann", "ann", "secret1");
		bob = Host.signUp("Bob", "bob", "secret1");
		sent = OtherDevice.send(ann, 121, "vellevia", bob.getVelleviaId(), "{\"name1\":\"Bob\",\"card\":\"Thank you!\"}");
		Follow.url("tt://playback?trId=" + sent.getString("trId"));
		Follow.to(ActLoadingPlayer.class);
		// The Player is kept so that openCard can reach its web view and the bridge registered
		// there.
		player = Follow.to(Player.class);
	}

	@Test
	public void emoticonReplyIsSentToTheSender() throws Exception {
		ActCardGeneric card = openCard();
		card.findViewById(R.id.show_hide_emoticons_btn).performClick();
		GridView emoticons = card.findViewById(R.id.emoticons);
		assertEquals(View.VISIBLE, emoticons.getVisibility());
		// Taps the first emoticon the adapter gives; its em value is compared with the reply's em
		// below.
		emoticons.performItemClick(emoticons.getAdapter().getView(0, null, emoticons), 0, 0);

		assertTrue(Host.waitUntil(() -> card.findViewById(R.id.sent_text).getVisibility() == View.VISIBLE, 10000));
		JSONObject reply = lastRow(ann);
		assertEquals(sent.getString("trId"), reply.getString("trId"));
		assertEquals(((GetEmoticonsResponse.Emoticon) emoticons.getAdapter().getItem(0)).getEm(), reply.getString("em"));
		// One second of main-looper time passes, after which the card must have finished by
		// itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(card.isFinishing());
	}

	@Test
	public void textReplyIsSentAndAnEmptyOneRefused() throws Exception {
		ActCardGeneric card = openCard();
		card.findViewById(R.id.text_btn).performClick();
		EditText text = card.findViewById(R.id.textfield);
		// Submitting while the field is still empty must not send anything; it shows the
		// v4_7_0_act_card_generic toast instead.
		card.findViewById(R.id.textfield_submit).performClick();
		assertEquals(card.getString(R.string.v4_7_0_act_card_generic), ShadowToast.getTextOfLatestToast());

		text.setText("So sweet, thanks");
		card.findViewById(R.id.textfield_submit).performClick();
		assertTrue(Host.waitUntil(() -> card.findViewById(R.id.sent_text).getVisibility() == View.VISIBLE, 10000));
		assertEquals("So sweet, thanks", lastRow(ann).getString("text"));
	}

	/** The card, opened as the page does at its end. */
	private ActCardGeneric openCard() {
		((JavaScriptInterface) shadowOf(player.getWebView()).getJavascriptInterface("Android")).openCard();
		return Follow.to(ActCardGeneric.class);
	}

	/** The last row of the thread, as the user sees it on the server. */
	private JSONObject lastRow(UpdateProfile user) throws Exception {
		// Asks the server, through the Thread.conversation call, for the thread named by the
		// send's threadId, using the given user's id and token.
		JSONArray rows = OtherDevice.call("Thread.conversation", "uId", user.getVelleviaId(), "accessToken", user.getAccessToken(),
				"tId", sent.getString("threadId")).getJSONObject("data").getJSONArray("conversation");
		// The last element is taken as the newest reply; an empty conversation would make the
		// index -1 and getJSONObject would throw.
		return rows.getJSONObject(rows.length() - 1);
	}
}

package com.vellevia.android.base.dialogs;

import android.app.Activity;
import android.app.Fragment;

import com.vellevia.android.R;
import com.vellevia.android.base.ActLoadingPlayer;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Player;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Follow;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.OtherDevice;
import com.vellevia.android.playback.JavaScriptInterface;
import com.vellevia.models.LightContact;
import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;
import com.zenlavo.android.ActCardGeneric;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialogs that the server drives: a "dialog" in a reply (DoubleActionFragment, answered through
 * User.callback), and the question that a received vellevia's card asks (QuestionFragment, then an
 * InfoDialogFragment).
 */
@RunWith(AppRunner.class)
public class DialogsTest {

	private UpdateProfile ann;
	private UpdateProfile bob;

	@Before
	public void signIn() throws Exception {
		// The returned server is not kept; verificationMails reaches it through
		// LocalServer.shared().
		Host.prepare();
		ann = Host.signUp("Ann", "ann", "secret1");
		// This device is Bob's; his e-mail address is not verified yet.
		bob = Host.signUp("Bob", "bob", "secret1");
	}

	@Test
	public void serverDialogIsAnsweredBackToTheServer() throws Exception {
		Fragment dialog = serverDialogAfterASend();
		int mails = verificationMails();
		// screenText gives each text line as a newline plus "  | ", in view order: title, message,
		// then both buttons.
		assertEquals("\n  | Verify your e-mail\n  | Your e-mail address " + bob.getEmail() + " is not verified yet. Send the e-mail again?"
				+ "\n  | Send\n  | Later", Host.screenText(dialog.getView()));

		// The left button is Send; the number of verification mails must then grow by exactly one.
		dialog.getView().findViewById(R.id.btn_left).performClick();
		assertTrue(Host.waitUntil(() -> verificationMails() == mails + 1, 10000));
		assertTrue(Host.waitUntil(() -> !dialog.isAdded(), 10000));
	}

	@Test
	public void serverDialogTappedOfflineSendsNothingAndStillCloses() throws Exception {
		Fragment dialog = serverDialogAfterASend();
		int mails = verificationMails();
		// Offline the Send tap cannot reach the server; the close button must still dismiss the
		// dialog, and the mail count stays as it was.
		Host.goOffline();
		dialog.getView().findViewById(R.id.btn_left).performClick();
		dialog.getView().findViewById(R.id.btn_close).performClick();
		assertTrue(Host.waitUntil(() -> !dialog.isAdded(), 5000));
		assertEquals(mails, verificationMails());
	}

	@Test
	public void cardQuestionAnswerIsSentAndConfirmed() throws Exception {
		// The returned JSON carries the trId that cardOf follows into the playback.
		JSONObject sent = OtherDevice.send(ann, 111, "vellevia", bob.getVelleviaId(), "{\"card\":\"Hi\"}");
		ActCardGeneric card = cardOf(sent);
		Fragment question = card.getFragmentManager().findFragmentByTag(QuestionFragment.class.getSimpleName());
		assertEquals("\n  | Let your friends find you\n  | Register your phone number so that friends who have it can send you vellevias."
				+ "\n  | Register\n  | Not now", Host.screenText(question.getView()));

		question.getView().findViewById(R.id.btn_yes).performClick();
		Fragment info = waitForFragment(card, InfoDialogFragment.class);
		assertEquals("\n  | Thank you!\n  | Your answer was sent.\n  | OK", Host.screenText(info.getView()));
		// Answered: the server asks no more.
		assertNull(OtherDevice.call("Transaction.get", "uId", bob.getVelleviaId(), "accessToken", bob.getAccessToken(), "trId",
				sent.getString("trId")).getJSONObject("data").optJSONObject("dialog"));

		// The OK button of the info dialog has to close it.
		info.getView().findViewById(R.id.button).performClick();
		assertTrue(Host.waitUntil(() -> !info.isAdded(), 5000));
	}

	@Test
	public void cardQuestionClosedStaysClosed() throws Exception {
		JSONObject sent = OtherDevice.send(ann, 111, "vellevia", bob.getVelleviaId(), "{\"card\":\"Hi\"}");
		ActCardGeneric card = cardOf(sent);
		Fragment question = card.getFragmentManager().findFragmentByTag(QuestionFragment.class.getSimpleName());
		question.getView().findViewById(R.id.btn_close).performClick();

		// The card lays itself out again (the keyboard, the emoticons): the question is not asked again.
		card.findViewById(R.id.show_hide_emoticons_btn).performClick();
		// Forces another layout pass of the card; the always-false wait just lets half a second
		// pass so any question it would raise has had time to appear.
		card.getWindow().getDecorView().requestLayout();
		Host.waitUntil(() -> false, 500);
		assertNull(card.getFragmentManager().findFragmentByTag(QuestionFragment.class.getSimpleName()));
	}

	/** Bob sends a vellevia as the send screen does; the next screen shows the dialog of the server's reply. */
	private Fragment serverDialogAfterASend() throws Exception {
		// Bob sends to Ann alone with a card text; the server's answer to this call carries the
		// dialog that the next screen shows.
		DataHandler.wb_addTransaction(null, 101, Collections.singletonList(new LightContact("vellevia", ann.getVelleviaId(), "Ann Tester")),
				bob.getVelleviaId(), bob.getAccessToken(), "{\"name1\":\"Ann\",\"card\":\"Hi\"}", null, null, null);
		Activity next = Follow.url("tt://home");
		return waitForFragment(next, DoubleActionFragment.class);
	}

	private static ActCardGeneric cardOf(JSONObject sent) throws Exception {
		// Follows the playback route screen by screen, from the URL through ActLoadingPlayer to
		// the Player.
		Follow.url("tt://playback?trId=" + sent.getString("trId"));
		Follow.to(ActLoadingPlayer.class);
		Player player = Follow.to(Player.class);
		((JavaScriptInterface) shadowOf(player.getWebView()).getJavascriptInterface("Android")).openCard();
		// openCard, called through the "Android" interface as the page would call it, starts the
		// card screen.
		ActCardGeneric card = Follow.to(ActCardGeneric.class);
		// The card is returned only once its question is on screen.
		assertNotNull(waitForFragment(card, QuestionFragment.class));
		return card;
	}

	private static Fragment waitForFragment(Activity activity, Class<? extends Fragment> type) {
		// A one-element array lets the lambda hand out the fragment it found, since a local
		// captured by a lambda must be effectively final.
		Fragment[] found = new Fragment[1];
		// The fragment must be added, have a view and be shown; after 10 s the last lookup is
		// returned, which may be null or a fragment not yet shown.
		Host.waitUntil(() -> (found[0] = activity.getFragmentManager().findFragmentByTag(type.getSimpleName())) != null
				&& found[0].isAdded() && found[0].getView() != null && found[0].getView().isShown(), 10000);
		return found[0];
	}

	private int verificationMails() {
		int mails = 0;
		for (String message : LocalServer.shared().outbox()) {
			// Only mails to Bob's address starting with the confirmation text are counted.
			mails += message.startsWith("E-mail to " + bob.getEmail() + ": confirm your address") ? 1 : 0;
		}
		return mails;
	}
}

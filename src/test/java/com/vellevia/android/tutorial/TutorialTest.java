/*
 * Walks a brand-new account through the tutorial from start to end. signUp goes from the
 * launcher's landing screen through the e-mail sign-up form and returns the intent the app starts
 * afterwards. The test launches that welcome screen, follows its play button to the loading screen
 * and the Player, and calls the page's JavaScript bridge as the page script would. Opening the
 * card leads to the main screen, where overlayStep waits for the overlay dialog and reads its
 * current step. The home and store steps are each dismissed once, and a later main screen shows
 * neither.
 */
package com.vellevia.android.tutorial;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.vellevia.android.LandingActivity;
import com.vellevia.android.MainActivity;
import com.vellevia.android.MainScreen;
import com.vellevia.android.R;
import com.vellevia.android.base.ActLoadingPlayer;
import com.vellevia.android.base.ActSignupCustom;
import com.vellevia.android.base.ActWelcome;
import com.vellevia.android.base.tools.Player;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Follow;
import com.vellevia.android.host.Host;
import com.vellevia.android.playback.JavaScriptInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tutorial after the first login (a sign-up): the welcome screen plays the bundled welcome vellevia, then the
 * main screen shows its two overlay steps, each once.
 */
@RunWith(AppRunner.class)
public class TutorialTest {

	@Before
	public void setUp() {
		// Each test starts from a prepared host before any screen is launched.
		Host.prepare();
	}

	@Test
	public void aNewAccountIsWelcomedThenShownTheHomeAndStoreSteps() {
		// signUp returns the intent for TutorialWelcome, so the launch yields that activity.
		TutorialWelcome welcome = Host.launch(signUp("Tina Lee"));
		welcome.findViewById(R.id.play_btn).performClick();
		Intent loading = Follow.next(ActLoadingPlayer.class, 10000);
		// The loading intent carries the welcome vellevia's id, the name as text1, the home link
		// to follow after playback and a sender name. For the sign-up name "Tina Lee", text1 is
		// "Tina", only the first word.
		assertEquals(TutorialDirector.WELCOME_VELLEVIA_ID, loading.getIntExtra("giphtId", 0));
		assertEquals("{\"text1\":\"Tina\"}", loading.getStringExtra("dummy_data"));
		assertEquals("vellevia://home/", loading.getStringExtra("postPlaybackAction"));
		assertEquals("Sender", loading.getStringExtra("INTENT_SENDER_NAME"));
		// The play button finishes the welcome screen as it starts the loading screen.
		assertTrue(welcome.isFinishing());

		// the loading screen unpacks the bundled welcome vellevia and the Player plays it with the name and the sender
		Host.launch(loading);
		Player player = Follow.to(Player.class);
		WebView page = player.getWebView();
		// The Player's page data travels in the last loaded URL. The check looks for the name and
		// sender as JSON fragments and prints the URL if it fails.
		String data = shadowOf(page).getLastLoadedUrl();
		assertTrue(data, data.contains("\"text1\":\"Tina\"") && data.contains("\"sender\":\"Sender\""));
		// The bridge is the object registered on the WebView under "Android", the name the page's
		// script calls.
		JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(page).getJavascriptInterface("Android");
		// as the page's script does: its onload, then its init()
		bridge.cache();
		// After dismissLoadingScreen the test waits for the WebView to become visible.
		bridge.dismissLoadingScreen();
		assertTrue(Host.waitUntil(() -> page.getVisibility() == View.VISIBLE, 5000));

		// the card's place is taken by the next action: the home
		bridge.openCard();
		// openCard leads to MainActivity, the postPlaybackAction checked above. MainScreen.start
		// launches that intent and get returns the activity.
		MainActivity main = MainScreen.start(Follow.next(MainActivity.class, 10000)).get();
		assertEquals(TutorialOverlay.MAIN_ACTIVITY_STEP_HOME, overlayStep());
		// A tap on the overlay's container dismisses the home step, after which isShown reports
		// false.
		ShadowDialog.getLatestDialog().findViewById(R.id.container).performClick();
		assertFalse(TutorialOverlay.isShown());

		// Choosing the store tab brings up the second step. This time the dialog is cancelled
		// rather than tapped, and the step still counts as shown.
		MainScreen.select(main, "store");
		assertEquals(TutorialOverlay.MAIN_ACTIVITY_STEP_STORE, overlayStep());
		ShadowDialog.getLatestDialog().cancel();
		assertFalse(TutorialOverlay.isShown());

		// both steps were shown: the main screen shows no more of them
		MainActivity later = MainScreen.open().get();
		assertFalse(TutorialOverlay.isShown());
		// getTutorialStep gives null for the later screen, since both steps were already shown.
		assertNull(TutorialOverlay.getTutorialStep(later));
	}

	/** Signs up with the e-mail form as a new user does; the intent the app starts after it. */
	private static Intent signUp(String name) {
		// A launcher intent aimed at LandingActivity starts the app as the home screen would.
		Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LandingActivity.class));
		// The landing screen starts ActWelcome, which is launched from the next started intent.
		ActWelcome welcome = Host.launch(Host.nextStarted(5000));
		welcome.findViewById(R.id.btn_other).performClick();
		EditText email = (EditText) welcome.findViewById(R.id.custom_account_email_edit_text);
		// nanoTime gives each run a fresh address for the new account.
		String address = "tutorial." + System.nanoTime() + "@example.com";
		email.setText(address);
		// The Next key on the e-mail field moves on to the sign-up form.
		email.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		ActSignupCustom signup = Host.launch(Follow.next(ActSignupCustom.class, 10000));
		((EditText) signup.findViewById(R.id.field_fullname)).setText(name);
		((EditText) signup.findViewById(R.id.field_password)).setText("secret-1");
		signup.findViewById(R.id.button).performClick();
		// Sign-up ends in a dialog that names the address. The null check comes before contains,
		// and the positive answer then moves on to the tutorial.
		assertTrue(Host.waitUntil(() -> Host.dialog() != null && Host.dialog().contains(address), 10000));
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		Intent next = Follow.next(TutorialWelcome.class, 10000);
		assertNotNull(next);
		return next;
	}

	/** The step of the tutorial overlay showing, waiting for it. */
	private static String overlayStep() {
		// Polls the latest dialog until it is a showing TutorialOverlay. The static currentStep is
		// read only after that, so it belongs to that overlay.
		assertTrue(Host.waitUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog instanceof TutorialOverlay && dialog.isShowing();
		}, 10000));
		return TutorialOverlay.currentStep;
	}
}

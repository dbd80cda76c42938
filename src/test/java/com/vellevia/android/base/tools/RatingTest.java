/*
 * Counts launcher starts of the app and checks the rate prompt that the main screen shows on
 * resume. launches starts the landing screen through Host and follows it to the main screen. It
 * keeps one controller for that screen, which later calls pause and resume. ratingPrompt then runs
 * the main looper and takes the latest dialog only if it is the showing prompt. button and find
 * locate the prompt's buttons by their captions.
 */
package com.vellevia.android.base.tools;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.vellevia.android.LandingActivity;
import com.vellevia.android.MainActivity;
import com.vellevia.android.R;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Follow;
import com.vellevia.android.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rate-the-app prompt: every launch from the launcher counts, and the main screen offers the prompt when the
 * count comes round (every tenth); its buttons start the count again, stop it for good, or open the store.
 */
@RunWith(AppRunner.class)
public class RatingTest {

	private ActivityController<MainActivity> main;

	@Before
	public void signIn() throws Exception {
		Host.prepare();
		Host.signUp("Ann", "ann", "secret1");
	}

	@Test
	public void promptComesOnTheNinthLaunchAndLaterStartsTheCountAgain() {
		// Eight launches give no prompt and the ninth does, as the count then reaches nine.
		launches(8);
		assertNull(ratingPrompt());
		launches(1);
		Dialog prompt = ratingPrompt();
		assertNotNull(prompt);
		// The dialog's content reads, in layout order, the description and the three button
		// captions, each on its own line as Host.screenText lists it.
		assertEquals("\n  | " + string(R.string.apprate_description) + "\n  | " + string(R.string.apprate_rate_now) + "\n  | "
				+ string(R.string.apprate_ask_later) + "\n  | " + string(R.string.apprate_no), Host.screenText(prompt.findViewById(android.R.id.content)));

		// Remind me later: nine more launches to the next prompt.
		button(prompt, R.string.apprate_ask_later).performClick();
		assertTrue(!prompt.isShowing());
		launches(9);
		prompt = ratingPrompt();
		assertNotNull(prompt);

		// No, thanks: never asked again.
		button(prompt, R.string.apprate_no).performClick();
		// Ten launches, one more than any earlier prompt needed, show that the answer stopped the
		// count.
		launches(10);
		assertNull(ratingPrompt());
	}

	@Test
	public void rateNowOpensTheStorePageAndStopsAsking() {
		launches(9);
		button(ratingPrompt(), R.string.apprate_rate_now).performClick();
		Intent store = Host.nextStarted(5000);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.vellevia.android"), store.getData());
		launches(10);
		assertNull(ratingPrompt());
	}

	/** Starts the app from the launcher this many times; the main screen it goes to is shown after the last. */
	private void launches(int count) {
		// A launcher start of LandingActivity, built like the one the home screen sends, so each
		// pass counts as a launch.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), LandingActivity.class);
		Intent next = null;
		for (int i = 0; i < count; i++) {
			Host.launch(launcher);
			next = Follow.next(MainActivity.class, 5000);
		}
		// Only the intent that followed the last launch is used, and only the first time; later
		// calls reuse the controller, whose pause and resume make the main screen check the count
		// again.
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class, next).setup();
		} else {
			main.pause().resume();
		}
	}

	/** The prompt that the main screen shows (on resume), if it shows one since it was last resumed. */
	private Dialog ratingPrompt() {
		// Runs what the main looper has queued, so a prompt posted during resume is shown before
		// it is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog latest = ShadowDialog.getLatestDialog();
		// A dismissed prompt stays the latest dialog but is not showing, and another dialog has
		// another title, so both give null.
		if (latest != null && latest.isShowing() && string(R.string.apprate_title).equals(String.valueOf(shadowOf(latest).getTitle()))) {
			return latest;
		}
		return null;
	}

	private static Button button(Dialog dialog, int caption) {
		return find(dialog.findViewById(android.R.id.content), string(caption));
	}

	private static Button find(View view, String caption) {
		// Depth-first over the view tree, returning the first Button whose text equals the
		// caption, or null when none does.
		if (view instanceof Button && caption.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = find(((ViewGroup) view).getChildAt(i), caption);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}

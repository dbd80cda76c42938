/*
 * Launches LandingActivity twice through the test host. The first launch happens before any
 * sign-up and checks the welcome screen it leads to; the second comes after Host.signUp and checks
 * the intent it starts for the main screen.
 */
package com.vellevia.android;

import android.app.Activity;
import android.content.Intent;

import com.vellevia.android.base.ActWelcome;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start from the launcher: the welcome screen while signed out, the main screen once signed in. */
@RunWith(AppRunner.class)
public class LandingActivityTest {

	@Test
	public void theLauncherStartLeadsToWelcomeThenOnceSignedInToTheMainScreen() throws Exception {
		Host.prepare();
		Activity welcome = Host.launch(startFromLauncher());
		assertEquals(ActWelcome.class, welcome.getClass());
		String screen = Host.screen(welcome);
		// The screen's text must include the connect-by-email string; the whole screen text is the
		// failure message.
		assertTrue(screen, screen.contains(welcome.getString(R.string.v2_welcome_connect_email)));

		Host.signUp("Ann", "start", "secret-1");
		Intent next = startFromLauncher();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The main screen must start a cleared task, so that it becomes the task's only screen.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	/** Launches LandingActivity as the launcher does; the screen it starts. */
	private static Intent startFromLauncher() {
		Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LandingActivity.class));
		// The intent LandingActivity started, or null if it started nothing within 3 seconds.
		return Host.nextStarted(3000);
	}
}

package com.vellevia.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.vellevia.android.base.ActWelcome;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: the launcher's LandingActivity, and an app URL that the system hands to ActRouter. */
@RunWith(AppRunner.class)
public class LandingActivityTest {

	@Before
	public void setUp() {
		Host.prepare();
	}

	@Test
	public void signedOutStartShowsTheWelcomeScreen() {
		Activity welcome = Host.launch(startFromLauncher());

		assertEquals(ActWelcome.class, welcome.getClass());
		String screen = Host.screen(welcome);
		assertTrue(screen, screen.contains(welcome.getString(R.string.v2_welcome_connect_email)));
	}

	@Test
	public void signedInStartOpensTheMainScreen() throws Exception {
		Host.signUp("Ann", "start", "secret-1");

		Intent next = startFromLauncher();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	@Test
	public void signedOutAppUrlLeadsToTheWelcomeScreen() {
		Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tt://static/termsOfServices"))
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()));

		Intent next = Host.nextStarted(3000);
		assertEquals(ActWelcome.class.getName(), next.getComponent().getClassName());
	}

	/** Launches LandingActivity as the launcher does; the screen it starts. */
	private static Intent startFromLauncher() {
		Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LandingActivity.class));
		return Host.nextStarted(3000);
	}
}

/*
 * Checks that a session the server no longer knows ends the login, whether the failing call came
 * from the background or from a screen. Ann signs up, then her token is logged out on the server
 * through another device. A push-registration broadcast makes a background call that must clear
 * the login and broadcast the logout action, and a support message sent from a screen must lead to
 * ActWelcome. The last test schedules the same APICall twice within its delay and expects one run.
 */
package com.vellevia.android.base.scheduling;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.vellevia.android.R;
import com.vellevia.android.base.ActWelcome;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.OtherDevice;
import com.vellevia.models.UpdateProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Scheduler's calls: a session that the server no longer knows (code "3") logs the user out. */
@RunWith(AppRunner.class)
public class SchedulerTest {

	private Application app;
	private UpdateProfile ann;

	@Before
	public void signIn() throws Exception {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		ann = Host.signUp("Ann", "session", "secret1");
	}

	/** The session ends on the server, e.g. after a password reset on another phone. */
	private void sessionEnds() throws Exception {
		// The server forgets this token while the device still holds it, so the device's next call
		// is refused with code "3".
		OtherDevice.call("User.logout", "uId", ann.getVelleviaId(), "accessToken", ann.getAccessToken());
	}

	@Test
	public void expiredSessionInABackgroundCallLogsOut() throws Exception {
		sessionEnds();
		// the push registration is sent to the server in the background
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
				.putExtra("registration_id", "APA91-x"));
		// Both must hold within 10 s: the login cleared and the logout broadcast seen.
		assertTrue(Host.waitUntil(() -> !VelleviaSharedPreferences.isLoggedIn(app) && logoutTold(), 10000));
	}

	/** The screens were told of the logout. */
	private boolean logoutTold() {
		// Scans every broadcast sent so far; any one with the logout action is enough.
		for (Intent sent : Host.broadcasts()) {
			if ("com.android.vellevia.BROADCAST_MESSAGE_LOGOUT".equals(sent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void expiredSessionOnAScreenGoesToTheWelcomeScreen() throws Exception {
		// The screen is opened before the session ends, so it is shown signed in.
		Activity support = Host.open("tt://support", 5000);
		sessionEnds();
		((EditText) support.findViewById(R.id.subject)).setText("Sound");
		((EditText) support.findViewById(R.id.message)).setText("No sound on playback.");
		// Sending makes the call that meets the ended session.
		support.findViewById(R.id.btn_send).performClick();

		Intent next = Host.nextStarted(10000);
		assertEquals(ActWelcome.class.getName(), next.getComponent().getClassName());
		assertTrue(Host.waitUntil(() -> !VelleviaSharedPreferences.isLoggedIn(app), 5000));
	}

	@Test
	public void aCallRescheduledBeforeItRunsRunsOnce() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		// The call only counts its runs, so the result shows how often the Scheduler ran it.
		Scheduler.APICall refresh = new Scheduler.APICall() {
			@Override
			protected void _run() { runs.incrementAndGet(); }
		};
		Scheduler.schedule(refresh, 300);
		// Scheduled again before its 300 ms have passed; after a full second, enough for both, the
		// count must still be 1, not 2.
		Scheduler.schedule(refresh, 300);
		Thread.sleep(1000);
		assertEquals(1, runs.get());
	}
}

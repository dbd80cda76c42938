/*
 * Both tests start from a fresh sign-up whose profile keeps the user id and access token, so
 * OtherDevice can call the server as that user. One test logs out through My Account's confirm
 * dialog. The other ends the session on the server, then lets the phone screen's next request meet
 * the refusal. assertSignedOut checks the same end state for both.
 */
package com.vellevia.android.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.OtherDevice;
import com.vellevia.models.UpdateProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Logging out (LogoutTask): asked for on My Account, and forced when the server answers that the
 * session is no longer valid (error "3"); both end on the welcome screen, signed out.
 */
@RunWith(AppRunner.class)
public class LogoutTest {

	private UpdateProfile profile;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		profile = Host.signUp("Ann", "logout", "secret-1");
	}

	@Test
	public void logoutFromMyAccountEndsTheSession() throws Exception {
		// The profile route opens My Account, whose logout button asks for confirmation first.
		Activity account = Host.open("tt://profile", 5000);
		account.findViewById(R.id.btn_logout).performClick();
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);

		assertSignedOut(Host.nextStarted(10000));
		// The server no longer takes the session's token.
		assertEquals("3", OtherDevice.call("User.getProfile", "uId", profile.getVelleviaId(), "accessToken", profile.getAccessToken())
				.getJSONObject("error").getString("errorCode"));
	}

	@Test
	public void anExpiredSessionForcesTheLogout() throws Exception {
		ActRegisterPhoneDefinition screen = Host.open("tt://registerPhone", 5000);
		// The session ends on the server while the screen is open (as after a logout on another device).
		OtherDevice.call("User.logout", "uId", profile.getVelleviaId(), "accessToken", profile.getAccessToken());
		((EditText) screen.findViewById(R.id.field_phone_number)).setText("2025550123");
		screen.findViewById(R.id.button).performClick();
		// As in the phone registration test, the negative button approves the number, which sends
		// the request the server refuses.
		Host.answerDialog(DialogInterface.BUTTON_NEGATIVE);

		assertSignedOut(Host.nextStarted(10000));
	}

	private static void assertSignedOut(Intent next) {
		assertEquals(ActWelcome.class.getName(), next.getComponent().getClassName());
		assertFalse(VelleviaSharedPreferences.isLoggedIn(RuntimeEnvironment.getApplication()));
		// Besides the login flag, logout clears the stored user id to a blank value.
		assertEquals("", VelleviaSharedPreferences.getUId(RuntimeEnvironment.getApplication()));
	}
}

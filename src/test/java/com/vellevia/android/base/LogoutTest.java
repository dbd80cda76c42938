package com.vellevia.android.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.models.UpdateProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
	public void logoutFromMyAccountEndsTheSession() {
		Activity account = Host.open("tt://profile", 5000);
		account.findViewById(R.id.btn_logout).performClick();
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);

		assertSignedOut(Host.nextStarted(10000));
		try {
			DataHandler.wb_getProfile(profile.getVelleviaId(), profile.getAccessToken(), account, false);
			fail("the server still takes the token");
		} catch (Exception e) {
			assertEquals("3", ((BusinessException) e).getErrorCode());
		}
	}

	@Test
	public void anExpiredSessionForcesTheLogout() throws Exception {
		// The session ends on the server (as after a password change on another device).
		DataHandler.wb_logout(profile.getVelleviaId(), profile.getAccessToken());
		ActRegisterPhoneDefinition screen = Host.open("tt://registerPhone", 5000);
		((EditText) screen.findViewById(R.id.field_phone_number)).setText("2025550123");
		screen.findViewById(R.id.button).performClick();
		Host.answerDialog(DialogInterface.BUTTON_NEGATIVE);

		assertSignedOut(Host.nextStarted(10000));
	}

	private static void assertSignedOut(Intent next) {
		assertEquals(ActWelcome.class.getName(), next.getComponent().getClassName());
		assertFalse(VelleviaSharedPreferences.isLoggedIn(RuntimeEnvironment.getApplication()));
		assertNull(VelleviaSharedPreferences.getUserProfile(RuntimeEnvironment.getApplication()));
	}
}

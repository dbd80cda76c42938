/*
 * Helpers the sign-in tests call instead of repeating steps. welcome() goes through the launcher
 * route to the welcome screen. onServer() creates an account through OtherDevice, so this app's
 * preferences stay signed out. dialogShows() reads the dialog that Host reports.
 */
package com.vellevia.android.base;

import android.content.Intent;

import com.vellevia.android.LandingActivity;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.OtherDevice;

import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** What the sign-in tests share: the welcome screen as the launcher reaches it, and accounts made elsewhere. */
final class Accounts {

	private Accounts() {
	}

	/** Starts the app from the launcher while signed out and shows the welcome screen it opens. */
	static ActWelcome welcome() {
		Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LandingActivity.class));
		// The launcher route starts the welcome screen itself; launching the intent it started is
		// what hands that screen back.
		return Host.launch(Host.nextStarted(3000));
	}

	/** An account registered on another device, so signed out on this one; its e-mail. */
	static String onServer(String password) throws Exception {
		// Eight characters of a random UUID make each call ask for an address that is unlikely to
		// exist yet.
		String email = "known." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		String session = OtherDevice.call("Session.signUp").getJSONObject("data").getString("session");
		OtherDevice.call("Session.userRegisterOneStep", "sessionId", session, "email", email,
				"password", DataHandler.hashPassword(password), "firstName", "Ann", "lastName", "Lee");
		return email;
	}

	/** True when the dialog shown last is showing and holds the text. */
	static boolean dialogShows(String text) {
		String dialog = Host.dialog();
		return dialog != null && dialog.contains(text);
	}
}

package com.vellevia.android.base;

import android.content.Intent;

import com.vellevia.android.LandingActivity;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.host.Host;

import org.robolectric.RuntimeEnvironment;

/** What the sign-in tests share: the welcome screen as the launcher reaches it, and accounts made elsewhere. */
final class Accounts {

	private Accounts() {
	}

	/** Starts the app from the launcher while signed out and shows the welcome screen it opens. */
	static ActWelcome welcome() {
		Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LandingActivity.class));
		return Host.launch(Host.nextStarted(3000));
	}

	/** An account that exists on the server, signed out on this device (as after signing up on another one); its e-mail. */
	static String onServer(String password) throws Exception {
		String email = Host.signUp("Ann", "known", password).getEmail();
		StaticTools.logout(RuntimeEnvironment.getApplication());
		VelleviaSharedPreferences.logout(RuntimeEnvironment.getApplication());
		return email;
	}

	/** True when the dialog shown last is showing and holds the text. */
	static boolean dialogShows(String text) {
		String dialog = Host.dialog();
		return dialog != null && dialog.contains(text);
	}
}

package com.vellevia.android.scratch15;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.vellevia.android.LandingActivity;
import com.vellevia.android.base.tools.ContactServices;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.PhoneContacts;
import com.vellevia.android.sqlite.Providers;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class ProbeContactsTest {
	@Test
	public void probe() throws Exception {
		LocalServer server = Host.prepare();
		Application app = RuntimeEnvironment.getApplication();
		PhoneContacts phone = PhoneContacts.install();
		Host.signUp("Bob", "bob", "pw1234");
		String bobMail = VelleviaSharedPreferences.getEmail(app);
		Host.signUp("Ann", "ann", "secret1");
		phone.add("Bob Builder", bobMail, "+1 555 123 4567");
		phone.add("Dora Explorer", "dora" + System.nanoTime() + "@example.com");
		Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LandingActivity.class));
		Intent main = Host.nextStarted(3000);
		System.out.println("PROBE main " + main);
		Host.launch(main);
		Host.waitUntil(() -> !VelleviaSharedPreferences.isContactListChanged(app), 15000);
		Host.waitUntil(() -> false, 3000);
		Cursor c = app.getContentResolver().query(Providers.URI_LOCAL_CONTACTS, null, null, null, null);
		System.out.println("PROBE local " + DatabaseUtils.dumpCursorToString(c));
		c = app.getContentResolver().query(Providers.URI_VELLEVIA_FRIENDS, null, null, null, null);
		System.out.println("PROBE friends " + DatabaseUtils.dumpCursorToString(c));
		c = ContactServices.queryDatabase(ContactServices.USER_ENUM_MODE.SELECT_RECIPIENTS, "Dora");
		System.out.println("PROBE query " + (c == null ? null : DatabaseUtils.dumpCursorToString(c)));
	}
}

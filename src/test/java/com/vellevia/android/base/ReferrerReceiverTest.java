/*
 * Checks how the app reacts to two system broadcasts: an install referrer whose utm_content holds
 * a collect link, and a package-replaced event. The referrer test sends a gift by e-mail from
 * another device, takes the link from the local server's outbox and broadcasts it as the referrer.
 * It then signs the recipient up and walks the launcher path through LandingActivity to
 * MainActivity. The conversation of that gift must open once and not on the next launch, while a
 * referrer from another utm_source opens nothing. The package test removes a stored preference and
 * waits for the refresh to write it back.
 */
package com.vellevia.android.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.vellevia.android.LandingActivity;
import com.vellevia.android.MainActivity;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.conversation_single.SingleConversationActivityCursor;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.OtherDevice;
import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The install referrer (a collect link the store hands over at install, opened once by the main screen) and the package events. */
@RunWith(AppRunner.class)
public class ReferrerReceiverTest {

	/**
	 * The local server that Host.prepare returns for each test; its outbox is read to find the
	 * e-mail the app's server sent.
	 */
	private LocalServer server;
	private Application app;

	@Before
	public void start() {
		server = Host.prepare();
		app = RuntimeEnvironment.getApplication();
	}

	private void installReferrer(String referrer) {
		// setPackage aims the broadcast at the app itself so its own receiver gets it; the
		// referrer string travels in the "referrer" extra.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer));
		// Idling the main looper runs the receiver now, so the referrer has been handled before
		// the sign-up that follows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The main screen as the launcher reaches it for a signed-in user; the screen it opens next, if any. */
	private Intent mainScreenOpens(long waitMillis) {
		Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LandingActivity.class));
		// For a signed-in user LandingActivity must hand on to MainActivity within 3 s, or the
		// assertion below fails.
		Intent main = Host.nextStarted(3000);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		Host.launch(main);
		// A null result means no screen was started within waitMillis; the once-only check relies
		// on this.
		return Host.nextStarted(waitMillis);
	}

	@Test
	public void collectLinkOfTheInstallIsOpenedOnceAfterSignUp() throws Exception {
		UpdateProfile ann = Host.signUp("Ann", "gift", "secret1");
		// nanoTime makes the address unique, so only the mail sent in this test matches the prefix
		// checked below.
		String carl = "carl." + System.nanoTime() + "@example.com";
		String threadId = OtherDevice.send(ann, 111, "email", carl, "{}").getString("threadId");
		String link = null;
		for (String mail : server.outbox()) {
			if (mail.startsWith("E-mail to " + carl + ":")) {
				link = mail.substring(mail.indexOf("https://"));
			}
		}

		// Carl installs the app from the link of the e-mail, then signs up
		installReferrer("utm_source=vellevia&utm_medium=email&utm_content=" + Uri.encode(link));
		// Sign-up comes after the referrer, so the link has to be kept until the new user's first
		// main screen.
		Host.signUp("Carl", "carl", "pw1234");
		Intent opened = mainScreenOpens(8000);
		assertEquals(SingleConversationActivityCursor.class.getName(), opened.getComponent().getClassName());
		assertEquals(threadId, opened.getStringExtra("threadId"));

		// A second launch waits 2 s and gets no screen: the link is opened only once.
		assertNull(mainScreenOpens(2000));
	}

	@Test
	public void referrerOfAnotherSourceOpensNothing() throws Exception {
		// The content is a well-formed collect link, so only utm_source=ads decides that nothing
		// opens.
		installReferrer("utm_source=ads&utm_content=" + Uri.encode("https://gifts.example/tt/collect/tr1/c0de/5160"));
		Host.signUp("Carl", "campaign", "pw1234");
		assertNull(mainScreenOpens(2000));
	}

	@Test
	public void packageEventRefreshesAProfileWithoutPlaybackFormat() throws Exception {
		Host.signUp("Ann", "updated", "secret1");
		// an install updated from a version that kept no playback format
		SharedPreferences prefs = app.getSharedPreferences("ZenlaVo", Context.MODE_PRIVATE);
		// commit writes at once, unlike apply, so the check on the next line already sees the key
		// gone.
		prefs.edit().remove("playbackZipExtension").commit();
		assertFalse(VelleviaSharedPreferences.isPlaybackZipExtensionSet());

		// the system's broadcast names the package in its data, which Robolectric's manifest filters leave out
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED));
		// read from the store: the refresh reloads the app's preferences on its own thread meanwhile
		assertTrue(Host.waitUntil(() -> prefs.getString("playbackZipExtension", null) != null, 10000));
	}
}

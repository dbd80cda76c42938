/*
 * A Robolectric test that builds an explicit intent for ContactViewNotifier carrying a contact
 * lookup URI and checks that the package manager resolves it as a service. It then runs the
 * service on that intent and expects the first log line under the ContactViewNotifier tag to name
 * the URI.
 */
package com.vellevia.integrations.contacts;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.vellevia.android.host.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The service that the contacts app tells when the user views a contact. */
@RunWith(AppRunner.class)
public class ContactViewNotifierTest {

	@Test
	public void viewedContactIsReported() {
		Application app = RuntimeEnvironment.getApplication();
		Intent viewed = new Intent().setClassName(app.getPackageName(), ContactViewNotifier.class.getName())
				.setData(Uri.parse("content://com.android.contacts/contacts/lookup/0r1/7"));
		// the contacts app reaches it through the manifest
		assertNotNull(app.getPackageManager().resolveService(viewed, 0));

		// handleIntent runs onHandleIntent on the test thread, so the log line is written before
		// the next line reads it.
		Robolectric.buildIntentService(ContactViewNotifier.class, viewed).create().handleIntent();
		assertEquals("Contact opened: content://com.android.contacts/contacts/lookup/0r1/7", ShadowLog.getLogsForTag("ContactViewNotifier").get(0).msg);
	}
}

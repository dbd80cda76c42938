/*
 * Checks that inviting a chosen address-book contact starts the manual invite screen and that this
 * screen hands the address to a mail app. The test registers a fake mail activity with
 * Robolectric's package manager, reuses DirectInvitationsTest to open and select, then follows
 * each started intent in turn and launches it by hand.
 */
package com.vellevia.android.manual_invite;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.vellevia.android.R;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.invite_friends.DirectInvitationsActivity;
import com.vellevia.android.invite_friends.DirectInvitationsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Manual invitations: with a mail app on the device, the invitation also opens it, addressed to the chosen people. */
@RunWith(AppRunner.class)
public class ManualInviteTest {

	@Test
	public void invitingOpensTheMailAppForTheChosenAddresses() throws Exception {
		Host.prepare();
		// A component that accepts ACTION_SENDTO with the mailto scheme and the default category,
		// so an intent resolver looking for a mail app finds one.
		ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(mailApp);
		IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
		mailto.addCategory(Intent.CATEGORY_DEFAULT);
		mailto.addDataScheme("mailto");
		packages.addIntentFilterForActivity(mailApp, mailto);

		String dora = "dora." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		DirectInvitationsActivity invitations = DirectInvitationsTest.openWithAddressBook(dora);
		DirectInvitationsTest.row(invitations, "Dora Explorer").findViewById(R.id.linearLayout_first_row_contact_info).performClick();
		invitations.findViewById(R.id.textView_invite).performClick();

		// The first activity started after the invite tap must be ManualInviteActivityNew,
		// carrying the INTENT_ASK_DIRECT extra.
		Intent manual = Host.nextStarted(10000);
		assertEquals(ManualInviteActivityNew.class.getName(), manual.getComponent().getClassName());
		assertTrue(manual.hasExtra(ManualInviteActivityNew.INTENT_ASK_DIRECT));
		// The manual screen runs only when launched here; launching it is what starts the mail
		// intent read next.
		Activity screen = Host.launch(manual);

		Intent mail = Host.nextStarted(5000);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		// The chosen address goes into bcc, Uri-encoded, right after "mailto:?".
		assertTrue(mail.getData().toString().startsWith("mailto:?bcc=" + android.net.Uri.encode(dora)));
		assertTrue(screen.isFinishing());
		// Having opened the mail app, the screen finishes and reports RESULT_OK to its caller.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}
}

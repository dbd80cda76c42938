package com.vellevia.android.settings;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.ActWebViewAuthentication;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.help.SupportActivity;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.models.UpdateProfile;
import com.vellevia.models.UserSettings;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (tt://settings): notification switches, password change, the links and help rows. */
@RunWith(AppRunner.class)
public class SettingsTest {

	/**
	 * The server is read for the account's stored settings and password hash, keyed by me's
	 * e-mail.
	 */
	private LocalServer server;
	private UpdateProfile me;

	@Before
	public void signIn() throws Exception {
		server = Host.prepare();
		me = Host.signUp("Sam", "settings", "secret1");
	}

	/** The settings screen as ActRouter starts it for tt://settings, kept with its controller to pause it. */
	private ActivityController<SettingsActivity> open() {
		Host.launch(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("tt://settings")).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		Intent settings = Host.nextStarted(5000);
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// The screen is built from the routed intent rather than launched through Host, so the
		// controller stays at hand; setup runs the activity up to resumed.
		return Robolectric.buildActivity(SettingsActivity.class, settings).setup();
	}

	/**
	 * Scans only the direct children and returns the first TextView whose text equals the title,
	 * or null. Waits use the null to tell when the rows have loaded.
	 */
	private static TextView row(SettingsActivity screen, String title) {
		ViewGroup rows = (ViewGroup) screen.findViewById(R.id.notifications_container);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i) instanceof TextView && title.equals(((TextView) rows.getChildAt(i)).getText().toString())) {
				return (TextView) rows.getChildAt(i);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Boolean> serverSettings() {
		// The account's "settings" entry is cast to a map of names to booleans without a check.
		return (Map<String, Boolean>) server.account(me.getEmail()).get("settings");
	}

	@Test
	public void notificationSwitchIsSavedWhenLeaving() {
		ActivityController<SettingsActivity> controller = open();
		SettingsActivity screen = controller.get();
		assertTrue(Host.waitUntil(() -> row(screen, "News and offers by e-mail") != null, 10000));
		// The newsletter setting starts off on the server, so a true value later can only come
		// from the tap.
		assertEquals(false, serverSettings().get("newsletter"));

		row(screen, "News and offers by e-mail").performClick();
		row(screen, "New messages").performClick();
		// The taps send nothing to the server by themselves; pausing the screen sends them. The
		// wait expects newsletter on and new messages off, and notify_birthdays, which was not
		// touched, must still be true.
		controller.pause();
		assertTrue(Host.waitUntil(() -> serverSettings().get("newsletter") && !serverSettings().get("notify_new_message"), 10000));
		assertEquals(true, serverSettings().get("notify_birthdays"));
	}

	@Test
	public void offlineSwitchDoesNotChangeAndReconnectKeepsOneSetOfSwitches() {
		SettingsActivity screen = open().get();
		assertTrue(Host.waitUntil(() -> row(screen, "New messages") != null, 10000));
		// The test goes offline only after the rows are shown, so the tap meets the no-internet
		// path and not a loading screen.
		Host.goOffline();

		TextView row = row(screen, "New messages");
		row.performClick();
		assertTrue(Host.dialog().contains(screen.getString(R.string.v2_nointernet_title)));
		// Each row's tag holds its UserSettings.Setting. A value that is still true and isSaved
		// still true mean the tap changed nothing and leaving would send nothing.
		UserSettings.Setting setting = (UserSettings.Setting) row.getTag();
		assertTrue("the switch stays on", setting.getValue());
		assertTrue("nothing to send on leaving", setting.isSaved());
		// back online, the switches are there once
		Host.answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);
		Host.goOnline();
		ViewGroup switches = (ViewGroup) screen.findViewById(R.id.notifications_container);
		// assertFalse on a 3000 wait requires the count never to pass 8, so reconnecting must not
		// add a second set of switches.
		assertFalse(Host.waitUntil(() -> switches.getChildCount() > 8, 3000));
		assertEquals(8, switches.getChildCount());
	}

	@Test
	public void passwordChangeChecksTheFormAndTheCurrentPassword() {
		SettingsActivity screen = open().get();
		View form = screen.findViewById(R.id.reset_password_form);
		TextView error = (TextView) screen.findViewById(R.id.reset_password_error);
		assertEquals(View.GONE, form.getVisibility());
		screen.findViewById(R.id.reset_password_title).performClick();
		assertEquals(View.VISIBLE, form.getVisibility());

		// Empty fields are checked first, before anything is sent.
		screen.findViewById(R.id.reset_password_button).performClick();
		assertEquals(screen.getString(R.string.settings_reset_password_error_empty_fields), error.getText().toString());

		// New passwords that differ are refused on the screen, before the current password is
		// checked.
		fill(screen, "secret1", "newpass1", "newpass2");
		screen.findViewById(R.id.reset_password_button).performClick();
		assertEquals(screen.getString(R.string.settings_reset_password_error_new_are_not_same), error.getText().toString());

		// A wrong current password is reported only after the server answers, hence the wait. The
		// stored hash must still be that of secret1.
		fill(screen, "wrong", "newpass1", "newpass1");
		screen.findViewById(R.id.reset_password_button).performClick();
		String wrong = screen.getString(R.string.settings_reset_password_error_wrong_current_password);
		assertTrue(Host.waitUntil(() -> wrong.equals(error.getText().toString()), 10000));
		assertEquals(DataHandler.hashPassword("secret1"), server.account(me.getEmail()).get("password"));

		// On success a dialog appears, the stored hash becomes that of newpass1, and the form is
		// hidden with its fields cleared.
		fill(screen, "secret1", "newpass1", "newpass1");
		screen.findViewById(R.id.reset_password_button).performClick();
		String done = screen.getString(R.string.settings_reset_password_success_title);
		assertTrue(Host.waitUntil(() -> Host.dialog() != null && Host.dialog().contains(done), 10000));
		assertEquals(DataHandler.hashPassword("newpass1"), server.account(me.getEmail()).get("password"));
		assertEquals(View.GONE, form.getVisibility());
		assertEquals("", ((EditText) screen.findViewById(R.id.reset_password_field_old)).getText().toString());
	}

	/**
	 * Fills the three fields in order: current, new, and new repeated.
	 */
	private static void fill(SettingsActivity screen, String old, String new1, String new2) {
		((EditText) screen.findViewById(R.id.reset_password_field_old)).setText(old);
		((EditText) screen.findViewById(R.id.reset_password_field_new_1)).setText(new1);
		((EditText) screen.findViewById(R.id.reset_password_field_new_2)).setText(new2);
	}

	@Test
	public void rowsOpenTheirScreens() {
		SettingsActivity screen = open().get();
		// (the blocked friends, FAQ and known issues rows: ManageBlockedTest, HelpTest)
		assertEquals(SupportActivity.class.getName(), tap(screen, R.id.help_support).getComponent().getClassName());

		Intent twitter = tap(screen, R.id.social_twitter);
		assertEquals(ActWebViewAuthentication.class.getName(), twitter.getComponent().getClassName());
		// The social row opens the web view screen with its URL in the INTENT_VELLEVIA_URI extra.
		assertEquals("http://twitter.com/sample_app", twitter.getStringExtra("INTENT_VELLEVIA_URI"));
		Intent about = tap(screen, R.id.about);
		assertEquals(screen.getString(R.string.about_url), about.getStringExtra("INTENT_VELLEVIA_URI"));
		assertEquals(screen.getString(R.string.about_current_title), about.getStringExtra("title"));

		Host.goOffline();
		screen.findViewById(R.id.help_support).performClick();
		// Offline, the support row starts nothing and shows a dialog instead. The started activity
		// is read at once, without waiting.
		assertNull("support needs the network", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNotNull(Host.dialog());
	}

	/**
	 * Taps the view and returns the activity intent that the tap started, waiting up to 3000.
	 */
	private static Intent tap(SettingsActivity screen, int id) {
		screen.findViewById(id).performClick();
		return Host.nextStarted(3000);
	}
}

/*
 * Each test starts from a signed-out launch of the welcome screen, using either a bad address or
 * one that Accounts.onServer registered elsewhere. The other-account button reveals the fields.
 * The e-mail field is submitted with the keyboard's next action and the password field with the
 * done action. Outcomes are read from the dialog, the stored login state, the local server's
 * outbox, and whether any new screen starts within a short wait.
 */
package com.vellevia.android.base;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.vellevia.android.MainActivity;
import com.vellevia.android.R;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The welcome screen, reached from the launcher while signed out: the e-mail check that asks for the
 * password (an unknown one leads to sign-up: ActSignupCustomTest), the login, a wrong password, an
 * invalid address, the forgot-password mail, and the FAQ.
 */
@RunWith(AppRunner.class)
public class ActWelcomeTest {

	/**
	 * One password serves both the account and the right login; the wrong attempt prefixes it with
	 * "not-" so that it always differs.
	 */
	private static final String PASSWORD = "secret-1";

	private LocalServer server;

	@Before
	public void setUp() {
		server = Host.prepare();
	}

	@Test
	public void knownEmailAsksForThePasswordAndLogsInOnlyWithTheRightOne() throws Exception {
		String email = Accounts.onServer(PASSWORD);
		ActWelcome welcome = Accounts.welcome();
		typeEmail(welcome, email);
		View password = welcome.findViewById(R.id.custom_account_password_edit_text);
		// A known address makes the password field visible once the server check answers.
		assertTrue(Host.waitUntil(() -> password.getVisibility() == View.VISIBLE, 10000));

		typePassword(welcome, "not-" + PASSWORD);
		assertTrue(Host.waitUntil(() -> Accounts.dialogShows("Wrong e-mail or password"), 10000));
		assertFalse(VelleviaSharedPreferences.isLoggedIn(welcome));
		// A null from nextStarted after a short wait shows that the failed login started no
		// screen.
		assertEquals(null, Host.nextStarted(500));

		// Pasted with line breaks: they are dropped and the form is sent.
		EditText field = welcome.findViewById(R.id.custom_account_password_edit_text);
		field.setText(PASSWORD + "\n\n");
		// The field now holds the bare password, which shows both line breaks were removed before
		// the form was sent.
		assertEquals(PASSWORD, field.getText().toString());
		Intent next = Host.nextStarted(10000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(VelleviaSharedPreferences.isLoggedIn(welcome));
		// The stored profile is that of the account registered elsewhere, so the login used the
		// typed address.
		assertEquals(email, VelleviaSharedPreferences.getUserProfile(welcome).getEmail());
	}

	@Test
	public void invalidEmailIsRefusedOnTheScreen() {
		ActWelcome welcome = Accounts.welcome();
		typeEmail(welcome, "not-an-address");

		// An address with no at sign is refused with the e-mail error dialog, and no screen
		// starts.
		assertTrue(Host.waitUntil(() -> Accounts.dialogShows(welcome.getString(R.string.v2_email_error)), 5000));
		assertEquals(null, Host.nextStarted(500));
	}

	@Test
	public void forgotPasswordAsksForAConnectionOfflineAndSendsTheResetMailOnline() throws Exception {
		String email = Accounts.onServer(PASSWORD);
		ActWelcome welcome = Accounts.welcome();
		typeEmail(welcome, email);
		View forgot = welcome.findViewById(R.id.forgot_password);
		// The forgot-password link appears once the address is known, like the password field.
		assertTrue(Host.waitUntil(() -> forgot.getVisibility() == View.VISIBLE, 10000));

		Host.goOffline();
		forgot.performClick();
		assertTrue(Host.waitUntil(() -> Accounts.dialogShows(welcome.getString(R.string.v2_nointernet_message)), 5000));
		// Reset mails appear in the outbox as entries that begin with "E-mail to", the address and
		// ": reset"; offline, none was sent.
		assertFalse(server.outbox().stream().anyMatch(m -> m.startsWith("E-mail to " + email + ": reset")));

		Host.goOnline();
		forgot.performClick();
		assertTrue(Host.waitUntil(() -> Accounts.dialogShows(welcome.getString(R.string.forgot_password_confirmation_title)), 10000));
		// Back online, the same click sends the mail and shows the confirmation dialog.
		assertTrue(server.outbox().stream().anyMatch(m -> m.startsWith("E-mail to " + email + ": reset")));
	}

	@Test
	public void faqShowsTheQuestionsFromTheHelpHost() {
		ActWelcome welcome = Accounts.welcome();
		welcome.findViewById(R.id.more_info_btn).performClick();

		Intent next = Host.nextStarted(3000);
		assertEquals(ActWelcomeFaq.class.getName(), next.getComponent().getClassName());
		ActWelcomeFaq faq = Host.launch(next);
		// The list becomes visible once the questions are loaded, and only then is the screen text
		// checked.
		assertTrue(Host.waitUntil(() -> faq.findViewById(android.R.id.list).getVisibility() == View.VISIBLE, 10000));
		// A question of the help host's FAQ (the server's catalogue.json).
		assertTrue(Host.screen(faq).contains("How do I send a vellevia?"));
	}

	@Test
	public void facebookSignInThatIsRefusedLeavesTheWelcomeScreenUsable() {
		ActWelcome welcome = Accounts.welcome();
		View facebook = welcome.findViewById(R.id.btn_facebook);
		facebook.performClick();

		// The sign-in service refuses (no session opens): the button comes back and nobody is signed in.
		assertTrue(Host.waitUntil(facebook::isClickable, 5000));
		assertFalse(VelleviaSharedPreferences.isLoggedIn(welcome));
		// Besides not being signed in, the refused sign-in starts no screen.
		assertEquals(null, Host.nextStarted(500));
	}

	private static void typeEmail(ActWelcome welcome, String email) {
		// The e-mail field is only reachable after the other-account button is tapped.
		welcome.findViewById(R.id.btn_other).performClick();
		EditText field = (EditText) welcome.findViewById(R.id.custom_account_email_edit_text);
		field.setText(email);
		field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
	}

	private static void typePassword(ActWelcome welcome, String password) {
		EditText field = (EditText) welcome.findViewById(R.id.custom_account_password_edit_text);
		field.setText(password);
		// The done action sends the login with the typed address and password.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}
}

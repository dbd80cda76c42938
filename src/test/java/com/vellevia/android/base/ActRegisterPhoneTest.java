/*
 * Each test signs up a fresh user, opens the phone screen, types a number and approves the confirm
 * dialog. It then launches the confirmation screen from the intent the app started. The code is
 * read back from the local server's outbox, where the newest SMS to the formatted number carries
 * it. Robolectric delivers no activity results between screens, so the confirmation's result is
 * passed to the definition screen by hand.
 */
package com.vellevia.android.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Phone registration as tt://registerPhone opens it for a signed-in user: the number, the code the
 * server texts (its outbox), a wrong code and a resent one.
 */
@RunWith(AppRunner.class)
public class ActRegisterPhoneTest {

	private LocalServer server;
	private String email;

	@Before
	public void setUp() throws Exception {
		server = Host.prepare();
		email = Host.signUp("Ann", "phone", "secret-1").getEmail();
	}

	@Test
	public void theTextedCodeRegistersThePhone() {
		String number = number();
		ActRegisterPhoneDefinition definition = Host.open("tt://registerPhone", 5000);
		Intent confirmationIntent = requestCode(definition, number);
		ActRegisterPhoneConfirmation confirmation = Host.launch(confirmationIntent);
		// The confirmation screen shows the typed number with the prefix the app adds: a typed n
		// is shown as "+1-" followed by n.
		String phone = "+1-" + number;
		assertEquals(phone, ((TextView) confirmation.findViewById(R.id.phone)).getText().toString());

		verify(confirmation, lastCode(phone));

		assertTrue(Host.waitUntil(confirmation::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(confirmation).getResultCode());
		// Handing the confirmation's OK result to the definition screen is what makes that screen
		// finish too.
		shadowOf(definition).receiveResult(confirmationIntent, Activity.RESULT_OK, null);
		assertTrue(definition.isFinishing());
		assertEquals(phone, server.account(email).get("phone"));
	}

	@Test
	public void wrongCodeIsRefusedAndResendTextsTheCodeAgain() {
		String number = number();
		ActRegisterPhoneDefinition definition = Host.open("tt://registerPhone", 5000);
		definition.findViewById(R.id.button).performClick();
		// Clicking with the field still empty shows the number-required message instead of
		// starting the confirmation.
		assertTrue(Accounts.dialogShows(definition.getString(R.string.v2_register_phone_definition_number_required)));

		ActRegisterPhoneConfirmation confirmation = Host.launch(requestCode(definition, number));
		String phone = "+1-" + number;
		String code = lastCode(phone);
		// The wrong code only has to differ from the texted one: "1111" when the texted code is
		// "0000", and "0000" otherwise.
		verify(confirmation, code.equals("0000") ? "1111" : "0000");
		assertTrue(Host.waitUntil(() -> Accounts.dialogShows("The code is not correct"), 10000));
		assertTrue(!confirmation.isFinishing());

		// The outbox size before the resend is kept, so the next check proves that a new message
		// was added.
		int sent = server.outbox().size();
		confirmation.findViewById(R.id.resend).performClick();
		assertTrue(Host.waitUntil(() -> Accounts.dialogShows(confirmation.getString(R.string.v2_register_phone_confirmation_resend_code_title)), 10000));
		assertTrue(server.outbox().size() > sent);
		// The resent SMS is the newest one in the outbox, and it carries the same code as the
		// first.
		assertEquals(code, lastCode(phone));
		// After a wrong code the server still has no phone on the account.
		assertNull(server.account(email).get("phone"));
	}

	/** Types the number, confirms it and waits for the confirmation screen that the app starts. */
	private static Intent requestCode(ActRegisterPhoneDefinition definition, String number) {
		((EditText) definition.findViewById(R.id.field_phone_number)).setText(number);
		definition.findViewById(R.id.button).performClick();
		// The confirm dialog repeats the typed number before the request is sent.
		assertTrue(Accounts.dialogShows(number));
		// The dialog's buttons are labelled the other way round: the negative one approves.
		Host.answerDialog(DialogInterface.BUTTON_NEGATIVE);
		Intent next = Host.nextStarted(10000);
		assertEquals(ActRegisterPhoneConfirmation.class.getName(), next.getComponent().getClassName());
		return next;
	}

	private static void verify(ActRegisterPhoneConfirmation confirmation, String code) {
		((EditText) confirmation.findViewById(R.id.field_pin)).setText(code);
		confirmation.findViewById(R.id.btn_verify).performClick();
	}

	/**
	 * Scans from the newest outbox entry back, so after a resend the latest SMS to the number
	 * wins; no SMS at all fails the test.
	 */
	private String lastCode(String phone) {
		List<String> outbox = server.outbox();
		for (int i = outbox.size() - 1; i >= 0; i--) {
			if (outbox.get(i).startsWith("SMS to " + phone + ":")) {
				// The pattern keeps only the four digits after "code is", for example "SMS to
				// +1-n: Your code is 4821." gives "4821"; a text without that phrase comes back
				// unchanged.
				return outbox.get(i).replaceAll(".*code is (\\d{4}).*", "$1");
			}
		}
		throw new AssertionError("no SMS to " + phone);
	}

	private static String number() {
		// For a non-negative nanoTime the remainder is below 7000000000, so the result lies from
		// 2000000000 to 8999999999; e.g. 12345678901 gives 5345678901 and then 7345678901.
		return String.valueOf(2000000000L + (System.nanoTime() % 7000000000L));
	}
}

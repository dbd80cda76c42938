package com.vellevia.android.my_account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.ActPhotoChooseOrTake;
import com.vellevia.android.base.ActRegisterPhoneDefinition;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.InternetFetcerJSON;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My account (tt://profile): profile edit and photo, e-mail verification, phone and Facebook rows (its logout: LogoutTest). */
@RunWith(AppRunner.class)
public class MyAccountTest {

	/**
	 * Set again before each test by signIn; every test talks to this server and account.
	 */
	private LocalServer server;
	private UpdateProfile me;

	@Before
	public void signIn() throws Exception {
		server = Host.prepare();
		// Signing up with "Ada" gives the name shown as "Ada Tester".
		me = Host.signUp("Ada", "account", "secret1");
	}

	private MyAccountActivity open() {
		MyAccountActivity screen = Host.open("tt://profile", 5000);
		assertNotNull("tt://profile opens my account", screen);
		return screen;
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The server's stored record for this user, looked up by e-mail, read fresh on each call.
	 */
	private Map<String, Object> account() {
		return server.account(me.getEmail());
	}

	@Test
	public void profileEditAndPhotoAreSavedOnTheServer() throws Exception {
		MyAccountActivity screen = open();
		assertEquals("Ada Tester", text(screen, R.id.field_fullname));
		assertFalse("nothing to save yet", screen.findViewById(R.id.btn_save).isEnabled());

		((EditText) screen.findViewById(R.id.field_fullname)).setText("Nora Lindqvist");
		// One tap on the gender field switches it to female.
		screen.findViewById(R.id.field_gender).performClick();
		assertEquals(screen.getString(R.string.v2_signup_female), text(screen, R.id.field_gender));

		// the photo: the chooser, the gallery's answer, the cropper, back to my account
		screen.findViewById(R.id.field_photo_wrapper).performClick();
		Intent chooserIntent = Host.nextStarted(3000);
		assertEquals(ActPhotoChooseOrTake.class.getName(), chooserIntent.getComponent().getClassName());
		ActPhotoChooseOrTake chooser = Host.launch(chooserIntent);
		chooser.findViewById(R.id.selectFromGalleryBtn).performClick();
		Intent pick = Host.nextStarted(3000);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Host.answerGallery(chooser, pick);
		Intent crop = Host.nextStarted(3000);
		Activity cropper = Host.launch(crop);
		// The cropper's result is handed to the chooser by hand, and the chooser then finishes
		// with RESULT_OK.
		shadowOf(chooser).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// The chooser's result reaches my account only through this call, and only then is save
		// enabled for the photo.
		shadowOf(screen).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		assertTrue(screen.findViewById(R.id.btn_save).isEnabled());

		screen.findViewById(R.id.btn_save).performClick();
		String saved = screen.getString(R.string.v2_act_configuration_profile_save_confirmation_title);
		assertTrue(Host.waitUntil(() -> Host.dialog() != null && Host.dialog().contains(saved), 10000));
		Map<String, Object> account = account();
		// The full name is split at the space: "Nora Lindqvist" becomes first name "Nora" and last
		// name "Lindqvist".
		assertEquals("Nora", account.get("firstName"));
		assertEquals("Lindqvist", account.get("lastName"));
		assertEquals("female", account.get("gender"));
		// The server keeps only whether a photo is set, as a boolean.
		assertEquals(true, account.get("photo"));
		// After a successful save there are no pending changes, so save is disabled again.
		assertFalse(screen.findViewById(R.id.btn_save).isEnabled());
	}

	@Test
	public void backWithUnsavedChangesAsksAndSavesOnYes() {
		MyAccountActivity screen = open();
		((EditText) screen.findViewById(R.id.field_fullname)).setText("Ada Byron");

		screen.onBackPressed();
		assertTrue(Host.dialog().contains(screen.getString(R.string.v4_5_0_my_account_dialog_desc)));
		// No closes the prompt and leaves the edits on screen.
		Host.answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse("No keeps the screen", screen.isFinishing());

		screen.onBackPressed();
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		// Yes saves and closes; the save reaches the server later, so the test polls for the new
		// last name.
		assertTrue(Host.waitUntil(() -> "Byron".equals(account().get("lastName")), 10000));
	}

	@Test
	public void backWithAnInvalidFieldKeepsTheScreenOnYes() {
		MyAccountActivity screen = open();
		((EditText) screen.findViewById(R.id.field_fullname)).setText("");

		screen.onBackPressed();
		// Yes tries to save the invalid name; another dialog then appears, and the screen stays
		// open.
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.waitUntil(() -> Host.dialog() != null, 5000));
		assertFalse("the refused save keeps the edits on screen", screen.isFinishing());
	}

	@Test
	public void verifyEmailSendsTheLink() {
		MyAccountActivity screen = open();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.field_email_btn).getVisibility());

		screen.findViewById(R.id.field_email_btn).performClick();
		assertTrue(Host.waitUntil(() -> Host.dialog() != null, 10000));
		assertTrue(Host.dialog().contains(screen.getString(R.string.v2_act_configuration_profile_verification_confirmation_title)));
		// The most recent outbox message must be the confirmation mail sent to the user's own
		// address.
		assertTrue(last(server.outbox()).startsWith("E-mail to " + me.getEmail() + ": confirm your address"));
	}

	@Test
	public void phoneRowRegistersAndDeregisters() throws Exception {
		MyAccountActivity screen = open();
		assertEquals(screen.getString(R.string.v2_5_act_configuration_connnect_phone), text(screen, R.id.field_phone));

		screen.findViewById(R.id.field_phone_btn).performClick();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		Intent registration = started.intent;
		assertEquals(ActRegisterPhoneDefinition.class.getName(), registration.getComponent().getClassName());
		// The phone screens are started for result with request code 9, which is the code the
		// result below answers.
		assertEquals(9, started.requestCode);

		// the phone screens register the number (the sign-in screens' calls), then return
		String uid = me.getVelleviaId(), token = me.getAccessToken();
		DataHandler.wb_phoneRequestRegistration(uid, token, "306912345678");
		String sms = last(server.outbox());
		// The confirmation code is read as the last four characters of the SMS the server just
		// sent.
		DataHandler.wb_phoneConfirmRegistration(uid, token, sms.substring(sms.length() - 4), RuntimeEnvironment.getApplication());
		// Passing the registration intent and RESULT_OK makes the row refresh and show the
		// registered number.
		shadowOf(screen).receiveResult(registration, Activity.RESULT_OK, null);
		assertEquals(screen.getString(R.string.v2_5_act_configuration_connnected_phone, "306912345678"), text(screen, R.id.field_phone));

		screen.findViewById(R.id.field_phone_btn).performClick();
		// With a number connected the same button asks to disconnect it, and Yes removes the
		// number on the server.
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.waitUntil(() -> account().get("phone") == null
				&& text(screen, R.id.field_phone).equals(screen.getString(R.string.v2_5_act_configuration_connnect_phone)), 10000));
	}

	@Test
	public void linkedFacebookIsShownAndDisconnected() throws Exception {
		// linked as the app does after a Facebook session opens (its stand-in opens none), then the profile is refreshed
		InternetFetcerJSON.userAddFacebookContact(me.getVelleviaId(), me.getAccessToken(), "fb-token", "fb-4242");
		DataHandler.wb_getProfile(me.getVelleviaId(), me.getAccessToken(), RuntimeEnvironment.getApplication(), false);
		MyAccountActivity again = open();
		assertEquals(again.getString(R.string.v2_5_act_configuration_connnected_facebook), text(again, R.id.field_facebook));

		again.findViewById(R.id.field_facebook_btn).performClick();
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.waitUntil(() -> account().get("facebookId") == null
				&& text(again, R.id.field_facebook).equals(again.getString(R.string.v2_5_act_configuration_connnect_facebook)), 10000));
	}

	/**
	 * Returns the last element; an empty list throws IndexOutOfBoundsException.
	 */
	private static String last(List<String> list) {
		return list.get(list.size() - 1);
	}
}

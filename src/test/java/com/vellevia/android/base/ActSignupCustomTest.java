/*
 * Each test reaches the sign-up form as a user does. It taps the welcome screen's other-account
 * button, sends an unknown address with the keyboard's next action, and launches the screen the
 * app starts for it. Fields are filled by setText and the submit button is clicked. Results are
 * checked both on screen, through the dialog Host reports, and in the account the local server
 * stores. The photo chooser and the cropper are launched from their captured intents, and their
 * results are fed back to their callers by hand.
 */
package com.vellevia.android.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.tutorial.TutorialWelcome;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import eu.janmuller.android.simplecropimage.CropImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up with e-mail, as the welcome screen opens it for an unknown address: the form with birth
 * date, gender and a camera photo (cropped), its validation, and an address that is already taken.
 */
@RunWith(AppRunner.class)
public class ActSignupCustomTest {

	private LocalServer server;

	@Before
	public void setUp() {
		server = Host.prepare();
	}

	@Test
	public void signupWithPhotoCreatesTheAccountAndSignsIn() throws Exception {
		// nanoTime makes the address new on every run, so the server has no account for it and the
		// welcome screen sends it to sign-up.
		String email = "new." + System.nanoTime() + "@example.com";
		ActSignupCustom signup = openSignup(email);
		text(signup, R.id.field_fullname, "Ann Lee");
		text(signup, R.id.field_password, "secret-1");

		signup.findViewById(R.id.field_dateofbirth).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 2 here reaches the server as 3 in its
		// day/month/year string.
		date.updateDate(1990, 2, 7);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the date dialog's follow-up work run, so the list dialog
		// clicked next is the latest one shown.
		shadowOf(Looper.getMainLooper()).idle();
		// Item 1, the list's second entry, is the choice the server later stores as "female".
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);

		// takePhoto has already passed the chooser's result to the form; RESULT_OK confirms the
		// cropped photo reached it, which the server later records as a true photo flag.
		assertEquals(Activity.RESULT_OK, shadowOf(takePhoto(signup)).getResultCode());

		signup.findViewById(R.id.button).performClick();
		// Submitting asks for confirmation in a dialog that names the e-mail; its positive button
		// sends the form.
		assertTrue(Host.waitUntil(() -> Accounts.dialogShows(email), 10000));
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);

		Intent next = Host.nextStarted(10000);
		assertEquals(TutorialWelcome.class.getName(), next.getComponent().getClassName());
		// The user is already signed in once the tutorial screen is started, before anything
		// launches it.
		assertTrue(VelleviaSharedPreferences.isLoggedIn(signup));
		Map<String, Object> account = server.account(email);
		assertEquals("Ann", account.get("firstName"));
		assertEquals("Lee", account.get("lastName"));
		assertEquals("female", account.get("gender"));
		assertEquals("7/3/1990", account.get("dob"));
		assertEquals(true, account.get("photo"));
	}

	@Test
	public void invalidFormsAreRefusedOnTheScreen() {
		String email = "new." + System.nanoTime() + "@example.com";
		ActSignupCustom signup = openSignup(email);
		text(signup, R.id.field_password, "secret-1");

		// The name field is still empty, so the name error is the one shown.
		signup.findViewById(R.id.button).performClick();
		assertTrue(Host.waitUntil(() -> Accounts.dialogShows(signup.getString(R.string.v2_name_empty)), 10000));

		text(signup, R.id.field_fullname, "Ann Lee");
		text(signup, R.id.field_password, "");
		signup.findViewById(R.id.button).performClick();
		assertTrue(Host.waitUntil(() -> Accounts.dialogShows(signup.getString(R.string.v2_password_error)), 10000));
		// Neither refused submit reached the server: it has no account for the address.
		assertNull(server.account(email));
	}

	@Test
	public void anAddressAlreadyTakenLeadsBackToWelcome() throws Exception {
		String taken = Accounts.onServer("secret-1");
		ActSignupCustom signup = openSignup("new." + System.nanoTime() + "@example.com");
		text(signup, R.id.field_fullname, "Ann Lee");
		// The e-mail field is overwritten with the taken address, so the form sends a different
		// address from the one typed on the welcome screen.
		text(signup, R.id.field_email, taken);

		signup.findViewById(R.id.button).performClick();
		// The server refuses the taken address and the dialog names it; its positive button leads
		// back to the welcome screen with that address in the "email" extra.
		assertTrue(Host.waitUntil(() -> Accounts.dialogShows(taken), 10000));
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);

		Intent next = Host.nextStarted(3000);
		assertEquals(ActWelcome.class.getName(), next.getComponent().getClassName());
		assertEquals(taken, next.getStringExtra("email"));
		// The welcome screen checks the address it is given and asks for its password.
		ActWelcome welcome = Host.launch(next);
		View password = welcome.findViewById(R.id.custom_account_password_edit_text);
		assertTrue(Host.waitUntil(() -> password.getVisibility() == View.VISIBLE, 10000));
	}

	private static ActSignupCustom openSignup(String email) {
		ActWelcome welcome = Accounts.welcome();
		welcome.findViewById(R.id.btn_other).performClick();
		EditText field = (EditText) welcome.findViewById(R.id.custom_account_email_edit_text);
		field.setText(email);
		// The keyboard's next action submits the address; an unknown one makes the app start the
		// sign-up screen, which nextStarted returns.
		field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		return Host.launch(Host.nextStarted(10000));
	}

	/**
	 * Taps the photo, then the chooser's camera button; the camera answers with a photo, which the chooser
	 * crops; its answer is handed back to the form. Returns the (finished) chooser. (The gallery's branch
	 * of the chooser: MyAccountTest.)
	 */
	private static ActPhotoChooseOrTake takePhoto(ActSignupCustom signup) throws Exception {
		signup.findViewById(R.id.field_photo).performClick();
		Intent chooserIntent = Host.nextStarted(3000);
		ActPhotoChooseOrTake chooser = Host.launch(chooserIntent);
		chooser.findViewById(R.id.take_photo).performClick();
		Intent camera = Host.nextStarted(3000);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's answer goes to the chooser, which then starts the cropper; the chooser must
		// already be launched to receive it.
		Host.answerCamera(chooser, camera);
		Intent crop = Host.nextStarted(3000);
		CropImage cropper = Host.launch(crop);
		// The cropper's result code and intent are handed to the chooser, which ends on receiving
		// them.
		shadowOf(chooser).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		assertTrue(chooser.isFinishing());
		// The chooser's own result then goes to the form, under the intent the form used to start
		// it.
		shadowOf(signup).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		return chooser;
	}

	private static void text(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}

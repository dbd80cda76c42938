/*
 * Exercises the newer send screen from start to end against the local server. Each test signs up
 * bob and Ann, opens a vellevia through SendFlow.pick and fills its customization rows. Most tests
 * then choose bob as recipient, send, and check the server's copy, read back through received and
 * download, for its custom data and uploaded resources. Other tests cover validation before
 * sending, the photo editor fragment with the gallery and the camera, the preview's player intent
 * online and offline, number normalisation, and the payment panel for a premium vellevia.
 */
package com.vellevia.android.vellevia_overview;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.vellevia.android.R;
import com.vellevia.android.base.ActLoadingPlayer;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.tools.VelleviaConstants.VELLEVIA_PHOTO_TYPE;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.custom_views.LimitedEditTextWIthEraseAndCheckButton;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowCard;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowList;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowNumber;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowPhoto;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowText;
import com.vellevia.models.UpdateProfile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static com.vellevia.android.vellevia_overview.SendFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Customizing a vellevia on the send screen (text, number, list, card, photo, voice), previewing it
 * and sending it, from the store's category link, against the local server.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SendVelleviaTest {

	/**
	 * Set in signIn before each test; this is the recipient whose received messages are checked.
	 */
	private UpdateProfile bob;

	@Before
	public void signIn() throws Exception {
		Host.prepare();
		// Ann signs up last, and the preview test finds "Ann Tester" as the sender, so the last
		// account signed up is the one that sends.
		bob = Host.signUp("Bob", "bob", "secret12");
		Host.signUp("Ann", "ann", "secret12");
	}

	@Test
	public void categoryWithoutTheVelleviaShowsTheCategoryOnce() {
		// a home suggestion's vellevia (Thank You Bouquet) with a related category that lacks it (Love)
		ActSendVellevia46.pinnattas.clear();
		// ActSendVellevia46.pinnattas is static, so it is cleared before this screen is launched
		// directly with vellevia id 121 and category "21" as extras, bypassing pick.
		final ActSendVellevia46 screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), ActSendVellevia46.class)
				.putExtra("giphtId", 121).putExtra("category", "21"));
		assertTrue(Host.waitUntil(() -> screen.getViewPager().isShown() && page(screen) != null, 10000));
		// After 2 s of simulated time the pager must still be shown with the same page, so the
		// check covers work the screen delays.
		pass(2000);
		assertTrue(screen.getViewPager().isShown());
		assertNotNull(text(page(screen), "A heart drawn on the beach at sunset."));
	}

	@Test
	public void freeVelleviaReachesTheFriendOnlyOnceItsTextIsTyped() throws Exception {
		// This free vellevia has a required text row, so the first Send must move focus there and
		// send nothing.
		final ActSendVellevia46 screen = pick(21, "A heart drawn on the beach at sunset.");
		chooseRecipient(screen, bob.getEmail());
		View page = page(screen);
		View send = page.findViewById(R.id.vellevia_send);
		LimitedEditTextWIthEraseAndCheckButton initials = views(page, VelleviaOverviewCustomizationRowText.class).get(0).getTextView();

		send.performClick();
		// The failed send puts focus on the empty text field, and bob has no message yet.
		assertTrue(Host.waitUntil(initials::hasFocus, 5000));
		assertTrue(received(bob).isEmpty());

		initials.setText("A + B");
		send.performClick();
		// The send button's own text changes to "Sent!" once the message is posted.
		assertTrue(Host.waitUntil(() -> text(send, "Sent!") != null, 10000));
		List<JSONObject> got = received(bob);
		assertEquals(1, got.size());
		// 111 is the id of the vellevia behind the picked tile, and the typed text arrives as
		// name1.
		assertEquals(111, got.get(0).getJSONObject("vellevia").getInt("id"));
		assertEquals("A + B", new JSONObject(got.get(0).getString("customData")).getString("name1"));
		// The recipients stored in preferences are empty after a successful send.
		assertTrue(VelleviaSharedPreferences.getRecipients().isEmpty());
	}

	@Test
	public void recordedVoiceIsPlayedBackAndReachesTheFriend() throws Exception {
		final ActSendVellevia46 screen = pick(24, "A robot that dances to your recorded song.");
		chooseRecipient(screen, bob.getEmail());

		// 3000 ms of simulated time passed between the two taps, so the duration is at least that.
		AudioRecordingImageButton button = recordVoice(screen, 3000);
		assertTrue(button.getRecordedDuration() >= 3000);
		// A tap at 60% of the width plays the recording; after 1100 ms the status is back to
		// RECORDED.
		tap(button, button.getWidth() * .6f);
		assertEquals(AudioRecordingImageButton.STATUS.PLAYING, button.getStatus());
		pass(1100);
		assertEquals(AudioRecordingImageButton.STATUS.RECORDED, button.getStatus());

		// recorded again, until the vellevia's longest voice (15 s) stops it
		tap(button, button.getWidth() * .4f);
		// Recording again first plays the start sound, hence the 1100 ms before the status reads
		// RECORDING.
		pass(1100);
		assertEquals(AudioRecordingImageButton.STATUS.RECORDING, button.getStatus());
		// 16000 ms overruns the 15 s limit, so the recorder stops by itself and the duration is
		// capped at exactly 15000.
		pass(16000);
		assertEquals(AudioRecordingImageButton.STATUS.RECORDED, button.getStatus());
		assertEquals(15000, button.getRecordedDuration());

		// The temp file for vellevia 141 and variable voice1 holds the copied sample; its bytes
		// are compared with the uploaded audio.
		byte[] voice = Files.readAllBytes(FileStorageManager.getTempAudio(141, "voice1").toPath());
		final View send = page(screen).findViewById(R.id.vellevia_send);
		send.performClick();
		assertTrue(Host.waitUntil(() -> text(send, "Sent!") != null, 10000));
		JSONObject got = received(bob).get(0);
		// voice1Length in customData carries the capped duration.
		assertEquals(15000, new JSONObject(got.getString("customData")).getLong("voice1Length"));
		JSONObject resource = got.getJSONArray("resources").getJSONObject(0);
		assertEquals("audio", resource.getString("type"));
		// The resource URL the server returned is downloaded, so the upload is compared byte for
		// byte.
		assertArrayEquals(voice, download(resource.getString("url")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the editor draws its views into bitmaps, as a device does
	public void photoFromTheGalleryIsFramedAndReachesTheFriend() throws Exception {
		final ActSendVellevia46 screen = pick(24, "Your photo on a cartoon body.");
		chooseRecipient(screen, bob.getEmail());
		VelleviaOverviewCustomizationRowPhoto row = views(page(screen), VelleviaOverviewCustomizationRowPhoto.class).get(0);
		// without a photo, Send shakes the photo row
		page(screen).findViewById(R.id.vellevia_send).performClick();
		// A send without a photo starts an animation on the photo row and posts nothing.
		assertNotNull(row.getAnimation());
		openPhotoEditor(screen, row);

		// On this screen the editor is a fragment, so its gallery and camera requests are started
		// from the screen itself.
		View editor = screen.getPhotoEditorFragment().getView();
		editor.findViewById(R.id.selectFromGalleryBtn).performClick();
		// The next activity started for result is the gallery pick, and answerGallery delivers a
		// picture back to the screen.
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		Host.answerGallery(screen, gallery.intent);
		assertTrue(Host.waitUntil(() -> ((ImageView) editor.findViewById(R.id.photo)).getDrawable() != null, 5000));

		closePhotoEditor(screen, row);
		views(page(screen), VelleviaOverviewCustomizationRowText.class).get(0).getTextView().setText("Max");
		final View send = page(screen).findViewById(R.id.vellevia_send);
		send.performClick();
		assertTrue(Host.waitUntil(() -> text(send, "Sent!") != null, 10000));
		JSONObject resource = received(bob).get(0).getJSONArray("resources").getJSONObject(0);
		assertEquals("photo", resource.getString("type"));
		// the transformed photo: 640 times the vellevia's scale factor (1.2), square
		BufferedImage sent = ImageIO.read(new ByteArrayInputStream(download(resource.getString("url"))));
		// 640 × 1.2 = 768 pixels on each side.
		assertEquals(768, sent.getWidth());
		assertEquals(768, sent.getHeight());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoTakenWithTheCameraIsFramed() throws Exception {
		// A camera is registered with ShadowCamera before the screen opens, and the take-photo
		// button is then expected to be visible.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// No recipient is chosen here; the test ends with the files the editor leaves behind.
		final ActSendVellevia46 screen = pick(23, "Hats in the air for a great achievement.");
		VelleviaOverviewCustomizationRowPhoto row = views(page(screen), VelleviaOverviewCustomizationRowPhoto.class).get(0);
		openPhotoEditor(screen, row);

		View editor = screen.getPhotoEditorFragment().getView();
		View takePhoto = editor.findViewById(R.id.take_photo);
		assertEquals(View.VISIBLE, takePhoto.getVisibility());
		takePhoto.performClick();
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// answerCamera supplies the captured picture to the screen's pending request.
		Host.answerCamera(screen, camera.intent);
		assertTrue(Host.waitUntil(() -> ((ImageView) editor.findViewById(R.id.photo)).getDrawable() != null, 5000));

		closePhotoEditor(screen, row);
		// Closing the editor leaves both the transformed and the original photo in temp storage
		// for vellevia 131 and variable photo1.
		assertTrue(FileStorageManager.hasTempPhoto(131, VELLEVIA_PHOTO_TYPE.TRANSFORMED, "photo1"));
		assertTrue(FileStorageManager.hasTempPhoto(131, VELLEVIA_PHOTO_TYPE.ORIGINAL, "photo1"));
	}

	@Test
	public void previewHandsTheCustomizationToThePlayer() throws Exception {
		// A preview needs no recipient.
		final ActSendVellevia46 screen = pick(19, "A sky full of balloons and your voice wishing happy birthday.");
		views(page(screen), VelleviaOverviewCustomizationRowText.class).get(0).getTextView().setText("Lily");

		// Preview starts the loading player with the vellevia id, the isPreview flag and the
		// customization as JSON in dummy_data.
		page(screen).findViewById(R.id.image_preview).performClick();
		Intent player = Host.nextStarted(5000);
		assertEquals(ActLoadingPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals(102, player.getIntExtra("giphtId", 0));
		assertTrue(player.getBooleanExtra("isPreview", false));
		JSONObject data = new JSONObject(player.getStringExtra("dummy_data"));
		assertEquals("Lily", data.getString("name1"));
		// sender is the signed-in account's full name.
		assertEquals("Ann Tester", data.getString("sender"));
		// no voice was recorded: the app's default voice stands in
		File voice = new File(data.getString("voice1"));
		// The voice1 path names a file with the same bytes as the default voice asset.
		try (InputStream asset = screen.getAssets().open("default/VelleviaAudioVoice.p4m")) {
			assertArrayEquals(readAll(asset), Files.readAllBytes(voice.toPath()));
		}

		// Offline, a preview shows a dialog and starts no activity within 500 ms.
		Host.goOffline();
		page(screen).findViewById(R.id.image_preview).performClick();
		assertTrue(Host.waitUntil(() -> Host.dialog() != null, 5000));
		assertNull(Host.nextStarted(500));
	}

	@Test
	public void listChoiceAndCardReachTheFriend() throws Exception {
		final ActSendVellevia46 screen = pick(22, "Flowers that bloom to say thank you.");
		chooseRecipient(screen, bob.getEmail());
		View page = page(screen);
		views(page, VelleviaOverviewCustomizationRowText.class).get(0).getTextView().setText("Sam");
		VelleviaOverviewCustomizationRowList colour = views(page, VelleviaOverviewCustomizationRowList.class).get(0);
		// Tapping the list row's text opens an AlertDialog of choices, and its first three items
		// are compared as strings.
		colour.getTextView().performClick();
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Red", "Yellow", "White"), Arrays.asList(shadowOf(choices).getItems()).subList(0, 3).stream().map(Object::toString).toList());
		// Item index 1 picks Yellow, which the row then shows.
		shadowOf(choices).clickOnItem(1);
		assertEquals("Yellow", colour.getTextView().getText().toString());
		views(page, VelleviaOverviewCustomizationRowCard.class).get(0).getTextView().setText("Thanks for everything");
		// The card text is in preferences as soon as it is set, before any send.
		assertEquals("Thanks for everything", VelleviaSharedPreferences.getCardText(screen));

		final View send = page.findViewById(R.id.vellevia_send);
		send.performClick();
		assertTrue(Host.waitUntil(() -> text(send, "Sent!") != null, 10000));
		// customData holds the text as name1, the list choice under colour and the card text under
		// card.
		JSONObject data = new JSONObject(received(bob).get(0).getString("customData"));
		assertEquals("Sam", data.getString("name1"));
		assertEquals("Yellow", data.getString("colour"));
		assertEquals("Thanks for everything", data.getString("card"));
	}

	@Test
	public void nextKeyMovesToTheNumberWhichIsNormalised() {
		final ActSendVellevia46 screen = pick(19, "Blow out the candles on a cake with your name on it.");
		View page = page(screen);
		LimitedEditTextWIthEraseAndCheckButton name = views(page, VelleviaOverviewCustomizationRowText.class).get(0).getTextView();
		LimitedEditTextWIthEraseAndCheckButton age = views(page, VelleviaOverviewCustomizationRowNumber.class).get(0).getTextView();
		name.setText("Eve");
		// The Next key on the name field moves focus to the number row.
		name.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertTrue(age.hasFocus());
		age.setText("007");
		age.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Done normalises the number's leading zeros: "007" becomes "7".
		assertEquals("7", age.getText().toString());
		// With both fields filled, the first entry of the static list reports no missing required
		// customization.
		assertNull(ActSendVellevia46.pinnattas.get(0).getMissingRequiredCustomization());
	}

	@Test
	public void premiumVelleviaWithoutSubscriptionGoesToPaymentsAndIsNotSent() throws Exception {
		final ActSendVellevia46 screen = pick(21, "A letter that opens with your own voice.");
		chooseRecipient(screen, bob.getEmail());
		View page = page(screen);
		views(page, VelleviaOverviewCustomizationRowText.class).get(0).getTextView().setText("Jo");
		// A 2000 ms voice and the first list item fill the remaining rows, so Send gets past
		// validation to the payment check.
		recordVoice(screen, 2000);
		views(page, VelleviaOverviewCustomizationRowList.class).get(0).getTextView().performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		final View send = page.findViewById(R.id.vellevia_send);
		send.performClick();
		final View payments = screen.findViewById(R.id.payments_placeholder);
		// Without a subscription the payments panel appears and Send is disabled.
		assertTrue(Host.waitUntil(() -> payments.getVisibility() == View.VISIBLE, 5000));
		assertFalse(send.isEnabled());

		// the store answers that nothing was paid: the send button is back, the plans stay
		payments.findViewById(R.id.monthly_background).performClick();
		// The monthly plan's answer is that nothing was paid: Send is enabled again, the panel
		// stays, and nothing reaches bob.
		assertTrue(Host.waitUntil(() -> send.isEnabled(), 5000));
		assertEquals(View.VISIBLE, payments.getVisibility());
		assertTrue(received(bob).isEmpty());

		// Back hides the payments panel rather than finishing the screen.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Host.waitUntil(() -> payments.getVisibility() == View.GONE, 5000));
		assertFalse(screen.isFinishing());
	}

	private static void openPhotoEditor(ActSendVellevia46 screen, VelleviaOverviewCustomizationRowPhoto row) {
		// Tapping the row's photo opens the editor fragment, whose placeholder must then be
		// visible.
		row.findViewById(R.id.photo).performClick();
		assertTrue(Host.waitUntil(() -> screen.getPhotoEditorFragment().getView() != null, 5000));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.photoeditor_placeholder).getVisibility());
	}

	/** Done crops the photo, closes the editor, and the row shows that it has a photo. */
	private static void closePhotoEditor(ActSendVellevia46 screen, VelleviaOverviewCustomizationRowPhoto row) {
		// Done hides the placeholder, and the row's text then says it has an image.
		screen.getPhotoEditorFragment().getView().findViewById(R.id.btn_done).performClick();
		assertTrue(Host.waitUntil(() -> screen.findViewById(R.id.photoeditor_placeholder).getVisibility() == View.GONE, 5000));
		assertNotNull(text(row, screen.getString(R.string.v4_7_0_pinnatta_overview_customization_row_photo_have_image)));
	}

	private static byte[] download(String url) throws Exception {
		// The download is read from the server's URL, and try-with-resources closes the stream.
		try (InputStream in = new URL(url).openStream()) {
			return readAll(in);
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		// readAllBytes reads until the end of the stream.
		return in.readAllBytes();
	}
}

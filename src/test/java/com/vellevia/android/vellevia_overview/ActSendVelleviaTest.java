/*
 * Sends a vellevia from the classic send screen, opened by its link, to a second account.
 * Recipients are filled in the screen's own panel. The photo editor is a separate activity started
 * for result: the test picks a gallery photo there and hands the editor's result back to the send
 * screen by hand. After the name field is typed and Send is pressed, the test reads bob's received
 * vellevias from the server through SendFlow.received and checks the id, the name and the photo
 * resource.
 */
package com.vellevia.android.vellevia_overview;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.vellevia.android.R;
import com.vellevia.android.custom_views.LinedEditTextWithCounter;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.models.UpdateProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static com.vellevia.android.vellevia_overview.SendFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The classic send screen (ActSendVellevia) that a vellevia link (tt://viewGipht/id) opens, with its
 * recipients and customization panels and its photo editor screen.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ActSendVelleviaTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the editor draws its views into bitmaps, as a device does
	public void velleviaLinkSendsAPhotoFramedInTheEditorScreen() throws Exception {
		Host.prepare();
		UpdateProfile bob = Host.signUp("Bob", "bob", "secret12");
		Host.signUp("Ann", "ann", "secret12");
		final ActSendVellevia screen = Host.open("tt://viewGipht/142", 5000);
		// The description is searched across the whole window, because this screen has no pager
		// page to search.
		assertTrue(Host.waitUntil(() -> text(screen.getWindow().getDecorView(), "Your photo on a cartoon body.") != null, 10000));

		// no recipients yet: the recipients panel, where the address is typed and its row tapped
		screen.findViewById(R.id.btn_send_vellevia).performClick();
		// With no recipient chosen, Send opens the recipients panel, and its search field shows
		// once the panel is open.
		EditText field = (EditText) screen.findViewById(R.id.friends_search_field);
		assertTrue(Host.waitUntil(field::isShown, 5000));
		field.setText(bob.getEmail());
		// The search action looks the address up; the row appears only after the server answers,
		// so the test waits up to 10000 ms.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(Host.waitUntil(() -> row(screen, bob.getEmail()) != null, 10000));
		tap(row(screen, bob.getEmail()));
		screen.findViewById(R.id.btn_done).performClick();
		// Done closes the panel, which hides the search field again.
		assertTrue(Host.waitUntil(() -> !field.isShown(), 5000));

		// the photo is missing: the customization panel, whose photo place opens the editor
		screen.findViewById(R.id.btn_send_vellevia).performClick();
		ViewGroup fields = (ViewGroup) screen.findViewById(R.id.customs_rel);
		// Send now opens the customization panel because the photo is still missing. The field for
		// the photo1 variable is found by its tag.
		assertTrue(Host.waitUntil(() -> fields.isShown() && fields.findViewWithTag("photo1") != null, 5000));
		fields.findViewWithTag("photo1").performClick();
		// The photo field starts the editor for result. Request code 18 and the extras are what
		// the editor receives, including the vellevia's scale factor of 1.2.
		ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(18, edit.requestCode);
		assertEquals("photo1", edit.intent.getStringExtra("photo_var"));
		assertEquals(1.2, edit.intent.getDoubleExtra("photo_scale_factor", 0), 0);
		ActSendVelleviaPhotoEditor editor = Host.launch(edit.intent);
		editor.findViewById(R.id.selectFromGalleryBtn).performClick();
		// The gallery intent that the editor started is answered with a picture; the wait then
		// needs a drawable in the editor's image view.
		Host.answerGallery(editor, shadowOf(editor).getNextStartedActivityForResult().intent);
		assertTrue(Host.waitUntil(() -> ((ImageView) editor.findViewById(R.id.photo)).getDrawable() != null, 5000));
		editor.findViewById(R.id.btn_done).performClick();
		assertTrue(editor.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The editor's result code and intent are delivered to the send screen by hand, matched to
		// the original request intent.
		shadowOf(screen).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		// The first visible LinedEditTextWithCounter in the panel is the field whose value arrives
		// on the server as name1.
		views(fields, LinedEditTextWithCounter.class).get(0).setText("Max");
		screen.findViewById(R.id.btn_done).performClick();
		assertTrue(Host.waitUntil(() -> !fields.isShown(), 5000));
		screen.findViewById(R.id.btn_send_vellevia).performClick();
		// received can throw before the message is on the server, so an exception counts as not
		// yet received and polling goes on.
		assertTrue(Host.waitUntil(() -> {
			try {
				return !received(bob).isEmpty();
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		JSONObject got = received(bob).get(0);
		assertEquals(142, got.getJSONObject("vellevia").getInt("id"));
		assertEquals("Max", new JSONObject(got.getString("customData")).getString("name1"));
		// The message's first resource is the uploaded photo.
		assertEquals("photo", got.getJSONArray("resources").getJSONObject(0).getString("type"));
	}
}

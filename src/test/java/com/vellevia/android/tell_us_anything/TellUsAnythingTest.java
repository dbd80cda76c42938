/*
 * Drives the feedback screen, opened from its app link, against a local server and checks what the
 * server stores. The test signs up a user, opens the screen and waits for the default subject. It
 * then checks that sending an empty message is refused with a dialog, picks the second subject
 * from the spinner, types a message and sends it. The account's ticket list on the server confirms
 * the subject, comment and e-mail. A second message is sent after the clock advances, and it keeps
 * the chosen subject.
 */
package com.vellevia.android.tell_us_anything;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.vellevia.android.R;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tell us anything (tt://feedback, the main menu's feedback): a message with a subject chosen from the list. */
@RunWith(AppRunner.class)
public class TellUsAnythingTest {

	@Test
	@SuppressWarnings("unchecked")
	public void messageWithTheChosenSubjectReachesTheServer() throws Exception {
		// The server handle returned here is the one whose account records the checks below read
		// back.
		LocalServer server = Host.prepare();
		UpdateProfile me = Host.signUp("Tia", "feedback", "secret1");
		// Opening by link allows up to 5000 ms; the null check confirms the link reached this
		// screen.
		TellUsAnythingActivity screen = Host.open("tt://feedback", 5000);
		assertNotNull(screen);
		EditText subject = (EditText) screen.findViewById(R.id.subject);
		// The subject text is polled rather than read once, so the check waits until the field
		// shows the default subject.
		assertTrue(Host.waitUntil(() -> "I have a suggestion".equals(subject.getText().toString()), 5000));

		// an empty message is refused on the device
		screen.findViewById(R.id.btn_send).performClick();
		// With no message typed, the click shows a validation dialog whose body holds the
		// localized error. Answering it with the positive button dismisses it, so later clicks
		// reach the screen.
		assertTrue(Host.dialog().contains(screen.getString(R.string.v2_5_support_validation_error_body)));
		Host.answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);

		((Spinner) screen.findViewById(R.id.subject_options)).setSelection(1);
		// Selection index 1 is the second entry; the subject field follows the spinner, which the
		// wait confirms.
		assertTrue(Host.waitUntil(() -> "I have an idea for a Vellevia".equals(subject.getText().toString()), 5000));
		((EditText) screen.findViewById(R.id.message)).setText("A vellevia for name days.");
		screen.findViewById(R.id.btn_send).performClick();

		// The account's ticket list is read fresh on every poll. The cast is unchecked, which the
		// annotation on the method allows.
		assertTrue(Host.waitUntil(() -> !((List<Object>) server.account(me.getEmail()).get("tickets")).isEmpty(), 10000));
		// Index 0 is the message just sent, since the list was empty before.
		Map<String, Object> ticket = ((List<Map<String, Object>>) server.account(me.getEmail()).get("tickets")).get(0);
		assertEquals("I have an idea for a Vellevia", ticket.get("subject"));
		assertEquals("A vellevia for name days.", ticket.get("comment"));
		assertEquals(me.getEmail(), ticket.get("email"));
		String sent = screen.getString(R.string.v2_5_support_send_success);
		// The success text is looked up in the screen's shown text after the ticket has arrived.
		assertTrue(Host.waitUntil(() -> Host.screen(screen).contains(sent), 10000));

		// a second message with the same subject, the list untouched
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Advancing the main looper by 3 s lets delayed work run first; the wait then needs the
		// send button enabled again before the second message.
		assertTrue(Host.waitUntil(() -> screen.findViewById(R.id.btn_send).isEnabled(), 5000));
		((EditText) screen.findViewById(R.id.message)).setText("And one for saints' days.");
		screen.findViewById(R.id.btn_send).performClick();
		// Waiting for exactly 2 tickets shows that the second send was appended; it is then read
		// at index 1.
		assertTrue(Host.waitUntil(() -> ((List<Object>) server.account(me.getEmail()).get("tickets")).size() == 2, 10000));
		Map<String, Object> second = ((List<Map<String, Object>>) server.account(me.getEmail()).get("tickets")).get(1);
		// The subject is still the one chosen earlier, because the spinner was not touched again.
		assertEquals("I have an idea for a Vellevia", second.get("subject"));
		assertEquals("And one for saints' days.", second.get("comment"));
	}
}

package com.vellevia.android.help;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.InternetFetcerJSON;
import com.vellevia.android.custom_views.ButtonWithProgressIndicator;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.settings.SettingsActivity;
import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Help: the FAQ and known issues (from the fixed help host, through the proxy setting), the support ticket. */
@RunWith(AppRunner.class)
public class HelpTest {

	private LocalServer server;
	private UpdateProfile me;

	@Before
	public void signIn() throws Exception {
		server = Host.prepare();
		me = Host.signUp("Hal", "help", "secret1");
	}

	/** The screen that a settings row opens. */
	private <A extends Activity> A fromSettings(int row) {
		// Each call opens settings anew, taps the given row and brings up whatever screen that tap
		// started; the caller's type picks the screen class without a check.
		SettingsActivity settings = Host.open("tt://settings", 5000);
		settings.findViewById(row).performClick();
		return Host.launch(Host.nextStarted(3000));
	}

	@Test
	public void faqShowsTheAndroidQuestionsUnderTheirCategories() {
		FaqActivity screen = fromSettings(R.id.help_faq);
		ExpandableListView list = (ExpandableListView) screen.findViewById(android.R.id.list);
		assertTrue(Host.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() > 0, 10000));
		ExpandableListAdapter faq = list.getExpandableListAdapter();
		// 3 categories and 6 questions; the iOS one is left out
		assertEquals(9, faq.getGroupCount());
		assertEquals("General", faq.getGroup(0).toString());
		assertEquals("What is a vellevia?", faq.getGroup(1).toString());
		assertEquals("Sending vellevias", faq.getGroup(3).toString());
		assertEquals(0, faq.getChildrenCount(0));
		assertEquals(1, faq.getChildrenCount(1));

		list.expandGroup(4);
		// Group 4 is a question under Sending vellevias at group 3; its only child view holds the
		// answer.
		TextView answer = (TextView) faq.getChildView(4, 0, true, null, list);
		assertTrue(answer.getText().toString().contains("Pick a vellevia in the store."));
	}

	@Test
	public void knownIssuesListTheAndroidOnes() {
		KnownIssuesActivity screen = fromSettings(R.id.help_known_issues);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		assertTrue(Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(Host.screen(screen).contains("Sound plays late on some devices"));
		assertTrue(Host.screen(screen).contains("Photos look rotated"));
	}

	private static void fill(Activity screen, String email, String subject, String message) {
		((EditText) screen.findViewById(R.id.email)).setText(email);
		((EditText) screen.findViewById(R.id.subject)).setText(subject);
		((EditText) screen.findViewById(R.id.message)).setText(message);
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> tickets() {
		// The server's per-account list, read fresh on each call so that waits see new tickets.
		return (List<Map<String, Object>>) server.account(me.getEmail()).get("tickets");
	}

	@Test
	public void supportTicketReachesTheServer() {
		SupportActivity screen = Host.open("tt://support", 5000);
		assertNotNull(screen);
		// The form starts with the signed-in user's full name and email.
		assertEquals("Hal Tester", ((EditText) screen.findViewById(R.id.fullname)).getText().toString());
		assertEquals(me.getEmail(), ((EditText) screen.findViewById(R.id.email)).getText().toString());
		ButtonWithProgressIndicator send = (ButtonWithProgressIndicator) screen.findViewById(R.id.btn_send);

		fill(screen, "not-an-address", "Crash", "It closes when I open a vellevia.");
		send.performClick();
		// A malformed email stops the send with the email error dialog before anything reaches the
		// server.
		assertTrue(Host.dialog().contains(screen.getString(R.string.v2_email_error)));
		assertTrue(tickets().isEmpty());

		fill(screen, me.getEmail(), "Crash", "It closes when I open a vellevia.");
		send.performClick();
		// The ticket arrives a little later, so the count is polled until it is one.
		assertTrue(Host.waitUntil(() -> tickets().size() == 1, 10000));
		Map<String, Object> ticket = tickets().get(0);
		// The ticket carries the prefilled name, the subject, and the message as its comment.
		assertEquals("Hal Tester", ticket.get("name"));
		assertEquals("Crash", ticket.get("subject"));
		assertEquals("It closes when I open a vellevia.", ticket.get("comment"));
		String sent = screen.getString(R.string.v2_5_support_send_success);
		assertTrue(Host.waitUntil(() -> Host.screen(screen).contains(sent), 10000));
	}

	@Test
	public void supportTicketThatCannotBeSentKeepsTheText() {
		SupportActivity screen = Host.open("tt://support", 5000);
		// the server cannot be reached although the device has a network
		InternetFetcerJSON.BASEURL = "http://127.0.0.1:1/api/?";
		fill(screen, me.getEmail(), "Crash", "It closes when I open a vellevia.");
		screen.findViewById(R.id.btn_send).performClick();

		// The longer wait gives the failed connection time to end in the no-internet dialog.
		assertTrue(Host.waitUntil(() -> Host.dialog() != null, 15000));
		assertTrue(Host.dialog().contains(screen.getString(R.string.v2_nointernet_title)));
		// Once the button stops its progress, the form shows no success text and keeps the message
		// editable with its text.
		assertTrue(Host.waitUntil(() -> !((ButtonWithProgressIndicator) screen.findViewById(R.id.btn_send)).inProgress(), 5000));
		assertTrue(!Host.screen(screen).contains(screen.getString(R.string.v2_5_support_send_success)));
		assertEquals("It closes when I open a vellevia.", ((EditText) screen.findViewById(R.id.message)).getText().toString());
		assertTrue(screen.findViewById(R.id.message).isEnabled());
	}
}

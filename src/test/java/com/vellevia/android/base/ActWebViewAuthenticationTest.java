/*
 * The tests reach the web screen in two ways: by tapping the spans of the welcome screen's
 * agreement text, and by the static terms route for a signed-in user. Links are followed by
 * calling the web view's client directly, as WebView does on navigation. The screen's reaction is
 * read from its result code and from the screen it starts. When the welcome screen started the
 * page, the reaction is also read from the dialog that screen shows after the result is passed
 * back.
 */
package com.vellevia.android.base;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.vellevia.android.MainActivity;
import com.vellevia.android.R;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The terms and privacy pages in the app's web screen, opened from the links of the welcome
 * screen, and what the screen does with the vellevia-auth:// links a page can follow.
 */
@RunWith(AppRunner.class)
public class ActWebViewAuthenticationTest {

	@Before
	public void setUp() {
		Host.prepare();
	}

	@Test
	public void welcomeLinksOpenTheTermsAndPrivacyPages() {
		ActWelcome welcome = Accounts.welcome();

		Intent terms = tapLink(welcome, 0);
		// The page to load travels in the INTENT_VELLEVIA_URI extra; the agreement's first link
		// carries the terms URL and the second the privacy URL.
		assertEquals(welcome.getString(R.string.terms_of_services_url), terms.getStringExtra("INTENT_VELLEVIA_URI"));

		Intent privacy = tapLink(welcome, 1);
		assertEquals(welcome.getString(R.string.privacy_url), privacy.getStringExtra("INTENT_VELLEVIA_URI"));
	}

	@Test
	public void signedInPageGoesHomeOnItsSignInLink() throws Exception {
		Host.signUp("Ann", "web", "secret-1");
		ActWebViewAuthentication page = Host.open("tt://static/termsOfServices", 5000);
		// The static terms route fills the same extra as the welcome link, so both ways load the
		// same page.
		assertEquals(page.getString(R.string.terms_of_services_url), page.getIntent().getStringExtra("INTENT_VELLEVIA_URI"));

		// For a signed-in user the sign-in link starts the main screen and ends the page with
		// RESULT_OK.
		follow(page, "vellevia-auth://sign-in");

		Intent next = Host.nextStarted(10000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
	}

	@Test
	public void authLinksCloseThePageWithTheirAnswer() {
		ActWelcome welcome = Accounts.welcome();
		Intent terms = tapLink(welcome, 0);

		ActWebViewAuthentication page = Host.launch(terms);
		follow(page, "vellevia-auth://error?errorMessage=Not now");
		assertTrue(page.isFinishing());
		// Passing the page's result to the welcome screen makes it show the link's errorMessage
		// value, here "Not now", in a dialog.
		shadowOf(welcome).receiveResult(terms, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertTrue(Host.waitUntil(() -> Accounts.dialogShows("Not now"), 3000));

		// The same intent launches a fresh page, since the first one has finished.
		page = Host.launch(terms);
		follow(page, "vellevia-auth://reset");
		assertTrue(page.isFinishing());
		// The reset link ends the page as cancelled, with nothing to show.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
	}

	/**
	 * Taps the n-th link of the welcome screen's terms statement, as LinkMovementMethod does (the first
	 * clickable span at the touch point); the screen the app starts for it.
	 */
	private static Intent tapLink(ActWelcome welcome, int n) {
		TextView statement = (TextView) welcome.findViewById(R.id.agree_statement);
		Spanned text = (Spanned) statement.getText();
		// The n-th URLSpan only locates the link. The span actually clicked is the first
		// ClickableSpan at its start offset, which may differ from the URLSpan.
		int offset = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[n]);
		text.getSpans(offset, offset, ClickableSpan.class)[0].onClick(statement);
		Intent next = Host.nextStarted(3000);
		assertEquals(ActWebViewAuthentication.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The page follows a link, as a tap or a redirect in it would. */
	private static void follow(ActWebViewAuthentication page, String url) {
		WebView web = webView(page);
		// Returning true means the screen handles the link itself instead of letting the web view
		// load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
	}

	private static WebView webView(ActWebViewAuthentication page) {
		return (WebView) page.findViewById(R.id.webview);
	}
}

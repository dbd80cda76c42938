/*
 * Runs the app under the test host against a local server whose NormeZo config each test sets as a
 * JSON string built with rule and navigation. A test signs up, starts the app from the launcher,
 * waits for a NormeZoActivity page to be started, drives that page, and reads the outcome the SDK
 * writes to the "normezo" shared preferences. tearDown clears the config, so the next test starts
 * without rules.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.normezo.view.base.NormeZoActivity;
import com.vellevia.android.LandingActivity;
import com.vellevia.android.R;
import com.vellevia.android.base.ActWelcome;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.stubs.server.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sharing rules (NormeZo) as the app joins them: every BetterActivity registers with the SDK, which
 * reads its rules from the config server; a rule that fires shows its page on the current screen.
 */
@RunWith(AppRunner.class)
public class NormeZoTest {

	private static final String MAIN = "com.vellevia.android.MainActivity";

	private LocalServer server;

	@Before
	public void setUp() {
		// prepare returns the local server that the tests configure.
		server = Host.prepare();
	}

	@After
	public void tearDown() {
		// Clearing the config here keeps one test's rules from firing in the next test.
		server.setNormezoConfig(null);
	}

	@Test
	public void shareRuleOnHomeShowsReadableSharePageThatSharesTheServersShortLink() throws Exception {
		// An event type 5 rule limited to ".MainActivity" and naming "com.whatsapp" under B, with
		// page style 2 for that event type.
		server.setNormezoConfig("{\"rules\":[" + rule(5, "\"B\":[\"com.whatsapp\"],\"screens\":[\".MainActivity\"],", navigation(6, null))
				+ "],\"pages\":[{\"eventType\":5,\"style\":2}]}");
		// The fake WhatsApp package is registered before the app starts, so the share that follows
		// can resolve to it.
		installWhatsApp();
		Host.signUp("Nora", "nz.share", "secret1");
		showMain();

		NormeZoActivity page = Host.launch(nextPage());
		assertEquals("Enjoying Vellevia?", text(page, R.id.normeZoMainHeaderTxt));
		assertReadable(page, R.id.normeZoMainHeaderTxt, R.id.normeZoMainHeaderLayout);
		assertReadable(page, R.id.normeZoOption1BtnTxt, R.id.normeZoOption1BtnLayout);

		page.findViewById(R.id.normeZoOption1BtnLayout).performClick();
		Intent share = Host.nextStarted(5000);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.whatsapp", share.getPackage());
		// find rather than matches, so the link may sit anywhere in the shared text, as long as it
		// is the server's base URL plus "/normezo/s/" and one or more word characters.
		Matcher link = Pattern.compile(Pattern.quote(server.baseUrl() + "/normezo/s/") + "\\w+").matcher(share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue("the share-link server's short link: " + share.getStringExtra(Intent.EXTRA_TEXT), link.find());
		// The click is recorded under the event type's key in the outcomes preference, with "r"
		// set to POSITIVE.
		assertEquals("POSITIVE", outcome(5).optString("r"));
	}

	@Test
	public void rateRuleShowsRatePageThatOpensTheStore() throws Exception {
		server.setNormezoConfig("{\"rules\":[" + rule(1, "", navigation(6, ".MainActivity")) + "]}");
		Host.signUp("Rita", "nz.rate", "secret1");
		showMain();

		NormeZoActivity page = Host.launch(nextPage());
		page.findViewById(R.id.normeZoOption1Btn).performClick();
		Intent store = Host.nextStarted(5000);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.vellevia.android"), store.getData());
		// The rate page closes itself once it has opened the store.
		assertTrue(page.isFinishing());
		assertEquals("POSITIVE", outcome(1).optString("r"));
	}

	@Test
	public void feedbackScreenRuleFiresThereAndNotOnHome() throws Exception {
		server.setNormezoConfig("{\"rules\":[" + rule(2, "\"screens\":[\".tell_us_anything.TellUsAnythingActivity\","
				+ "\".tell_us_anything.TellUsAnythingFragment\"],", navigation(6, null)) + "]}");
		Host.signUp("Fred", "nz.fragment", "secret1");
		Activity main = showMain();
		// Waits until the rules have been stored ("config1"), so the missing page that follows
		// cannot be put down to rules that have not loaded yet.
		assertTrue("rules read from the config server", Host.waitUntil(() -> prefs().contains("config1"), 10000));
		// nextStarted gives null when nothing starts within 4 seconds.
		assertNull("nothing on the home screen", Host.nextStarted(4000));

		shadowOf(main).clickMenuItem(R.id.action_feedback);
		Activity feedback = Host.launch(Host.nextStarted(5000));
		assertEquals("com.vellevia.android.tell_us_anything.TellUsAnythingActivity", feedback.getClass().getName());
		Intent page = nextPage();
		assertEquals(NormeZoAdvancedListener.NormeZoEventTypes.FEEDBACK_EVENT.getId(),
				page.getIntExtra(NormeZoGeneralCons.TR_INTENT_EVENT_TYPE_PARAM, -1));
		// The feedback form, a NormeZoFragment, is a screen of its own for the rules.
		assertTrue(new JSONObject(prefs().getString("screens", "{}")).has("com.vellevia.android.tell_us_anything.TellUsAnythingFragment"));
	}

	@Test
	public void welcomeScreenHandlesTheEventItselfAndShowsNoPage() {
		// Uses a raw step with id 11 instead of navigation, and signs no one up, so the launcher
		// leads to the welcome screen.
		server.setNormezoConfig("{\"rules\":[" + rule(1, "", "{\"id\":11,\"stepType\":2,\"stepLevel\":1,\"params\":[{\"paramType\":2,\"value\":\"0\"}]}") + "]}");
		Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LandingActivity.class));
		Activity welcome = Host.launch(Host.nextStarted(5000));
		assertTrue(welcome instanceof ActWelcome);

		assertTrue("the rule fired on the welcome screen",
				Host.waitUntil(() -> outcomes().has("1") && "CANCELED_BY_DEVELOPER".equals(outcome(1).optString("r")), 15000));
		// Drains every activity started so far and fails if any of them is a NormeZoActivity; an
		// intent with no component is compared as null.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			assertNotEquals(NormeZoActivity.class.getName(), started.getComponent() == null ? null : started.getComponent().getClassName());
		}
	}

	// ------------------------------------------------------------------ helpers

	private static String rule(int eventType, String more, String step) {
		// Example: rule(5, more, step) gives id 105 and A "test-5"; more is spliced in just before
		// "steps", so a non-empty more must end with a comma.
		return "{\"id\":" + (100 + eventType) + ",\"eventType\":" + eventType + ",\"A\":\"test-" + eventType + "\"," + more
				+ "\"steps\":[" + step + "]}";
	}

	/** A navigation step (6: one showing, 7: all showings) passing as soon as the screen (any when null) is shown. */
	private static String navigation(int stepType, String screen) {
		// Example: navigation(6, ".MainActivity") gives a paramType 2 param with value "0" and a
		// paramType 3 param with the screen; with a null screen only the first param is written.
		return "{\"id\":1,\"stepType\":" + stepType + ",\"stepLevel\":1,\"params\":[{\"paramType\":2,\"value\":\"0\"}"
				+ (screen == null ? "" : ",{\"paramType\":3,\"value\":\"" + screen + "\"}") + "]}";
	}

	/** Starts the app as the launcher does and shows the home screen of the signed-in user. */
	private static Activity showMain() {
		Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LandingActivity.class));
		Activity main = Host.launch(Host.nextStarted(5000));
		assertEquals(MAIN, main.getClass().getName());
		return main;
	}

	/** The page that a rule opens (the SDK waits 2 s before it shows one). */
	private static Intent nextPage() {
		// Waits up to 20 seconds, which leaves room for the SDK's delay before it shows a page.
		Intent page = Host.nextStarted(20000);
		assertNotNull("a rule fired", page);
		assertEquals(NormeZoActivity.class.getName(), page.getComponent().getClassName());
		return page;
	}

	private static void installWhatsApp() throws Exception {
		PackageInfo whatsApp = new PackageInfo();
		whatsApp.packageName = "com.whatsapp";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
		ComponentName share = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(share);
		// The activity and its text/plain ACTION_SEND filter let a share intent resolve to the
		// fake package.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(share, filter);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text's colour differs from the colour of the area behind it. */
	private static void assertReadable(Activity activity, int textId, int areaId) {
		View area = activity.findViewById(areaId);
		// The background must be a ColorDrawable or a drawable whose getCurrent is one; anything
		// else throws ClassCastException and fails the test.
		int background = area.getBackground() instanceof ColorDrawable ? ((ColorDrawable) area.getBackground()).getColor()
				: ((ColorDrawable) area.getBackground().getCurrent()).getColor();
		// ORing in 0xff000000 forces full alpha, so colours that differ only in alpha count as
		// equal; for example 0x00ffffff and 0xffffffff both become 0xffffffff.
		assertNotEquals(text(activity, textId) + " is readable", background | 0xff000000,
				((TextView) activity.findViewById(textId)).getCurrentTextColor() | 0xff000000);
	}

	private static android.content.SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("normezo", 0);
	}

	private static JSONObject outcomes() {
		try {
			// A missing outcomes entry reads as "{}"; text that does not parse fails the test as
			// an AssertionError.
			return new JSONObject(prefs().getString("outcomes", "{}"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static JSONObject outcome(int eventType) {
		// Null until the SDK has stored an outcome for that event type.
		return outcomes().optJSONObject(String.valueOf(eventType));
	}
}

/*
 * Drives the home feed of MainActivity against the local server's ad endpoint. For a free user the
 * ad row must arrive at the last position of the feed. The test scrolls it into view, advances the
 * main looper's clock so the impression is counted, and waits for background AsyncTasks to finish.
 * It then taps the row and expects a VIEW intent to the server's click URL, after which the row
 * leaves the feed. A premium account, granted on the server and signed in again, must get a loaded
 * feed with no ad row. Two helpers look for the ad: one in the adapter's models, one in the views
 * on screen.
 */
package com.vellevia.android.base.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellevia.android.LandingActivity;
import com.vellevia.android.R;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.home.rows.HomeTemplate35General;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The belbelix ad on the home feed: MainActivity loads it (AdsManager.loadAds), the home feed places it at
 * AdsManager.POSITION, and AdsManager.shouldShowAds keeps it from premium users.
 */
@RunWith(AppRunner.class)
public class AdsManagerTest {

	/**
	 * AD_ID keys server.adImpressions() and ends the click URL; AD_HEADLINE must equal the title
	 * the server's ad carries.
	 */
	private static final String AD_ID = "1";
	private static final String AD_HEADLINE = "Try Example Game";

	private LocalServer server;

	@Before
	public void setUp() {
		server = Host.prepare();
	}

	@Test
	public void freeUserSeesAdAtTheBottomOfHomeCountedWhenShownAndOpenedOnTap() throws Exception {
		Host.signUp("Ada", "ads.free", "secret1");
		ListView feed = homeFeed(showMain());

		// The ad arrives after the feed itself, hence the long wait for an ad model to appear
		// anywhere in the adapter.
		assertTrue("the ad row comes into the home feed", Host.waitUntil(() -> adPosition(feed.getAdapter()) >= 0, 20000));
		// Position count - 1 is the last row; with 10 rows the ad must be at index 9.
		assertEquals("at the bottom", feed.getAdapter().getCount() - 1, adPosition(feed.getAdapter()));

		// Below the fold, the ad is not seen, so no impression is counted.
		assertNull(adRow(feed));
		// Baseline count; impressions() reads 0 for an ad never counted yet.
		int before = impressions();
		// Two seconds of looper time pass with the row off screen, and the count must not move.
		idle(2000);
		assertEquals(before, impressions());

		// setSelection on the last index scrolls the ad in; idling the looper lays out the rows so
		// adRow can find its view.
		feed.setSelection(feed.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		HomeTemplate35General row = adRow(feed);
		assertNotNull("the ad row is shown", row);
		assertEquals(AD_HEADLINE, ((TextView) row.findViewById(R.id.header_title)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.header_title_sponsored).getVisibility());
		assertTrue("the ad's image", ((ImageView) row.findViewById(R.id.large_image)).getDrawable() instanceof BitmapDrawable);

		// Shown for a second: the impression reaches the ad server.
		for (int i = 0; i < 40 && impressions() == before; i++) {
			idle(250);
			Host.waitUntil(() -> impressions() > before, 100);
		}
		// Exactly one impression, since the loop stops as soon as the count rises.
		assertEquals(before + 1, impressions());
		// The tap counts once the app has the server's answer to the impression.
		Host.waitUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 10000);
		shadowOf(Looper.getMainLooper()).idle();

		row.performClick();
		Intent browser = Host.nextStarted(5000);
		assertNotNull(browser);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The click goes to the ad server's /click/ path with AD_ID appended, so here it ends in
		// "/click/1".
		assertEquals(server.adServerUrl() + "/click/" + AD_ID, browser.getDataString());
		assertTrue("a tapped ad leaves the feed", Host.waitUntil(() -> adPosition(feed.getAdapter()) < 0, 10000));
	}

	@Test
	public void premiumUserSeesNoAds() throws Exception {
		UpdateProfile account = Host.signUp("Pia", "ads.premium", "secret1");
		// The server marks the account premium; the user signs in again and the profile says so.
		assertTrue(server.grantSubscription(account.getEmail(), "auto_subscription.tier_1_5"));
		// A fresh login fetches the profile that now carries the subscription; onLogin then runs
		// on the new session.
		DataHandler.wb_login(account.getEmail(), "secret1", DataHandler.getDevice(RuntimeEnvironment.getApplication()),
				RuntimeEnvironment.getApplication());
		StaticTools.onLogin(RuntimeEnvironment.getApplication());

		ListView feed = homeFeed(showMain());
		// More than two rows shows the feed has loaded, so the missing ad below is not just an
		// empty adapter.
		assertTrue("the home feed loads", Host.waitUntil(() -> feed.getAdapter().getCount() > 2, 20000));
		// waitUntil returns false when the condition never holds, so no ad model may appear during
		// 4 s.
		assertFalse("no ad for a premium user", Host.waitUntil(() -> adPosition(feed.getAdapter()) >= 0, 4000));
	}

	/** Starts the app as the launcher does and shows the screen it goes to (the home feed when signed in). */
	private static Activity showMain() {
		Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LandingActivity.class));
		// The intent LandingActivity started is launched; the class check fails if the user is not
		// signed in.
		Activity main = Host.launch(Host.nextStarted(5000));
		assertEquals("com.vellevia.android.MainActivity", main.getClass().getName());
		return main;
	}

	private static ListView homeFeed(Activity main) {
		return (ListView) main.findViewById(android.R.id.list);
	}

	private static int adPosition(ListAdapter adapter) {
		// A null adapter is treated as having no ad, returning -1 like a feed without one.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object model = adapter.getItem(i);
			if (model instanceof HomeTemplate35General.Model && ((HomeTemplate35General.Model) model).isAd()) {
				return i;
			}
		}
		return -1;
	}

	private static HomeTemplate35General adRow(ListView feed) {
		// Only children on screen are checked, so an ad row below the fold gives null even when
		// the adapter holds it.
		for (int i = 0; i < feed.getChildCount(); i++) {
			View child = feed.getChildAt(i);
			if (child instanceof HomeTemplate35General && ((HomeTemplate35General) child).getModel().isAd()) {
				return (HomeTemplate35General) child;
			}
		}
		return null;
	}

	private int impressions() {
		Integer count = server.adImpressions().get(AD_ID);
		return count == null ? 0 : count;
	}

	private static void idle(long millis) {
		// idleFor advances the looper's clock and runs the tasks due within it, without any real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}

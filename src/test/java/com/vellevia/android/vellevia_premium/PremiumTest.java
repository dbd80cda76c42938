package com.vellevia.android.vellevia_premium;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.vellevia.android.MockFragmentActivity;
import com.vellevia.android.R;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.invite_friends.DirectInvitationsActivity;
import com.vellevia.android.my_account.MyAccountActivity;
import com.vellevia.android.store.CategoryActivity;
import com.vellevia.android.vellevia_overview.SendFlow;
import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Vellevia Premium (tt://premium): premium comes from the server's profile only; the store stand-in sells
 * nothing. The subscription pop-up on its own screen.
 */
@RunWith(AppRunner.class)
public class PremiumTest {

	/**
	 * Kept from signIn so that a test can change the server's data, as grantSubscription does,
	 * before any screen is opened.
	 */
	private LocalServer server;
	/**
	 * The signed-in user: its id and access token read the profile back, and its email is the key
	 * for granting a subscription.
	 */
	private UpdateProfile me;

	@Before
	public void signIn() throws Exception {
		server = Host.prepare();
		me = Host.signUp("Pia", "premium", "secret1");
	}

	@Test
	public void withoutASubscriptionTheOffersShowAndTheStoreSellsNothing() throws Exception {
		VelleviaPremiumActivity screen = Host.open("tt://premium", 5000);
		assertNotNull(screen);
		// The offer buttons may not exist yet when the screen opens, so the test polls for one
		// before clicking; findViewById would give null and the click would throw.
		assertTrue(Host.waitUntil(() -> screen.findViewById(R.id.btn_upgrade_monthly) != null, 10000));

		// Both plans are tapped, and the assertions that follow expect neither tap to lead to a
		// purchase.
		screen.findViewById(R.id.btn_upgrade_monthly).performClick();
		screen.findViewById(R.id.btn_upgrade_yearly).performClick();
		// This wait is expected to run out: the test passes only if neither sign of a purchase
		// shows up, neither the confirmation flag nor the duration_days view that the subscribed
		// case shows.
		assertFalse("no purchase, no confirmation", Host.waitUntil(() -> VelleviaSharedPreferences.shouldShowSubscriptionConfirmation()
				|| screen.findViewById(R.id.duration_days) != null, 2000));
		assertFalse(screen.isFinishing());
		assertNotNull("the offers stay", screen.findViewById(R.id.btn_upgrade_yearly));
		// Reads the profile back from the server with the user's id and token; a null latest
		// active subscription means nothing was recorded there either.
		assertNull(DataHandler.wb_getProfile(me.getVelleviaId(), me.getAccessToken(), screen, false).getLatestActiveSubscription());
		assertFalse(VelleviaSharedPreferences.isPremium(screen));
		assertFalse(VelleviaSharedPreferences.shouldShowSubscriptionConfirmation());
	}

	@Test
	public void aSubscriptionOnTheServerShowsTheCurrentPlanAndTheBadge() {
		// The grant is made before the screen opens, so the screen's first load already sees it;
		// the call must return true for the test to go on.
		assertTrue(server.grantSubscription(me.getEmail(), "auto_subscription.tier_12_20"));
		VelleviaPremiumActivity screen = Host.open("tt://premium", 5000);
		// With a subscription the screen shows duration_days in place of the offers, so the
		// monthly button must be absent.
		assertTrue(Host.waitUntil(() -> screen.findViewById(R.id.duration_days) != null, 10000));
		assertNull(screen.findViewById(R.id.btn_upgrade_monthly));
		assertTrue(VelleviaSharedPreferences.isPremium(screen));

		MyAccountActivity account = Host.open("tt://profile", 5000);
		assertEquals(View.VISIBLE, account.findViewById(R.id.premium_badge).getVisibility());
	}

	@Test
	public void popUpsPremiumButtonShowsThePremiumVellevias() {
		// Launched with an explicit intent; as the next test checks, this activity shows the
		// subscription pop-up at once.
		MockFragmentActivity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MockFragmentActivity.class));
		screen.findViewById(R.id.btn_goto_vellevia_club).performClick();
		Intent next = Host.nextStarted(3000);
		assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
		// getIntExtra falls back to 0, so a missing extra fails this check too.
		assertEquals(8900, next.getIntExtra("category", 0));
		CategoryActivity premium = Host.launch(next);
		// Polls until the category has loaded exactly two items and the action bar shows the
		// premium title.
		assertTrue(SendFlow.waitPassing(() -> premium.getLoadedPinnattas().size() == 2 && "Vellevia Premium".equals(premium.getActionBar().getTitle()), 10000));
		assertEquals(103, premium.getLoadedPinnattas().get(0).getId());
		assertEquals(112, premium.getLoadedPinnattas().get(1).getId());
	}

	@Test
	public void popUpOnItsOwnScreenLeadsToTheInvitations() {
		MockFragmentActivity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MockFragmentActivity.class));
		View invite = screen.findViewById(R.id.btn_goto_invite_friends);
		assertNotNull("the pop-up shows", invite);
		// Before any tap, the confirmation flag is still set.
		assertTrue(VelleviaSharedPreferences.shouldShowSubscriptionConfirmation());
		// once its animations are over, both buttons can be seen (and tapped)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Both buttons must be VISIBLE after the looper has run, not just present.
		assertEquals(View.VISIBLE, invite.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_goto_vellevia_club).getVisibility());

		// The invite tap must start DirectInvitationsActivity, finish the pop-up's activity and
		// clear the confirmation flag, so that the pop-up is not offered again.
		invite.performClick();
		assertEquals(DirectInvitationsActivity.class.getName(), Host.nextStarted(3000).getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertFalse("shown once", VelleviaSharedPreferences.shouldShowSubscriptionConfirmation());
	}
}

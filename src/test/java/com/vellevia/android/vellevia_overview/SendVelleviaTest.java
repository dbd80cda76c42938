package com.vellevia.android.vellevia_overview;

import android.view.View;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.custom_views.LimitedEditTextWIthEraseAndCheckButton;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.models.UpdateProfile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.vellevia.android.vellevia_overview.SendFlow.*;
import static org.junit.Assert.*;

/**
 * Customizing a vellevia on the send screen and sending it, from the store's category link, against
 * the local server.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SendVelleviaTest {

	private UpdateProfile bob;

	@Before
	public void signIn() throws Exception {
		Host.prepare();
		bob = Host.signUp("Bob", "bob", "secret12");
		Host.signUp("Ann", "ann", "secret12");
	}

	@Test
	public void freeVelleviaReachesTheFriendOnlyOnceItsTextIsTyped() throws Exception {
		final ActSendVellevia46 screen = pick(21, "A heart drawn on the beach at sunset.");
		chooseRecipient(screen, bob.getEmail());
		View page = page(screen);
		View send = page.findViewById(R.id.vellevia_send);
		LimitedEditTextWIthEraseAndCheckButton initials = views(page, LimitedEditTextWIthEraseAndCheckButton.class).get(0);

		send.performClick();
		Host.waitUntil(() -> false, 1000);
		assertTrue(initials.hasFocus());
		assertTrue(received(bob).isEmpty());

		initials.setText("A + B");
		send.performClick();
		assertTrue(Host.waitUntil(() -> text(send, "Sent!") != null, 10000));
		List<JSONObject> got = received(bob);
		assertEquals(1, got.size());
		assertEquals(111, got.get(0).getJSONObject("vellevia").getInt("id"));
		assertEquals("A + B", new JSONObject(got.get(0).getString("customData")).getString("name1"));
		assertTrue(VelleviaSharedPreferences.getRecipients().isEmpty());
	}
}

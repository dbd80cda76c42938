/*
 * Checks the settings list of blocked and muted friends before and after a friend is blocked. The
 * test signs in with a friend through FriendProfileTest.signInWithFriend and reaches the list
 * through the settings row, where it is empty. It then blocks the friend on his profile and
 * launches the list again with the first screen's intent, expecting one row that opens that
 * profile. openFromSettings taps the settings row and launches whatever activity that row started.
 */
package com.vellevia.android.settings;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.vellevia.android.R;
import com.vellevia.android.friend_profile.FriendProfileActivity;
import com.vellevia.android.friend_profile.FriendProfileTest;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.models.UpdateProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Settings' blocked and muted friends: the list, and a row opens the friend's profile. */
@RunWith(AppRunner.class)
public class ManageBlockedTest {

	private static ManageBlockedActivity openFromSettings() {
		SettingsActivity settings = Host.open("tt://settings", 5000);
		settings.findViewById(R.id.manage_blocked_user_text).performClick();
		// Launches the intent that the tap started, waiting up to 3000 for it.
		return Host.launch(Host.nextStarted(3000));
	}

	@Test
	public void blockedFriendIsListedAndOpensTheProfile() throws Exception {
		Host.prepare();
		UpdateProfile bo = FriendProfileTest.signInWithFriend();
		ManageBlockedActivity empty = openFromSettings();
		ListView list = (ListView) empty.findViewById(R.id.listView_manage_block);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.textView_manage_users_empty1).getVisibility());
		assertEquals(0, list.getCount());

		// blocked on the friend's profile
		FriendProfileActivity profile = Host.launch(new Intent(RuntimeEnvironment.getApplication(), FriendProfileActivity.class)
				.putExtra("actionId", bo.getVelleviaId()));
		profile.findViewById(R.id.linearLayout_v3_2_friend_profile_block).performClick();
		// The block is finished once its progress bar is GONE. Relaunching the list before that
		// could still show it empty.
		assertTrue(Host.waitUntil(() -> profile.findViewById(R.id.progressBar_blocked).getVisibility() == View.GONE, 10000));

		// A new ManageBlockedActivity is built from the first intent, because the first screen
		// loaded its list while nothing was blocked.
		ManageBlockedActivity screen = Host.launch(empty.getIntent());
		ListView blocked = (ListView) screen.findViewById(R.id.listView_manage_block);
		assertTrue(Host.waitUntil(() -> blocked.getChildCount() == 1, 5000));
		assertEquals(View.GONE, screen.findViewById(R.id.textView_manage_users_empty1).getVisibility());
		assertTrue(Host.screenText(blocked).contains("Bo Tester"));

		blocked.getChildAt(0).performClick();
		Intent next = Host.nextStarted(3000);
		assertEquals(FriendProfileActivity.class.getName(), next.getComponent().getClassName());
		// The row passes the friend's id under "actionId", the same extra used above to open the
		// profile.
		assertEquals(bo.getVelleviaId(), next.getStringExtra("actionId"));
	}
}

/*
 * Checks a friend's block and mute switches from the friends list. Each change is checked on
 * screen, in the attributes the local server stores and in the local contacts database.
 * signInWithFriend puts Bo in the phone's contacts, signs Ada in and waits for the sync to store
 * Bo locally. rowOf then finds Bo's row in the friends screen, and attr reads what the server
 * keeps for Ada about Bo.
 */
package com.vellevia.android.friend_profile;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellevia.android.LandingActivity;
import com.vellevia.android.R;
import com.vellevia.android.base.tools.ContactServices;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.host.PhoneContacts;
import com.vellevia.android.select_recipients.RowContactView;
import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A friend's profile, from the friends list (tt://viewFriends): block and mute, kept on the server and the device. */
@RunWith(AppRunner.class)
public class FriendProfileTest {

	/**
	 * Bo is on Vellevia and in the address book of the user who signs in next (Ada); the main screen syncs it.
	 * Returns Bo's profile.
	 */
	public static UpdateProfile signInWithFriend() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PhoneContacts phone = PhoneContacts.install();
		// Bo signs up first so that Ada, signed up last, is the user on the device.
		UpdateProfile bo = Host.signUp("Bo", "friend", "secret1");
		Host.signUp("Ada", "me", "secret1");
		// The contact is added after both sign-ups and before the launch, so the main screen's
		// sync finds it.
		phone.add("Bo Tester", bo.getEmail());
		Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LandingActivity.class));
		// The landing screen's next intent is the main screen, whose start runs the contact sync
		// that the wait below checks for.
		Host.launch(Host.nextStarted(3000));
		// Bo counts as synced once the local contact DB returns a light contact for his id.
		assertTrue(Host.waitUntil(() -> ContactServices.loadLightContactFromDB("vellevia", bo.getVelleviaId(), -1) != null, 15000));
		return bo;
	}

	private static RowContactView rowOf(View view, String name) {
		// Depth-first, first match; the match is by text containment, so any row whose text
		// contains the name would do.
		if (view instanceof RowContactView && Host.screenText(view).contains(name)) {
			return (RowContactView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				RowContactView row = rowOf(((ViewGroup) view).getChildAt(i), name);
				if (row != null) {
					return row;
				}
			}
		}
		return null;
	}

	@Test
	public void blockAndMuteFromTheFriendsList() throws Exception {
		LocalServer server = Host.prepare();
		UpdateProfile bo = signInWithFriend();
		String myEmail = VelleviaSharedPreferences.getUserProfile(RuntimeEnvironment.getApplication()).getEmail();

		Activity friends = Host.open("tt://viewFriends", 5000);
		assertTrue(Host.waitUntil(() -> rowOf(friends.getWindow().getDecorView(), "Bo") != null, 10000));
		rowOf(friends.getWindow().getDecorView(), "Bo").findViewById(R.id.imageView_friend_profile).performClick();
		Intent profile = Host.nextStarted(3000);
		assertEquals(FriendProfileActivity.class.getName(), profile.getComponent().getClassName());
		FriendProfileActivity screen = Host.launch(profile);
		assertEquals("Bo Tester", ((TextView) screen.findViewById(R.id.textView_v3_2_friend_profile_name)).getText().toString());
		assertTrue(Host.screen(screen).contains("07/03/1990"));
		// Before any change both buttons show their first state.
		assertEquals("Block | Block this friend from sending you vellevias | Mute | Mute notifications from this friend", labels(screen));

		screen.findViewById(R.id.linearLayout_v3_2_friend_profile_block).performClick();
		String warning = screen.getString(R.string.v3_2_friend_profile_dialog_block_title);
		// Blocking shows a dialog with the block warning; by then the server, the local DB and the
		// labels all show Bo blocked, while mute is untouched.
		assertTrue(Host.waitUntil(() -> Host.dialog() != null && Host.dialog().contains(warning), 10000));
		assertEquals(true, attr(server, myEmail, bo).get("blocked"));
		assertEquals(false, attr(server, myEmail, bo).get("muted"));
		assertTrue(ContactServices.loadLightContactFromDB("vellevia", bo.getVelleviaId(), -1).getBlockedStatus());
		assertTrue(labels(screen), labels(screen).startsWith("Unblock | This friend is blocked | "));
		// Dismissing the dialog leaves the block in place; the next tap on the same row undoes it.
		Host.answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);

		screen.findViewById(R.id.linearLayout_v3_2_friend_profile_block).performClick();
		assertTrue(Host.waitUntil(() -> Boolean.FALSE.equals(attr(server, myEmail, bo).get("blocked")), 10000));
		// Waiting for the block progress bar to hide makes sure the unblock has ended before mute
		// is tapped.
		assertTrue(Host.waitUntil(() -> screen.findViewById(R.id.progressBar_blocked).getVisibility() == View.GONE, 10000));
		screen.findViewById(R.id.linearLayout_v3_2_friend_profile_mute).performClick();
		assertTrue(Host.waitUntil(() -> Boolean.TRUE.equals(attr(server, myEmail, bo).get("muted")), 10000));
		// Muting leaves the block flag that was just cleared as it is.
		assertEquals(false, attr(server, myEmail, bo).get("blocked"));
		assertTrue(ContactServices.loadLightContactFromDB("vellevia", bo.getVelleviaId(), -1).getMutedStatus());
	}

	/** The block and mute buttons' labels and texts, as the screen shows them. */
	private static String labels(Activity screen) {
		StringBuilder out = new StringBuilder();
		for (int id : new int[] { R.id.textView_v3_2_friend_profile_block, R.id.textView_v3_2_friend_profile_block_text,
				R.id.textView_v3_2_friend_profile_mute, R.id.textView_v3_2_friend_profile_mute_text }) {
			// The separator goes before every text but the first, giving four texts joined by
			// pipes.
			out.append(out.length() == 0 ? "" : " | ").append(((TextView) screen.findViewById(id)).getText());
		}
		return out.toString();
	}

	/** What the server keeps about the friend for the user (blocked, muted). */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> attr(LocalServer server, String myEmail, UpdateProfile friend) {
		// Attributes are kept per account under attrs, keyed by the friend's Vellevia id; a friend
		// with no entry gives null.
		return (Map<String, Object>) ((Map<String, Object>) server.account(myEmail).get("attrs")).get(friend.getVelleviaId());
	}
}

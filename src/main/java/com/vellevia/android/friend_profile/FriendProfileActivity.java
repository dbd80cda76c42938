/*
 * Hosts the friend profile screen: only on a fresh start (no saved state) it reads the "actionId"
 * extra, adds a FriendProfileFragment built with that id to the container and records one
 * profile-show statistic.
 */
package com.vellevia.android.friend_profile;

import android.os.Bundle;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;

public class FriendProfileActivity extends BetterActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v3_2_friend_profile_activity);

		if (savedInstanceState == null) {
			String friendVelleviaId = getIntent().getExtras().getString("actionId");
			getFragmentManager().beginTransaction()
				.add(R.id.container, new FriendProfileFragment(friendVelleviaId))
				.commit();

			Statistics.onFriendProfileShow();
		}

	}
}

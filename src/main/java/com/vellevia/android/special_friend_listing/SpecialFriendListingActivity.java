/*
 * Shows a full-screen list of special friends. onCreate inflates a layout that holds the listing
 * fragment, reads the integer "mode" extra, and passes it with the static model to the fragment's
 * load. The static model must be assigned before the activity starts. The up button closes the
 * screen with a custom slide animation.
 */
package com.vellevia.android.special_friend_listing;

import android.os.Bundle;
import android.view.MenuItem;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.home.rows.HomeTemplate35FriendsAbstract;

public class SpecialFriendListingActivity extends BetterActivity {
	/**
	 * Static, so it is shared by every instance; read once in onCreate and handed to the fragment,
	 * whose load adds no rows when it is null.
	 */
	public static HomeTemplate35FriendsAbstract.Model model;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			// Called after finish so the closing transition uses these animations instead of the
			// default ones.
			overridePendingTransition(R.anim.v2_sider_store_details_show,
					R.anim.v2_sider_store_details_hide);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.v3_special_friend_listing_activity_new);

		// The intent must carry extras; when the "mode" key is absent getInt returns 0, which is
		// the birthday-passed mode.
		int specialFriendListingMode = getIntent().getExtras().getInt("mode");
		SpecialFriendsListingFragmentNew fragment = (SpecialFriendsListingFragmentNew) getFragmentManager()
				.findFragmentById(R.id.special_friends_listing);

		fragment.load(specialFriendListingMode, model);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
}

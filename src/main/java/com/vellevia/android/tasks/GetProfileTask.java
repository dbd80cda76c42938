/*
 * Fetches the profile on the worker thread with the stored uid and token, and, when asked,
 * broadcasts a profile update before returning it.
 */
package com.vellevia.android.tasks;

import java.io.IOException;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.models.GetProfile;

/**
 * Fetches the user's profile, fresh from the server, and stores it. When
 * shouldRefreshConfigurationProfile is true, the screens showing the profile are told to reload
 * it.
 */
public abstract class GetProfileTask<A extends BetterActivity> extends AsyncWaitingNetworkTask<Void, Void, GetProfile, A> {

	protected abstract boolean shouldRefreshConfigurationProfile();

	@Override
	protected GetProfile _doInBackground(final Void... params) throws IOException, BusinessException {
		final GetProfile profile = DataHandler.wb_getProfile(getUid(), getAccessToken(), getActivity(), false);
		if (shouldRefreshConfigurationProfile()) {
			// Reached only when the fetch did not throw, so listeners are never told to reload
			// after a failed fetch.
			BroadcastMessageHelper.sendBroadcastMessageProfileUpdated();
		}
		return profile;
	}
}

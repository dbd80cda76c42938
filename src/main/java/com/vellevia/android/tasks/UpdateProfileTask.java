/*
 * Runs a single wb_updateProfile call with the profile passed to executeIt, returns the
 * UpdateProfile it answers as the task's result, then broadcasts the change.
 */
package com.vellevia.android.tasks;

import java.io.IOException;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.models.UpdateProfile;
import com.vellevia.models.UserProfile;

/**
 * Saves the given profile (names, gender, date of birth and photo) on the server and stores the
 * answer; then the screens showing the profile are told to reload it.
 */
public abstract class UpdateProfileTask<A extends BetterActivity> extends AsyncWaitingNetworkTask<UserProfile, Void, UpdateProfile, A> {

	@Override
	protected UpdateProfile _doInBackground(final UserProfile... params) throws IOException, BusinessException {
		// Exactly one profile must be passed; a call with none fails here, and the base task keeps
		// that as its error.
		final UserProfile profile = params[0];
		// Gender is sent as "male" or "female" from isMale, and the birth date as text through
		// CommonUtils.toString.
		final UpdateProfile updated = DataHandler.wb_updateProfile(getUid(), getAccessToken(), profile.getFirstName(), profile.getLastName(),
				profile.isMale() ? "male" : "female", CommonUtils.toString(profile.getBirthDate()), profile.getPhoto(), DataHandler.getDevice(getActivity()),
				getActivity());
		// Reached only when the server call returned normally, so a failed update sends no
		// broadcast.
		BroadcastMessageHelper.sendBroadcastMessageProfileUpdated();
		return updated;
	}
}

/*
 * Decides on the worker thread which branch of the e-mail login applies and keeps what it learned
 * in volatile fields. _onPostExecute then reads the Boolean result and those fields on the main
 * thread and picks at most one callback.
 */
package com.vellevia.android.tasks;

import java.io.IOException;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.models.UpdateProfile;

/**
 * The first step of the e-mail login and signup. For an e-mail that has no account yet (or no
 * e-mail to check), a signup session is opened (getSessionId) and onMailNotExist is called. For a
 * known e-mail, onMailExistsButNoPasswordSpecified is called when no password was typed;
 * otherwise the user is logged in and the activity goes on with the new profile (onPostConnect).
 * The result is whether the e-mail exists. The callbacks run on the main thread, after the task,
 * and only when it succeeded.
 */
public abstract class CheckEmailExistanceTask extends AsyncWaitingNetworkTask<Void, Void, Boolean, BetterActivity> {

	/**
	 * Set on the worker thread only when the e-mail is missing or unknown; read after the task
	 * ends.
	 */
	private volatile String sessionId;

	private volatile boolean passwordMissing;

	private volatile UpdateProfile profile;

	/**
	 * The e-mail to check; null when there is none to check.
	 */
	protected abstract String getEmail();

	/**
	 * The password typed, or null or empty.
	 */
	protected abstract String getDefaultPassword();

	protected abstract void onMailNotExist();

	protected abstract void onMailExistsButNoPasswordSpecified();

	/**
	 * The signup session opened for an e-mail that has no account.
	 */
	protected String getSessionId() {
		return sessionId;
	}

	@Override
	protected Boolean _doInBackground(final Void... params) throws IOException, BusinessException {
		final String email = getEmail();
		// A null e-mail never reaches the server check and goes straight to opening a signup
		// session, like an unknown e-mail.
		if (email == null || !DataHandler.wb_checkMail(email)) {
			sessionId = DataHandler.wb_getSignUp();
			return false;
		}
		// With no password no login call is made, so profile stays null and only the flag tells
		// the two outcomes apart.
		if (CommonUtils.isEmptyOrNull(getDefaultPassword())) {
			passwordMissing = true;
		} else {
			profile = DataHandler.wb_login(email, getDefaultPassword(), DataHandler.getDevice(getActivity()), getActivity());
		}
		return true;
	}

	@Override
	protected void _onPostExecute(final Boolean emailExists) {
		super._onPostExecute(emailExists);
		// When _doInBackground threw, the fields may be half set, so no callback runs at all.
		if (!hasError()) {
			if (!emailExists) {
				onMailNotExist();
			} else if (passwordMissing) {
				onMailExistsButNoPasswordSpecified();
			} else if (profile != null) {
				getActivity().onPostConnect(profile);
			}
		}
	}
}

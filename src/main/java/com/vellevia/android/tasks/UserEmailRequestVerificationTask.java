/*
 * Makes one wb_userEmailRequestVerification call with the session's uid and access token; the task
 * has no result.
 */
package com.vellevia.android.tasks;

import java.io.IOException;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;

/**
 * Asks the server to send the verification mail to the user's e-mail address.
 */
public abstract class UserEmailRequestVerificationTask<A extends BetterActivity> extends AsyncWaitingNetworkTask<Void, Void, Void, A> {

	@Override
	protected Void _doInBackground(final Void... params) throws IOException, BusinessException {
		// A failure is kept by the base task as its error, where the caller sees it through
		// hasError.
		DataHandler.wb_userEmailRequestVerification(getUid(), getAccessToken());
		return null;
	}
}

/*
 * Sends the set from getContactInfoToInvite, with optional metadata, in one
 * DataHandler.userInviteContactInfo call; the task has no result.
 */
package com.vellevia.android.tasks;

import java.io.IOException;
import java.util.Set;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.models.ContactInfo;

/**
 * Invites the given contacts (e-mail, phone or Facebook) through the server. The invitations are
 * recorded locally.
 */
public abstract class UserInviteTask<A extends BetterActivity> extends AsyncWaitingNetworkTask<Void, Void, Void, A> {

	/**
	 * Read on the background thread when the task runs, not when it is created.
	 */
	protected abstract Set<ContactInfo> getContactInfoToInvite();

	/**
	 * The metadata text sent with the invitation, or null.
	 */
	protected String getMetadata() {
		// Override to attach a metadata text to the call.
		return null;
	}

	@Override
	protected Void _doInBackground(final Void... params) throws IOException, BusinessException {
		DataHandler.userInviteContactInfo(getUid(), getAccessToken(), getContactInfoToInvite(), getMetadata());
		return null;
	}
}

/*
 * Subclasses supply the thread id, the other user, the replied transaction and the text or
 * emoticon through the abstract getters. _doInBackground reads them all on the background thread
 * and hands them to one DataHandler.conversationAddMessage call, together with the session's uid
 * and access token and the stored local user; the row that call returns becomes the task's result.
 */
package com.vellevia.android.tasks;

import java.io.IOException;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.ConverrsationRowLight;
import com.vellevia.models.GetEmoticonsResponse;
import com.vellevia.models.LightContact;

/**
 * Sends a comment, a text or an emoticon, to a conversation: as a reply to the given transaction,
 * or else to the thread with the other user. The row the server answers with is stored in the
 * thread and is the result.
 */
public abstract class SendTransactionCommentTask<A extends BetterActivity> extends AsyncWaitingNetworkTask<Void, Void, ConversationRow, A> {

	/**
	 * The transaction replied to, or null.
	 */
	protected abstract ConverrsationRowLight getTransaction();

	protected abstract String getThreadId();

	protected abstract LightContact getotherUser();

	protected abstract String getCommentText();

	protected abstract GetEmoticonsResponse.Emoticon getCommentEmoticon();

	@Override
	protected ConversationRow _doInBackground(final Void... params) throws IOException, BusinessException {
		// Every getter is called here, off the main thread, so an implementation must not touch
		// views.
		return DataHandler.conversationAddMessage(getUid(), getAccessToken(), getThreadId(), getotherUser(), getTransaction(), getCommentText(), getCommentEmoticon(),
				VelleviaSharedPreferences.getLocalUser(getActivity()));
	}
}

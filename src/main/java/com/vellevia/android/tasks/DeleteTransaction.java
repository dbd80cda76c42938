/*
 * Deletes the row on the server, then, on the same worker thread, lowers the thread's unread
 * counter when the row was unread and broadcasts the deletion. The server's status is the task's
 * result.
 */
package com.vellevia.android.tasks;

import java.io.IOException;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.models.HasResponseStatus;

/**
 * Deletes a row (message or transaction) of a conversation on the server. An unread row no longer
 * counts in its thread's unread counter. The caller hides the row itself.
 */
public abstract class DeleteTransaction extends AsyncWaitingNetworkTask<String, Void, HasResponseStatus, BetterActivity> {

	protected abstract String getThreadId();

	protected abstract String getMessageId();

	protected abstract boolean isConversationRowUnread();

	@Override
	protected HasResponseStatus _doInBackground(final String... params) throws IOException, BusinessException {
		// If this call throws, neither the counter nor the broadcast is touched, so local state
		// changes only after the server call returns.
		final HasResponseStatus status = DataHandler.messageDelete(getUid(), getAccessToken(), getMessageId());
		if (isConversationRowUnread()) {
			DatabaseHandler.decreaseUnreadCounter(getThreadId());
		}
		// Sent from the worker thread, whatever status the call returned, naming both the thread
		// and the message.
		BroadcastMessageHelper.sendBroadcastMessageConversationRowDeleted(getThreadId(), getMessageId());
		return status;
	}
}

/*
 * Static entry points called after the stored conversations change: each recounts the
 * conversations tab counter from the database and broadcasts which table changed. The two differ
 * in the order of these steps and in the context they use.
 */
package com.vellevia.android.conversations;

import android.content.Context;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.sqlite.DatabaseHandler;

/**
 * Tells the screens that the stored conversations changed. The count of new incoming pinnattas
 * and comments (the conversations tab counter) is taken again from the database; a changed count
 * is broadcast as COUNTERS_UPDATED by VelleviaSharedPreferences.
 */
public class ConversationsManager {

	/**
	 * Only static members; there are no instances.
	 */
	private ConversationsManager() {
	}

	/**
	 * After the list of conversations (threads) changed: the counter is refreshed and
	 * USER_CONVERSATIONS_UPDATED is broadcast, so the conversations list reloads.
	 */
	public static void onUserConversationsChanged(Context ctx) {
		if (Logger.LOG) {
			Logger.Log(ConversationsManager.class, "onUserConversationsChanged");
		}
		// The counter is stored before the broadcast is sent.
		refreshCounters(ctx);
		BroadcastMessageHelper.sendBroadcastMessageUserConversationsUpdated();
	}

	/**
	 * After the rows of one thread changed: SINGLE_CONVERSATION_TABLE_UPDATED is broadcast for the
	 * thread, then the counter is refreshed.
	 */
	public static void onSingleConversationTableChanged(String threadId) {
		if (Logger.LOG) {
			Logger.Log(ConversationsManager.class, "onSingleConversationTableChanged", threadId);
		}
		BroadcastMessageHelper.sendBroadcastMessageSingleConversationTableUpdated(threadId);
		// No context is passed in, so the application's is used.
		refreshCounters(VelleviaApplication.get());
	}

	private static void refreshCounters(Context ctx) {
		// The database query runs on the calling thread: the loader's background thread when
		// ConversationsLoader calls it, the main thread after a hide.
		VelleviaSharedPreferences.setTotalNewIncomingPinnattasAndComments(ctx,
				DatabaseHandler.getNewIncomingPinnattasAndComments(ctx));
	}
}

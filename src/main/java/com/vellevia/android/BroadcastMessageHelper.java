/*
 * Sends and subscribes to broadcasts that stay inside the app. Each send method builds an Intent
 * with a fixed action string, adds any extras, and hands it to the private sendBroadcastMessage.
 * That method limits delivery to this app's package and sends through the application context. The
 * register overloads turn a list of action strings into an IntentFilter and pass it to
 * registerReceiver; unregister undoes this. Action strings use two different prefixes, so a
 * receiver must list exactly the string its sender uses.
 */
package com.vellevia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.models.LightContact;

public class BroadcastMessageHelper {

	private static final boolean USE_LOCAL_BROADCAST = false;

	/**
	 * Base for receivers that declare their own actions. register reads getMessageTypes once, when
	 * it builds the filter, so a different array returned later has no effect on an already
	 * registered receiver.
	 */
	public abstract static class BroadcastReceiverWithSpecifcMessageTypes extends BroadcastReceiver {
		public abstract String[] getMessageTypes();
	}

	public static void sendBroadcastMessageProfileUpdated() {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcastMessageProfileUpdated");
		}

		Intent uiIntents = new Intent("com.android.vellevia.BROADCAST_MESSAGE_PROFILE_UPDATED");

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcastMessageLogout() {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcastMessageLogout");
		}

		Intent uiIntents = new Intent("com.android.vellevia.BROADCAST_MESSAGE_LOGOUT");

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcastMessageFriendsChanged() {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcastMessageFriendsChanged");
		}

		Intent uiIntent = new Intent("com.android.vellevia.USER_FRIENDS_CHANGED");

		sendBroadcastMessage(uiIntent);
	}

	public static void sendBroadcastMessageUserConversationsTableUpdated() {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcastMessageUserConversationsTableUpdated");
		}

		// This action has the com.android.pinnata prefix, not com.android.vellevia, so receivers
		// must register this exact string to get it.
		Intent uiIntents = new Intent("com.android.pinnata.USER_CONVERSATIONS_TABLE_UPDATED");

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcastMessageUserConversationsUpdated() {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcastMessageUserConversationsUpdated");
		}

		Intent uiIntents = new Intent("com.android.pinnata.USER_CONVERSATIONS_UPDATED");

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcastMessageCountersUpdated() {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcastMessageCountersUpdated");
		}

		Intent uiIntents = new Intent("com.android.pinnata.COUNTERS_UPDATED");

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcastMessageRecipientsMultipleChannels(LightContact contact) {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcastMessageRecipientsMultipleChannels", contact);
		}

		Intent uiIntents = new Intent("com.android.vellevia.RECIPIENT_MULTIPLE_CHANNELS");
		// The extras come from contact before the try block in sendBroadcastMessage runs, so a
		// null contact throws NullPointerException straight to the caller instead of being caught.
		uiIntents.putExtra("id", contact.getId());
		uiIntents.putExtra("provider", contact.getProvider());

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcastMessageInvitationMultipleChannels(LightContact contact) {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcastMessageInvitationMultipleChannels", contact);
		}

		Intent uiIntents = new Intent("com.android.vellevia.INVITATION_MULTIPLE_CHANNELS");
		uiIntents.putExtra("id", contact.getId());
		uiIntents.putExtra("provider", contact.getProvider());

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcastMessageSingleConversationShouldEnforceUpdate(String threadId) {

		if (Logger.LOG) {
			// The log label differs from the method name, so log searches for this event must use
			// sendBroadcastMessageThreadUpdated.
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcastMessageThreadUpdated", threadId);
		}

		Intent uiIntents = new Intent("com.android.pinnata.SINGLE_CONVERSATION_SHOULD_ENFORCE_UPDATE");
		uiIntents.putExtra("threadId", threadId);

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcastMessageSingleConversationTableUpdated(String threadId) {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcastMessageSingleConversationTableUpdated", threadId);
		}

		Intent uiIntents = new Intent("com.android.pinnata.SINGLE_CONVERSATION_TABLE_UPDATED");
		uiIntents.putExtra("threadId", threadId);

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcastMessageNewMessage(Bundle messageData) {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcastMessageNewMessage", messageData);
		}

		Intent uiIntents = new Intent("com.android.pinnata.NEW_MESSAGE");
		// All keys from messageData are copied into the intent as top-level extras, so receivers
		// read the same keys the caller put in the bundle.
		uiIntents.putExtras(messageData);

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcastMessageDeliveredForThreadAndMessageId(String threadId, String messageId) {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcastMessageDeliveredForThread", "threadId:", threadId, " messageId:", messageId);
		}

		Intent uiIntents = new Intent("com.android.pinnata.DELIVERED_FOR_THREAD");
		uiIntents.putExtra("threadId", threadId);
		uiIntents.putExtra("messageId", messageId);

		sendBroadcastMessage(uiIntents);
	}

	/**
	 * A null array from getMessageTypes throws in the loop, outside registerReceiver's try, so the
	 * caller sees the exception.
	 */
	public static void register(BroadcastReceiverWithSpecifcMessageTypes broadcastReceiver) {

		IntentFilter filter = new IntentFilter();

		for (String broadcastMessageType : broadcastReceiver.getMessageTypes()) {
			filter.addAction(broadcastMessageType);
		}

		registerReceiver(broadcastReceiver, filter);
	}

	/**
	 * This class extends BroadcastReceiver directly, not BroadcastReceiverWithSpecifcMessageTypes,
	 * so it needs its own register overload. Its two actions match
	 * sendBroadcastMessageCountersUpdated and sendBroadcastMessageUserConversationsUpdated. A
	 * subclass must override the empty onReceive to react to them.
	 */
	public abstract static class OnConversationsUpdatedListenerNew extends BroadcastReceiver {

		public String[] getMessageTypes() {
			return new String[] { "com.android.pinnata.COUNTERS_UPDATED", "com.android.pinnata.USER_CONVERSATIONS_UPDATED" };
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	public static void register(OnConversationsUpdatedListenerNew broadcastReceiver) {

		IntentFilter filter = new IntentFilter();

		for (String broadcastMessageType : broadcastReceiver.getMessageTypes()) {
			filter.addAction(broadcastMessageType);
		}

		registerReceiver(broadcastReceiver, filter);
	}

	/**
	 * For plain receivers: the caller gives the action list directly. For example,
	 * {"com.android.vellevia.LOGOUT"} would not match the logout sender, whose action ends in
	 * BROADCAST_MESSAGE_LOGOUT.
	 */
	public static void register(String[] messageTypes, BroadcastReceiver broadcastReceiver) {

		IntentFilter filter = new IntentFilter();

		for (String broadcastMessageType : messageTypes) {
			filter.addAction(broadcastMessageType);
		}

		registerReceiver(broadcastReceiver, filter);
	}

	public static void sendBroadcastMessageConversationRowDeleted(String threadId, String conversationRowId) {

		if (Logger.LOG) {
			// Only conversationRowId is logged; threadId travels in the intent but not in the log
			// line.
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcastMessageConversationRowDeleted", conversationRowId);
		}

		Intent uiIntents = new Intent("com.android.vellevia.CONVERSATION_ROW_DELETED");
		uiIntents.putExtra("threadId", threadId);
		uiIntents.putExtra("conversationRowId", conversationRowId);

		sendBroadcastMessage(uiIntents);
	}

	/**
	 * The listener does not read the "connected" extra that
	 * sendBroadcastMessageConnectivityChanged sets. It asks ConnectivityReceiver.isConnected()
	 * when the broadcast arrives, so the flag it passes on reflects the state at that moment.
	 */
	public abstract static class OnConnectivityChangedListener extends BroadcastReceiverWithSpecifcMessageTypes {

		@Override
		public String[] getMessageTypes() {
			return new String[] { "com.android.vellevia.CONNECTIVITY_CHANGED" };
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// This check keeps onConnectivityChanged from firing if the receiver was registered
			// through another overload with extra actions.
			if (intent.getAction().equals("com.android.vellevia.CONNECTIVITY_CHANGED")) {
				onConnectivityChanged(ConnectivityReceiver.isConnected());
			}
		}

		public abstract void onConnectivityChanged(boolean isOnline);
	}

	/**
	 * Java picks this overload over the BroadcastReceiverWithSpecifcMessageTypes one because
	 * OnConnectivityChangedListener is the more specific type. Both overloads build the same
	 * filter.
	 */
	public static void register(OnConnectivityChangedListener broadcastReceiver) {

		IntentFilter filter = new IntentFilter();

		for (String broadcastMessageType : broadcastReceiver.getMessageTypes()) {
			filter.addAction(broadcastMessageType);
		}

		registerReceiver(broadcastReceiver, filter);
	}

	public static void sendBroadcastMessageConnectivityChanged(boolean isOnline) {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcastMessageConnectivityChanged", isOnline);
		}

		Intent uiIntents = new Intent("com.android.vellevia.CONNECTIVITY_CHANGED");
		// Set for receivers that read the extra; OnConnectivityChangedListener ignores it.
		uiIntents.putExtra("connected", isOnline);

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcastMessageThreadCountersChanged(String threadId, int counterNew, int counterUnread) {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcastMessageThreadCountersChanged for thread id ", threadId, " counter:", counterNew, " counterUnread:",
					counterUnread);
		}

		// Both counters are sent as int extras, so receivers must read them with getIntExtra under
		// "counterNew" and "counterUnread".
		Intent uiIntents = new Intent("com.android.vellevia.THREAD_COUNTERS_CHANGED");
		uiIntents.putExtra("threadId", threadId);
		uiIntents.putExtra("counterNew", counterNew);
		uiIntents.putExtra("counterUnread", counterUnread);

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcaseMessageHomeNotificationsReset() {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcaseMessageHomeNotificationsReset");
		}

		Intent uiIntents = new Intent("com.android.vellevia.HOME_NOTIFICATIONS_RESET");

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcaseMessageHomeNotificationsUpdated() {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcaseMessageHomeNotificationsUpdated");
		}

		Intent uiIntents = new Intent("com.android.vellevia.HOME_NOTIFICATIONS_UPDATED");

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcaseMessageSuggestionsUpdated() {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcaseMessageSuggestionsUpdated");
		}

		Intent uiIntents = new Intent("com.android.vellevia.SUGGESTIONS_UPDATED");

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcaseMessagePhoneDeregistered() {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcaseMessagePhoneDeregistered");
		}

		Intent uiIntents = new Intent("com.android.vellevia.PHONE_DEREGISTERED");

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcaseMessagePhoneRegistered() {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcaseMessagePhoneRegistered");
		}

		Intent uiIntents = new Intent("com.android.vellevia.PHONE_REGISTERED");

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcaseMessageFacebookDisconnected() {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcaseMessageFacebookDisconnected");
		}

		Intent uiIntents = new Intent("com.android.vellevia.FACEBOOK_DISCONNECTED");

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcaseMessageFacebookConnected() {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcaseMessageFacebookConnected");
		}

		Intent uiIntents = new Intent("com.android.vellevia.FACEBOOK_CONNECTED");

		sendBroadcastMessage(uiIntents);
	}

	public static void sendBroadcastMessageSuggestionsCounterChanged(int counterNew) {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcastMessageSuggestionsCounterChanged", "counter:", counterNew);
		}

		// Uses the pinnata prefix, although the other home notification actions use the vellevia
		// prefix.
		Intent uiIntents = new Intent("com.android.pinnata.HOME_SUGGESTIONS_COUNTER_UPDATED");
		uiIntents.putExtra("counterNew", counterNew);

		sendBroadcastMessage(uiIntents);
	}

	/**
	 * Public overload for broadcasts that carry only an action and no extras. The caller supplies
	 * the action string.
	 */
	public static void sendBroadcastMessage(String uiMessage) {

		if (Logger.LOG) {
			Logger.Log(BroadcastMessageHelper.class, "sendBroadcastMessage", uiMessage);
		}

		Intent uiIntents = new Intent(uiMessage);

		sendBroadcastMessage(uiIntents);
	}

	/**
	 * Exceptions are caught and passed to DebugUtils.throwIllegalStateInCaseOfDebug instead of
	 * reaching the sender, for example if the application object is not available.
	 */
	private static void sendBroadcastMessage(Intent uiIntents) {
		try {
			VelleviaApplication application = VelleviaApplication.get();
			// Setting the package limits delivery to receivers inside this app, so other installed
			// apps do not get these broadcasts.
			uiIntents.setPackage(application.getPackageName());
			application.sendBroadcast(uiIntents);
		} catch (Exception e) {
			DebugUtils.throwIllegalStateInCaseOfDebug(e);
		}
	}

	/**
	 * Registering on the application context ties the receiver to the process, not to an activity,
	 * so callers must call unregister themselves.
	 */
	private static void registerReceiver(BroadcastReceiver broadcastReceiver, IntentFilter filter) {
		try {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// From API 33 (TIRAMISU) the receiver is registered as not exported, so only this
				// app's own broadcasts reach it. This matches setPackage on the sending side.
				VelleviaApplication.get().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				VelleviaApplication.get().registerReceiver(broadcastReceiver, filter);
			}

		} catch (Exception e) {
			DebugUtils.throwIllegalStateInCaseOfDebug(e);
		}
	}

	public static void unregister(BroadcastReceiver broadcastReceiver) {

		try {

			// unregisterReceiver throws if the receiver was never registered or was already
			// unregistered. Those cases end up in the catch below instead of reaching the caller.
			VelleviaApplication.get().unregisterReceiver(broadcastReceiver);

		} catch (Exception e) {

			DebugUtils.throwIllegalStateInCaseOfDebug(e);

		}
	}
}

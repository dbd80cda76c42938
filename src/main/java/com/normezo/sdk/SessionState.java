/*
 * Persists the session count, the current session's start time and random id, and the last retry
 * time in the SDK preferences. startNew is called as a session begins; getCurrent returns a fixed
 * snapshot that later writes don't change, so callers read it again after startNew or
 * setRetryStart. The stored count includes the current session, so the snapshot keeps one less.
 */
package com.normezo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The sessions so far: how many came before the current one, when the current one started, and
 * when the user last chose "remind me later".
 */
final class SessionState {
	private static final String COUNT = "session_count";
	private static final String START = "session_start";
	private static final String ID = "session_id";
	private static final String RETRY = "retry_start";

	private final int sessionCount;
	private final long sessionStart;
	private final long retryStart;
	private final String sessionId;

	private SessionState(int sessionCount, long sessionStart, long retryStart, String sessionId) {
		this.sessionCount = sessionCount;
		this.sessionStart = sessionStart;
		this.retryStart = retryStart;
		this.sessionId = sessionId;
	}

	/**
	 * Null before the first session has started.
	 */
	static SessionState getCurrent() {
		SharedPreferences prefs = SdkController.prefs(SdkController.getInstance().getContext());
		// A stored count of 0 means startNew has never run, so there is no current session yet.
		if (prefs == null || prefs.getInt(COUNT, 0) == 0) return null;
		// Example: after three startNew calls the stored count is 3 and the snapshot reports 2
		// earlier sessions.
		return new SessionState(prefs.getInt(COUNT, 0) - 1, prefs.getLong(START, 0L), prefs.getLong(RETRY, 0L),
				prefs.getString(ID, null));
	}

	static synchronized void startNew(Context context, long time) {
		SharedPreferences prefs = SdkController.prefs(context);
		if (prefs != null) {
			// The synchronized read-increment-write keeps two concurrent starts from losing a
			// count; the retry time is left as it was, so it carries over into the new session.
			prefs.edit().putInt(COUNT, prefs.getInt(COUNT, 0) + 1).putLong(START, time)
					.putString(ID, UUID.randomUUID().toString()).apply();
		}
	}

	static synchronized void setRetryStart(Context context, long time) {
		SharedPreferences prefs = SdkController.prefs(context);
		if (prefs != null) prefs.edit().putLong(RETRY, time).apply();
	}

	/**
	 * True when sessions came before this one.
	 */
	boolean hasSession() {
		return this.sessionCount > 0;
	}

	/**
	 * The sessions before this one.
	 */
	int getSessionCount() {
		return this.sessionCount;
	}

	long getSessionStart() {
		return this.sessionStart;
	}

	/**
	 * The last "remind me later", or the session start when there was none.
	 */
	long getRetryStart() {
		// 0 marks a retry time that was never set.
		return this.retryStart != 0L ? this.retryStart : this.sessionStart;
	}

	String getSessionId() {
		return this.sessionId;
	}
}

/*
 * Stand-in for com.facebook.Session of the Facebook Android SDK 3.x (Facebook sign-in).
 * This build has no Facebook service, so no session ever opens: every open or permission
 * request ends in CLOSED_LOGIN_FAILED, which is delivered to the callbacks on the main thread,
 * as the SDK delivers a failed login. No token is ever cached and no permission is granted.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;

	Session() {
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Returns null: no token is ever cached, so there is no session to open from the cache.
	 */
	public static Session openActiveSessionFromCache(Context context) {
		return null;
	}

	public synchronized SessionState getState() {
		return state;
	}

	public synchronized boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public synchronized boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	/**
	 * Always null: no session opens, so none has a token.
	 */
	public String getAccessToken() {
		return null;
	}

	public boolean isPermissionGranted(String permission) {
		return false;
	}

	/**
	 * Nothing to refresh: no permission is ever granted.
	 */
	public void refreshPermissions() {
	}

	public synchronized void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public void close() {
		synchronized (this) {
			if (isClosed()) return;
		}
		changeState(SessionState.CLOSED);
	}

	/**
	 * Same as close(): there is no token to clear.
	 */
	public void closeAndClearTokenInformation() {
		close();
	}

	/**
	 * There is no state check here; the SDK throws UnsupportedOperationException when a session
	 * that is not new is opened again.
	 */
	public void openForRead(OpenRequest request) {
		failLogin(request.callback);
	}

	public void openForPublish(OpenRequest request) {
		failLogin(request.callback);
	}

	/**
	 * There is no check that the session is open, which the SDK requires before it asks for new
	 * permissions.
	 */
	public void requestNewReadPermissions(NewPermissionsRequest request) {
		failLogin(request.callback);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		failLogin(request.callback);
	}

	private void failLogin(StatusCallback callback) {
		synchronized (this) {
			if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
		}
		changeState(SessionState.CLOSED_LOGIN_FAILED);
	}

	private void changeState(final SessionState newState) {
		final List<StatusCallback> toCall;
		synchronized (this) {
			state = newState;
			toCall = new ArrayList<StatusCallback>(callbacks);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : toCall) {
					callback.call(Session.this, newState, null);
				}
			}
		});
	}

	public static class Builder {

		public Builder(Context context) {
		}

		/**
		 * The id is dropped, whereas the SDK's Builder hands it to the session it builds.
		 */
		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	/**
	 * Only the callback matters here: there is no login screen for the audience, the permissions
	 * or the request code to reach.
	 */
	public static class OpenRequest {

		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setRequestCode(int requestCode) {
			return this;
		}
	}

	public static class NewPermissionsRequest {

		private StatusCallback callback;

		/**
		 * The permissions are dropped, where the SDK would ask the user to grant them.
		 */
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
		}

		public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			return this;
		}
	}
}

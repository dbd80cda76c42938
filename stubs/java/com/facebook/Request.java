/*
 * Stand-in for com.facebook.Request of the Facebook Android SDK 3.x (Graph API requests).
 * There is no Facebook service: a /me request completes at once with no user.
 */
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

	private final GraphUserCallback callback;

	private Request(GraphUserCallback callback) {
		this.callback = callback;
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/**
	 * The session is ignored, whereas the SDK builds a /me Graph request with it.
	 */
	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(callback);
	}

	/**
	 * Runs the callback on the calling thread with a null user, then returns its response.
	 */
	public Response executeAndWait() {
		final Response response = new Response();
		if (callback != null) callback.onCompleted(null, response);
		return response;
	}
}

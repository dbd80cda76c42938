/*
 * Stand-in for com.facebook.SessionState of the Facebook Android SDK 3.x (Facebook sign-in).
 */
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	/**
	 * The SDK has OPENING before this state; here no open is ever under way.
	 */
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}

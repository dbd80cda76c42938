/*
 * Stand-in for com.facebook.SessionDefaultAudience of the Facebook Android SDK 3.x (Facebook sign-in).
 */
package com.facebook;

public enum SessionDefaultAudience {
	/**
	 * The SDK also has NONE, ONLY_ME and FRIENDS.
	 */
	EVERYONE
}

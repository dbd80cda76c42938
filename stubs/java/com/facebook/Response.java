/*
 * Stand-in for com.facebook.Response of the Facebook Android SDK 3.x (Graph API responses).
 * The code only passes it on; it carries nothing.
 */
package com.facebook;

public class Response {

	Response() {
	}
}

/*
 * Stand-in for com.facebook.model.GraphUser of the Facebook Android SDK 3.x (a Graph API user).
 * The stand-in Request never returns one.
 */
package com.facebook.model;

public interface GraphUser {

	String getId();

	String getFirstName();

	String getLastName();

	String getBirthday();

	Object getProperty(String propertyName);
}

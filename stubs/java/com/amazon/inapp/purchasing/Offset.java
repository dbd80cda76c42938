/*
 * Stand-in for com.amazon.inapp.purchasing.Offset of the Amazon In-App Purchasing API v1.
 * A position in the list of purchase updates.
 */
package com.amazon.inapp.purchasing;

public class Offset {

	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String value;

	Offset(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}

/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesNotAvailableException of Google
 * Play services: thrown when Google Play services are not on the device.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

	/**
	 * Takes no error code, unlike the Play services class, whose constructor does.
	 */
	public GooglePlayServicesNotAvailableException() {
		super("Google Play services are not available");
	}
}

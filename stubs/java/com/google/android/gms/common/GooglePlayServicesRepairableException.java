/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesRepairableException of Google
 * Play services: thrown when Google Play services are there but need the user's repair. The
 * stand-in AdvertisingIdClient never throws it.
 */
package com.google.android.gms.common;

/**
 * Carries no status code or repair intent, unlike the Play services class.
 */
public class GooglePlayServicesRepairableException extends Exception {
}

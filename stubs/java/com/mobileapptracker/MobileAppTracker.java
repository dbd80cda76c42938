/*
 * Stand-in for com.mobileapptracker.MobileAppTracker, the MobileAppTracker (MAT) attribution
 * tracker. It records nothing. getInstance() never returns null, even before init().
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

public class MobileAppTracker {

	private static final MobileAppTracker INSTANCE = new MobileAppTracker();

	private MobileAppTracker() {
	}

	public static void init(Context context, String advertiserId, String conversionKey) {
	}

	public static MobileAppTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Always null: no advertising id is kept.
	 */
	public String getGoogleAdvertisingId() {
		return null;
	}

	/**
	 * The MAT SDK keeps the id passed here and returns it from getGoogleAdvertisingId; this stub
	 * drops it.
	 */
	public void setGoogleAdvertisingId(String advertisingId, boolean isLimitAdTrackingEnabled) {
	}

	public void setReferralSources(Activity activity) {
	}

	public void setExistingUser(boolean existingUser) {
	}

	public void setMacAddress(String macAddress) {
	}

	public void setDeviceId(String deviceId) {
	}

	public void setAndroidId(String androidId) {
	}

	public void setUserEmail(String email) {
	}

	public void setUserName(String userName) {
	}

	public void setAge(int age) {
	}

	public void setGender(int gender) {
	}

	public void setUserId(String userId) {
	}

	public void setFacebookUserId(String facebookUserId) {
	}

	public void measureSession() {
	}

	public void measureAction(String eventName) {
	}
}

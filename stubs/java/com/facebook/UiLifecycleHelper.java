/*
 * Stand-in for com.facebook.UiLifecycleHelper of the Facebook Android SDK 3.x (Facebook sign-in).
 * No login screen is ever started and no session opens, so there is nothing for the activity's
 * lifecycle to hand on: every call does nothing.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}

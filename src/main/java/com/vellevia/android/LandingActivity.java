/*
 * Launch activity that tries to tint the system bars, records a launch with Rating, and then
 * routes the user. If VelleviaSharedPreferences reports a login it opens the main screen;
 * otherwise it opens the welcome screen. Routing happens even when the tint setup fails.
 */
package com.vellevia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.Rating;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.readystatesoftware.systembartint.SystemBarTintManager;

@SuppressLint("Registered")
public class LandingActivity extends Activity {

	@Override
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Any failure while setting up the tint is swallowed, so routing below still runs.
		try {

			@SuppressWarnings("unused")
            SystemBarTintManager mTintManager1 = new SystemBarTintManager(this);

			// set a custom tint color for all system bars
			SystemBarTintManager mTintManager = new SystemBarTintManager(this);
			mTintManager.setStatusBarTintEnabled(true);
			mTintManager.setNavigationBarTintEnabled(true);
			mTintManager.setTintDrawable(getResources().getDrawable(R.drawable.ab_bottom_solid_vellevia));

		} catch (Exception e) {

		}

		// Each launch counts towards the rate-the-app prompt.
		Rating.incrementCounter(this);

		// The login state is read from shared preferences on every launch, so a logout saved there
		// sends the next launch to the welcome screen.
		if (VelleviaSharedPreferences.isLoggedIn(this)) {
			ActivitiesRouter.gotoMain(this, null);
		} else {
			ActivitiesRouter.gotoWelcome(this, null, null);
		}
	}
}

/*
 * Sends logged-out users to the welcome screen, and routes logged-in users to the screen for the
 * intent's data URL, or else to a pending redirect, or else to home. Static holders are shared by
 * every instance and remember the last handled URL, its time and the last redirect. Together they
 * keep the same target from opening twice within one second. setRedirectOnResume only has an
 * effect if it is called before _onResume runs.
 */
package com.vellevia.android.base;

import android.os.Bundle;

import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.ObjectHolder;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;

import java.util.concurrent.atomic.AtomicLong;

public class ActRouter extends BetterActivity {

	/**
	 * Time in milliseconds of the last URL that was handled. The redirect check also measures its
	 * one-second window from this value.
	 */
	private static AtomicLong PREVIOUS_URL_TIMESTAMP = new AtomicLong(0);

	private static ObjectHolder<String> PREVIOUS_URL = new ObjectHolder<String>("");

	private static ObjectHolder<String> PREVIOUS_REDIRECT_ON_RESUME = new ObjectHolder<String>("");

	private String redirectOnResume = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeMobileAppTracking();
		if (!VelleviaSharedPreferences.isLoggedIn(this)) {
			ActivitiesRouter.gotoWelcome(this, null, null);
		}
	}

	@Override
	protected void _onResume() {
		super._onResume();
		if (VelleviaSharedPreferences.isLoggedIn(this)) {

			// gotoUrl is only reached when this instance has not consumed its intent and the URL
			// is new or the last one is at least 1000 ms old. For example, the same URL at t=0 and
			// t=400 ms falls through to the else branch. gotoUrl's return value decides whether
			// the intent counts as consumed.
			if (isConsumed == false
					&& (PREVIOUS_URL.get().equals(getIntent().getDataString()) == false || System
							.currentTimeMillis() - PREVIOUS_URL_TIMESTAMP.get() >= 1000)
					&& AppUrlHandler.get().gotoUrl(getIntent().getDataString(), this)) {
				isConsumed = true;
				synchronized (PREVIOUS_URL) {
					PREVIOUS_URL_TIMESTAMP.set(System.currentTimeMillis());
					PREVIOUS_URL.set(getIntent().getDataString());
					// Clearing the last redirect lets the next redirect pass even inside the
					// window.
					synchronized (PREVIOUS_REDIRECT_ON_RESUME) {
						PREVIOUS_REDIRECT_ON_RESUME.set("");
					}
				}
			} else {
				// This branch never updates the timestamp, so a repeated redirect is blocked until
				// one second after the last handled URL.
				if (redirectOnResume != null
						&& (PREVIOUS_REDIRECT_ON_RESUME.get().equals(redirectOnResume) == false || System
								.currentTimeMillis() - PREVIOUS_URL_TIMESTAMP.get() >= 1000)) {
					synchronized (PREVIOUS_REDIRECT_ON_RESUME) {
						PREVIOUS_REDIRECT_ON_RESUME.set(redirectOnResume);
					}

					AppUrlHandler.get().gotoUrl(redirectOnResume, this);

				} else {
					ActivitiesRouter.gotoHome(getActivity());
				}
			}
		} 
	}

	private boolean isConsumed = false;

	public void setRedirectOnResume(String redirectOnResume) {
		this.redirectOnResume = redirectOnResume;
	};
}

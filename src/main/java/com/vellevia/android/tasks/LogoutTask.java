/*
 * Shares one private logout routine between the task and a static path that has no activity. Both
 * close the server session, then clear StaticTools and the stored preferences, and broadcast the
 * logout. Only the task path goes on to the welcome screen, and only when it still has an
 * activity.
 */
package com.vellevia.android.tasks;

import java.io.IOException;

import android.content.Context;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;

/**
 * Logs the user out: the server session is closed (a failure there is ignored, so a forced logout
 * with an invalid token cannot loop back here), the local data is dropped, and the activity goes
 * to the welcome screen. It runs offline too.
 */
public abstract class LogoutTask extends AsyncWaitingNetworkTask<Void, Void, Void, BetterActivity> {

	/**
	 * The same logout, for callers with no activity to show the welcome screen in.
	 */
	public static void logoutWithoutActivity() {
		// Runs off the caller's thread; the broadcast is sent only after the local data is
		// cleared.
		VelleviaAsyncTask.async(new Runnable() {
			@Override
			public void run() {
				logout(VelleviaApplication.get());
				BroadcastMessageHelper.sendBroadcastMessageLogout();
			}
		});
	}

	private static void logout(final Context ctx) {
		// The credentials are read before anything is cleared, because clearing the preferences
		// would lose them.
		final String uid = VelleviaSharedPreferences.getUId(ctx);
		final String accessToken = VelleviaSharedPreferences.getAccessToken(ctx);
		try {
			DataHandler.wb_logout(uid, accessToken);
		} catch (final Exception e) {
			if (Logger.LOG) {
				Logger.report(LogoutTask.class, "logout", e);
			}
		}
		// Runs whether or not the server call failed, because every exception is caught above.
		StaticTools.logout(ctx);
		VelleviaSharedPreferences.logout(ctx);
	}

	@Override
	protected boolean requiresInternetConnection() {
		// Always false, so the offline check in executeIt never stops a logout.
		return false;
	}

	@Override
	protected Void _doInBackground(final Void... params) throws IOException, BusinessException {
		// Without an activity the application context is used, so the logout still completes.
		logout(getActivity() == null ? VelleviaApplication.get() : getActivity());
		return null;
	}

	@Override
	protected void _onPostExecute(final Void result) {
		super._onPostExecute(result);
		// Sent on the main thread after the local data is cleared.
		BroadcastMessageHelper.sendBroadcastMessageLogout();
		if (getActivity() != null) {
			ActivitiesRouter.gotoWelcome(getActivity(), null, null);
		}
	}
}

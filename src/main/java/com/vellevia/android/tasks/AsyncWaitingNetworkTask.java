/*
 * Wraps VelleviaAsyncTask with a connectivity gate before start and a waiting dialog. The dialog
 * opens in onPreExecute and closes in onPostExecute or onCancelled. When the finished task
 * recorded an IOException, the user is told there is no connection. Subclasses steer this through
 * overridable flags: isBackground drops the dialog and, by default, the alerts, and isCacheable
 * lifts the network requirement. The connection passed to setHttpURLConnection is held so
 * interrupt can disconnect it from another thread.
 */
package com.vellevia.android.tasks;

import java.io.IOException;
import java.net.HttpURLConnection;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.InternetFetcerJSON;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;

/**
 * A task that calls the backend for the logged-in user (getUid, getAccessToken).
 * 
 * Unless it runs in the background (isBackground), a waiting dialog covers the screen while it
 * runs. A task that needs the network is not started when the device is offline: the user is told
 * so (shouldAlertNoInternetConnection) and onNoInternetMessageAndCancel is called instead. A
 * network failure while running is told the same way, before _onPostExecute.
 * 
 * The task is also the request handler of the calls that take one, so interrupt() can drop the
 * open connection along with the task.
 */
public abstract class AsyncWaitingNetworkTask<Params, Progress, Result, A extends BetterActivity> extends VelleviaAsyncTask<Params, Progress, Result, A> implements
		InternetFetcerJSON.HTTPRequestHandler {

	/**
	 * The worker thread writes this field and interrupt reads it from another thread; volatile
	 * makes the latest connection visible there.
	 */
	private volatile HttpURLConnection httpURLConnection;

	/**
	 * A background task shows no waiting dialog.
	 */
	protected boolean isBackground() {
		return false;
	}

	/**
	 * A task whose calls can be answered from the response cache may run offline.
	 */
	protected boolean isCacheable() {
		return false;
	}

	protected boolean shouldAlertNoInternetConnection() {
		// By default alerts follow the dialog, so a background task stays silent unless a subclass
		// overrides this.
		return !isBackground();
	}

	/**
	 * Called, instead of running the task, when it needs the network and the device is offline.
	 */
	protected void onNoInternetMessageAndCancel() {
	}

	@Override
	protected boolean requiresInternetConnection() {
		return !isCacheable();
	}

	protected boolean isLoggedIn() {
		return VelleviaSharedPreferences.isLoggedIn(applicationContext());
	}

	protected String getUid() {
		return VelleviaSharedPreferences.getUId(applicationContext());
	}

	protected String getAccessToken() {
		return VelleviaSharedPreferences.getAccessToken(applicationContext());
	}

	public View findViewById(final int id) {
		return getActivity().findViewById(id);
	}

	private Context applicationContext() {
		// The application context, not the activity, so credentials can still be read after the
		// activity is gone.
		return VelleviaApplication.get();
	}

	@Override
	public void executeIt(final Params... params) {
		// The connection check is made on the main thread, where the task starts.
		if (Looper.myLooper() == Looper.getMainLooper() && requiresInternetConnection() && !ConnectivityReceiver.isConnected()) {
			if (Logger.LOG) {
				Logger.Log(getClass(), "executeIt", "no internet connection");
			}
			if (shouldAlertNoInternetConnection()) {
				Dialogs.simpleNoInternet(getActivity());
			}
			// The task never starts, so onPreExecute never opens a waiting dialog that would then
			// need closing; this hook runs whether or not the alert was shown.
			onNoInternetMessageAndCancel();
			return;
		}
		super.executeIt(params);
	}

	/**
	 * Cancels the task and closes its open connection, if any.
	 */
	public void interrupt() {
		// cancel(true) interrupts the worker thread, and disconnecting also unblocks a read
		// waiting on the socket. The field is copied once, so a connection set between the test
		// and the call cannot slip in.
		cancel(true);
		final HttpURLConnection connection = httpURLConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	@Override
	public void setHttpURLConnection(final HttpURLConnection httpURLConnection) {
		this.httpURLConnection = httpURLConnection;
	}

	@Override
	protected final void onPreExecute() {
		final A activity = getActivity();
		if (!isBackground() && activity != null) {
			Dialogs.showWaitingDialog(activity.getString(R.string.v2_waiting_message), activity);
		}
		super.onPreExecute();
	}

	@Override
	protected final void onPostExecute(final Result result) {
		final A activity = getActivity();
		if (!isBackground() && activity != null) {
			Dialogs.closeWaitingDialog(activity);
		}
		// Only an IOException counts as a network failure; other recorded exceptions, such as
		// BusinessException, raise no alert here.
		if (getException() instanceof IOException && shouldAlertNoInternetConnection()) {
			Dialogs.simpleNoInternet(activity);
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		final A activity = getActivity();
		if (!isBackground() && activity != null) {
			Dialogs.closeWaitingDialog(activity);
		}
		super.onCancelled();
	}
}

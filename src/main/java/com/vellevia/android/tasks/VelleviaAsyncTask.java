/*
 * Wraps AsyncTask so that every task runs on the shared thread pool, failures become a stored
 * exception instead of a crash, and the owning activity is told when a task starts and ends. The
 * calls go executeIt, onPreExecute, doInBackground, then onPostExecute or onCancelled; each
 * forwards to its underscore hook after its own bookkeeping.
 */
package com.vellevia.android.tasks;

import java.io.IOException;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.exceptions.BugHandler;

/**
 * Base of the app's tasks. A subclass does its work in _doInBackground and its UI work in
 * _onPreExecute and _onPostExecute. An exception thrown by _doInBackground is kept (hasError,
 * getException) and _onPostExecute still runs, with a null result. A BusinessException is handed
 * to the activity's handleBusinessException before _onPostExecute.
 * 
 * executeIt registers the task with its activity, which cancels it when the activity is destroyed.
 * A cancelled task runs no _onPostExecute.
 */
public abstract class VelleviaAsyncTask<Params, Progress, Result, A extends BetterActivity> extends AsyncTask<Params, Progress, Result> {

	/**
	 * Set on the pool thread and read on the main thread, hence volatile; null means no failure so
	 * far.
	 */
	private volatile Exception exception;

	/**
	 * Runs the work on the tasks' background threads, outside any activity.
	 */
	public static void async(final Runnable runnable) {
		// The pool runs tasks in parallel, unlike AsyncTask's default serial executor.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
	}

	protected abstract A getActivity();

	protected void _onPreExecute() {
	}

	protected abstract Result _doInBackground(Params... params) throws IOException, BusinessException;

	protected void _onPostExecute(Result result) {
	}

	/**
	 * False until _doInBackground has failed.
	 */
	protected boolean hasError() {
		return exception != null;
	}

	protected Exception getException() {
		return exception;
	}

	protected boolean requiresInternetConnection() {
		return false;
	}

	/**
	 * A task that needs the network must never do its work on the main thread.
	 */
	protected boolean mayRunOnMainThread() {
		// Example: a task that returns true from requiresInternetConnection gets false here, so
		// doInBackground refuses to run on the main thread.
		return !requiresInternetConnection();
	}

	/**
	 * Starts the task. AsyncTask must be started from the main thread, so a call from another
	 * thread (e.g. from another task's _doInBackground) is posted to it.
	 */
	public void executeIt(final Params... params) {
		// From a background thread the call re-posts itself to the main looper and returns at
		// once; the task then starts later.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					executeIt(params);
				}
			});
			return;
		}

		final A activity = getActivity();
		if (activity != null) {
			// Registers before the task starts, so the activity can cancel it on destroy;
			// onPostExecute and onCancelled report the end.
			activity.onPreExecuteTask(this);
		}
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	@Override
	protected void onPreExecute() {
		_onPreExecute();
	}

	@Override
	protected final Result doInBackground(final Params... params) {
		try {
			// Guards a direct call of doInBackground from the main thread; the BusinessException
			// is caught below and stored like any other failure.
			if (!mayRunOnMainThread() && Looper.myLooper() == Looper.getMainLooper()) {
				throw BusinessException.newInstance(BusinessException.MAIN_THREAD_NOT_ALLOWED, getClass().getName() + " may not run on the main thread");
			}
			return _doInBackground(params);
		} catch (final Exception e) {
			exception = e;
			if (Logger.LOG) {
				Logger.report(getClass(), "doInBackground", e);
			}
			// Business and network failures are expected; anything else is a fault.
			if (!(e instanceof BusinessException) && !(e instanceof IOException)) {
				BugHandler.sendException(e);
			}
			// This null result goes on to _onPostExecute, which must check hasError before using
			// it.
			return null;
		}
	}

	@Override
	protected void onPostExecute(final Result result) {
		final A activity = getActivity();
		if (activity != null) {
			activity.onPostExecuteTask(this);
			// Without an activity, a BusinessException reaches only _onPostExecute.
			if (exception instanceof BusinessException) {
				activity.handleBusinessException((BusinessException) exception);
			}
		}
		_onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		// Reports the end as onPostExecute would, since a cancelled task gets no onPostExecute.
		super.onCancelled();
		final A activity = getActivity();
		if (activity != null) {
			activity.onPostExecuteTask(this);
		}
	}
}

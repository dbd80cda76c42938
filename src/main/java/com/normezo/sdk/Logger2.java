/*
 * Thin wrapper over android.util.Log under one tag. Debug output is gated by isEnabled, which asks
 * Log.isLoggable on every call, while the error and warn methods always log.
 */
package com.normezo.sdk;

import android.util.Log;

/**
 * The SDK's log. Errors and warnings always go to the log; traces and plain messages only when
 * the "NormeZo" tag is loggable at DEBUG (adb shell setprop log.tag.NormeZo DEBUG).
 */
final class Logger2 {
	private static final String TAG = "NormeZo";

	private Logger2() {
	}

	static boolean isEnabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	/**
	 * Logs the calling method.
	 */
	static void trace() {
		if (isEnabled()) {
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			// 0 is getStackTrace, 1 this method, 2 the caller
			if (stack.length > 3) Log.d(TAG, stack[3].getClassName() + '.' + stack[3].getMethodName());
		}
	}

	static void log(String message) {
		if (isEnabled()) Log.d(TAG, message);
	}

	static void error(Throwable t) {
		// String.valueOf turns a missing message into the text "null", so a throwable without a
		// message is still logged.
		Log.e(TAG, String.valueOf(t.getMessage()), t);
	}

	static void error(String message) {
		Log.e(TAG, message);
	}

	static void error(String message, Throwable t) {
		Log.e(TAG, message, t);
	}

	static void warn(String message, Throwable t) {
		Log.w(TAG, message, t);
	}

	/**
	 * Logs where an unexpected path was taken; the throwable only carries the stack.
	 */
	static void logTrace(Throwable t) {
		// Only the stack text is written, at warn level, with no separate message.
		Log.w(TAG, Log.getStackTraceString(t));
	}
}

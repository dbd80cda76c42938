/*
 * Debug hooks whose bodies are all empty, so every call returns at once without checking, throwing
 * or logging anything.
 */
package com.vellevia.android.development;

public abstract class DebugUtils {

	public static void throwIllegalStateInCaseOfDebug(String detailMessage) {
	}

	public static void throwIllegalStateInCaseOfDebug(Throwable e) {
	}

	public static void throwIllegalStateInCaseOfDebug(String detailMessage, Throwable e) {
	}

	public static void assertTrue(String message, boolean condition) {
	}
}

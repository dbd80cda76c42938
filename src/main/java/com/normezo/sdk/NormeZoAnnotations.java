/*
 * Holds the SDK's marker annotation; SdkController checks for it on each started screen's class at
 * runtime and passes the result to Availability as the excluded flag.
 */
package com.normezo.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class NormeZoAnnotations {

	private NormeZoAnnotations() {
	}

	/**
	 * Marks a screen on which no event should be shown. The screen still counts for the rules, but
	 * a navigation step that does not allow every screen ignores it.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface NormeZoDontInvokeEventsForListener {
	}
}

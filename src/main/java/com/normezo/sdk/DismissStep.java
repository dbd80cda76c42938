/*
 * A DelayStep that also reads a back-button flag; validity comes from DelayStep, so only a
 * negative delay rejects the step.
 */
package com.normezo.sdk;

import java.util.Map;

/**
 * Lets an event be shown again once the delay has gone by since the user put it off; param 5
 * also allows it after the page was closed with the back button.
 */
final class DismissStep extends DelayStep {
	private final boolean backButtonAllowed;

	DismissStep(long id, short type, int level, Map<Short, String> params) {
		super(id, type, level, params);
		this.backButtonAllowed = getBooleanParam(PARAM_BACK_BUTTON);
	}

	boolean isBackButtonAllowed() {
		return this.backButtonAllowed;
	}
}

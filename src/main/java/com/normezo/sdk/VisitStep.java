/*
 * A step whose only setting is the minimum visit length, read from param 2 when it is built.
 */
package com.normezo.sdk;

import java.util.Map;

/**
 * Passes when a visit (the app in the foreground) lasted at least the time in param 2.
 */
final class VisitStep extends Step {
	private final long minDuration;

	VisitStep(long id, short type, int level, Map<Short, String> params) {
		super(id, type, level, params);
		this.minDuration = getLongParam(PARAM_DELAY);
	}

	long getMinDuration() {
		return this.minDuration;
	}

	@Override
	boolean isValid() {
		// getLongParam's -1 for a missing or non-numeric delay makes the step invalid; 0 is
		// accepted.
		return this.minDuration >= 0L;
	}
}

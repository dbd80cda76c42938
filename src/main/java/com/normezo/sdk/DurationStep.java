/*
 * Reads a session-count threshold from its params once; a threshold below 1 makes the step
 * invalid, so 0 and negative counts are rejected.
 */
package com.normezo.sdk;

import java.util.Map;

/**
 * Passes from the N-th session on (param 1).
 */
final class DurationStep extends Step {
	private final long threshold;

	DurationStep(long id, short type, int level, Map<Short, String> params) {
		super(id, type, level, params);
		this.threshold = getLongParam(PARAM_COUNT);
	}

	long getThreshold() {
		return this.threshold;
	}

	@Override
	boolean isValid() {
		return this.threshold >= 1L;
	}
}

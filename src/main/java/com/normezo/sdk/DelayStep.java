/*
 * Base for steps whose only setting is a delay, read once at construction; a negative delay makes
 * the step invalid.
 */
package com.normezo.sdk;

import java.util.Map;

/**
 * A step that waits a time (param 2) from some moment the engine picks per kind.
 */
abstract class DelayStep extends Step {
	private final long delay;

	DelayStep(long id, short type, int level, Map<Short, String> params) {
		super(id, type, level, params);
		this.delay = getLongParam(PARAM_DELAY);
	}

	long getDelay() {
		return this.delay;
	}

	@Override
	boolean isValid() {
		return this.delay >= 0L;
	}
}

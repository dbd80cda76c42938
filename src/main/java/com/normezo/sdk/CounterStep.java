/*
 * Adds no parameters of its own; its delay and validity come from DelayStep.
 */
package com.normezo.sdk;

import java.util.Map;

/**
 * Passes once the delay has gone by since the session started (since the first launch in the first session).
 */
final class CounterStep extends DelayStep {

	CounterStep(long id, short type, int level, Map<Short, String> params) {
		super(id, type, level, params);
	}
}

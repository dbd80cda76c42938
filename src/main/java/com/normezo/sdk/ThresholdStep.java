/*
 * A DelayStep with no members of its own; everything it reads and checks comes from DelayStep.
 */
package com.normezo.sdk;

import java.util.Map;

/**
 * Passes once the delay has gone by since its event type was last shown, or at once if it never was.
 */
final class ThresholdStep extends DelayStep {

	ThresholdStep(long id, short type, int level, Map<Short, String> params) {
		super(id, type, level, params);
	}
}

/*
 * Only a constructor: all the timing comes from DelayStep.
 */
package com.normezo.sdk;

import java.util.Map;

/**
 * Passes once the delay has gone by since the user last chose "remind me later" (else since the session start).
 */
final class RetryStep extends DelayStep {

	RetryStep(long id, short type, int level, Map<Short, String> params) {
		super(id, type, level, params);
	}
}

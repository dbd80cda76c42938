/*
 * Only the delay from DelayStep configures this step; a negative delay makes it invalid.
 */
package com.normezo.sdk;

import java.util.Map;

/**
 * Passes once the delay has gone by since the user last left a screen.
 */
final class InactivityStep extends DelayStep {

	InactivityStep(long id, short type, int level, Map<Short, String> params) {
		super(id, type, level, params);
	}
}

/*
 * Reads a period, margins before and after each moment of use, and a minimum percentage, all once
 * at construction; the engine uses them to judge recent app use.
 */
package com.normezo.sdk;

import java.util.Map;

/**
 * Passes when the app was in use at least param 9 percent of the last period (param 6); each
 * moment of use counts from param 7 ms before to param 8 ms after it.
 */
final class FrequencyStep extends Step {
	private final long period;
	private final long before;
	private final long after;
	private final long minPercentage;

	FrequencyStep(long id, short type, int level, Map<Short, String> params) {
		super(id, type, level, params);
		this.period = getLongParam(PARAM_PERIOD);
		this.before = getLongParam(PARAM_BEFORE);
		this.after = getLongParam(PARAM_AFTER);
		this.minPercentage = getLongParam(PARAM_PERCENT);
	}

	long getPeriod() {
		return this.period;
	}

	long getBefore() {
		return this.before;
	}

	long getAfter() {
		return this.after;
	}

	int getMinPercentage() {
		return (int) this.minPercentage;
	}

	@Override
	boolean isValid() {
		// The period must be positive and the percentage between 0 and 100, so the int cast in
		// getMinPercentage never truncates for a valid step; the margins may be 0.
		return this.period > 0L && this.before >= 0L && this.after >= 0L && this.minPercentage >= 0L && this.minPercentage <= 100L;
	}
}

/*
 * A rule step tested against the server flags through ServerResponse. Its key and value are read
 * once from params 11 and 12, trimmed, and left null when absent or blank.
 */
package com.normezo.sdk;

import java.util.Map;

/**
 * Depends on the flags sent by the config server: flag key param 11, value param 12. A step that
 * is not triggered passes while the flag is absent.
 */
final class ServerStep extends Step {
	private final boolean triggered;
	private final String key;
	private final String value;

	/**
	 * Passing false inverts the test, so the step matches only while the flag or value is missing.
	 */
	ServerStep(long id, short type, int level, Map<Short, String> params, boolean triggered) {
		super(id, type, level, params);
		this.triggered = triggered;
		this.key = getParam(PARAM_KEY);
		this.value = getParam(PARAM_VALUE);
	}

	/**
	 * A keyed step (type 17), passing when its flag is set.
	 */
	ServerStep(long id, short type, int level, Map<Short, String> params) {
		this(id, type, level, params, true);
	}

	boolean isTriggered() {
		return this.triggered;
	}

	String getKey() {
		return this.key;
	}

	String getValue() {
		return this.value;
	}

	/**
	 * A keyed step needs its key; the legacy ones (10, 11) match by value alone.
	 */
	@Override
	boolean isValid() {
		// Every type other than 17 is judged by its value here.
		return getType() == 17 ? this.key != null : this.value != null;
	}
}

/*
 * Base of all rule steps: it holds the id, type, level and raw param map and offers typed readers
 * that subclasses call in their constructors to fill their own fields. isValid then checks those
 * fields, so a step whose params are missing or malformed can be told apart from a usable one.
 */
package com.normezo.sdk;

import java.util.Map;

/**
 * One condition of a rule. Its params map paramType codes to string values; the codes are shared
 * by all step kinds. Times are in milliseconds.
 */
abstract class Step {
	static final short PARAM_COUNT = 1;
	static final short PARAM_DELAY = 2;
	static final short PARAM_SCREEN = 3;
	static final short PARAM_ANY_SCREEN = 4;
	static final short PARAM_BACK_BUTTON = 5;
	static final short PARAM_PERIOD = 6;
	static final short PARAM_BEFORE = 7;
	static final short PARAM_AFTER = 8;
	static final short PARAM_PERCENT = 9;
	static final short PARAM_PERMISSION = 10;
	static final short PARAM_KEY = 11;
	static final short PARAM_VALUE = 12;
	static final short PARAM_KEYWORDS = 13;
	static final short PARAM_VALUES = 14;

	private final long id;
	private final short type;
	private final int level;
	/**
	 * Kept as passed, not copied; a null map is read as having no params.
	 */
	private final Map<Short, String> params;

	Step(long id, short type, int level, Map<Short, String> params) {
		this.id = id;
		this.type = type;
		this.level = level;
		this.params = params;
	}

	long getId() {
		return this.id;
	}

	short getType() {
		return this.type;
	}

	/**
	 * Steps are evaluated from the lowest level up.
	 */
	int getLevel() {
		return this.level;
	}

	abstract boolean isValid();

	/**
	 * Null when the param is absent or empty.
	 */
	String getParam(short paramType) {
		String value = this.params == null ? null : this.params.get(paramType);
		// The trimmed value is both tested and returned, so " 30 " gives "30" and "   " gives
		// null.
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}

	/**
	 * -1 when the param is absent or not a number.
	 */
	long getLongParam(short paramType) {
		String value = getParam(paramType);
		try {
			// Example: "5000" gives 5000 and "5s" gives -1; a stored "-1" cannot be told from an
			// absent param.
			return value == null ? -1L : Long.parseLong(value);
		} catch (NumberFormatException e) {
			return -1L;
		}
	}

	boolean getBooleanParam(short paramType) {
		String value = getParam(paramType);
		// Only "1" or "true" in any case count as true; absent, "0" or "yes" all give false.
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}
}

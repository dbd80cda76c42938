/*
 * Immutable base of everything fed to the rule engine: type, time, key and target ids are fixed at
 * construction, and subclasses only supply getValue with their own payload type, a String flag
 * value for ServerResponse and nothing for TimedTask.
 */
package com.normezo.sdk;

/**
 * Something the rule engine reacts to. The type codes are: 1 counter timer, 2 retry timer,
 * 3 threshold timer, 4 inactivity timer, 5 screen shown, 6 visit start/end, 7 visit timer,
 * 8 server response, 9 screen stopped, 10 navigation timer, 12 navigation poll. A trigger with a
 * rule id (and step id) is aimed at that rule (and step); 0 means any.
 */
abstract class Trigger<T> {
	private final byte triggerType;
	private final long triggerTime;
	private final String triggerKey;
	private final long ruleId;
	private final long stepId;

	/**
	 * The caller supplies the time; the subclasses shown pass DeviceUtils.now() at creation.
	 */
	Trigger(byte type, long time, String key, long ruleId, long stepId) {
		this.triggerType = type;
		this.triggerTime = time;
		this.triggerKey = key;
		this.ruleId = ruleId;
		this.stepId = stepId;
	}

	byte getType() {
		return this.triggerType;
	}

	abstract T getValue();

	long getTime() {
		return this.triggerTime;
	}

	String getKey() {
		return this.triggerKey;
	}

	long getRuleId() {
		return this.ruleId;
	}

	long getStepId() {
		return this.stepId;
	}
}

/*
 * As a Runnable it can be handed to any scheduler; when it runs it passes itself to
 * SdkController.enqueue, and its trigger time is when the task was created, not when it ran.
 */
package com.normezo.sdk;

/**
 * A timer of the rule engine: when it runs it queues itself as a trigger of its type, aimed at
 * the rule and step that scheduled it.
 */
final class TimedTask extends Trigger<Void> implements Runnable {

	TimedTask(byte taskType, long ruleId, long stepId, String key) {
		super(taskType, DeviceUtils.now(), key, ruleId, stepId);
	}

	@Override
	Void getValue() {
		return null;
	}

	@Override
	public void run() {
		SdkController.getInstance().enqueue(this);
	}
}

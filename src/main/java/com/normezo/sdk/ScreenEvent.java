/*
 * A trigger built from a ScreenRef: it takes the ref's start time and key, snapshots the screen's
 * class into a Payload at construction, and getScreenName reads the ref's stored name.
 */
package com.normezo.sdk;

/**
 * A screen was shown (type 5) or stopped (type 9). Its time is when the screen was shown.
 */
final class ScreenEvent extends Trigger<Payload> {
	private final ScreenRef<?> screen;
	private final Payload payload;
	private final long endTime;

	ScreenEvent(ScreenRef<?> screen, byte type) {
		this(screen, type, 0L);
	}

	ScreenEvent(ScreenRef<?> screen, byte type, long endTime) {
		super(type, screen.getStartTime(), screen.getKey(), 0L, 0L);
		this.screen = screen;
		Object referent = screen.get();
		// A cleared referent gives a Payload with a null name.
		this.payload = new Payload(referent == null ? null : referent.getClass());
		this.endTime = endTime;
	}

	@Override
	Payload getValue() {
		return this.payload;
	}

	String getScreenName() {
		return this.screen.getName();
	}

	ScreenRef<?> getScreen() {
		return this.screen;
	}

	/**
	 * When the screen stopped; 0 for a shown event.
	 */
	long getEndTime() {
		return this.endTime;
	}
}

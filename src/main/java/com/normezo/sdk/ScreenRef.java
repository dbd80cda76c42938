/*
 * A handle to one showing of an activity or fragment, with the time it registered and a key made
 * of class name, identity hash and start time.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.app.Fragment;

/**
 * One showing of a screen: it starts when the screen registers.
 */
final class ScreenRef<T> extends ComponentRef<T> {
	private final long startTime;
	private final String name;
	private final String key;

	ScreenRef(T screen) {
		super(screen);
		this.startTime = DeviceUtils.now();
		this.name = screen == null ? "" : screen.getClass().getName();
		// Like "com.app.MainActivity@1b6d3586:" plus the start time, which keeps two showings of
		// the same object apart.
		this.key = this.name + '@' + Integer.toHexString(System.identityHashCode(screen)) + ':' + this.startTime;
	}

	long getStartTime() {
		return this.startTime;
	}

	/**
	 * Unique per showing; it tells apart the timers of each screen.
	 */
	String getKey() {
		return this.key;
	}

	/**
	 * The screen's class name.
	 */
	String getName() {
		return this.name;
	}

	boolean isActive() {
		return get() != null && isVisible();
	}

	/**
	 * True when one of the two is a fragment hosted by the other.
	 */
	boolean isRelatedTo(ScreenRef<?> other) {
		if (other == null) return false;
		Object mine = get();
		Object theirs = other.get();
		if (mine == null || theirs == null) return false;
		// Only the direct host is compared, so two fragments on the same activity are not related.
		return hostOf(mine) == theirs || hostOf(theirs) == mine;
	}

	private static Activity hostOf(Object screen) {
		return screen instanceof Fragment ? ((Fragment) screen).getActivity() : null;
	}
}

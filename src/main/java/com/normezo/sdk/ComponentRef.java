/*
 * Wraps a screen in a weak reference with a visibility flag, and compares by identity so refs can
 * be found in hash collections.
 */
package com.normezo.sdk;

import java.lang.ref.WeakReference;

/**
 * A weak reference to a screen (activity or fragment) that also knows whether the screen is still
 * started. Two refs are equal when they hold the same live object.
 */
class ComponentRef<T> extends WeakReference<T> {
	private final int hash;
	private volatile boolean visible = true;

	ComponentRef(T referent) {
		super(referent);
		// The identity hash is taken at construction, so hashCode stays the same after the
		// referent is collected.
		this.hash = System.identityHashCode(referent);
	}

	/**
	 * True from start until stop.
	 */
	boolean isVisible() {
		return this.visible;
	}

	void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ComponentRef)) return false;
		T referent = get();
		// Once the referent is cleared, the ref equals only itself.
		return referent != null && referent == ((ComponentRef<?>) o).get();
	}

	@Override
	public int hashCode() {
		return this.hash;
	}
}

package com.vellevia.android.base.tools;

/**
 * Thread safe Object holder utility, can be instantiated with a reference 
 * and allowed swapping the reference at any time,
 * all is controlled to work in thread safe scenario
 */
public class ObjectHolder<E> {
	/**
	 * volatile lets toString read the field without the lock and still see the latest reference.
	 */
	private volatile E instance; 

	public ObjectHolder(E instance) {
		this.instance = instance;
	}
	
	public void set(E instance) {
		synchronized (this) {
			this.instance = instance;
		}
	}
	
	public boolean isEmpty() {
		synchronized (this) {
			return (this.instance==null);
		}
	}

	public E get() {
		synchronized (this) {
			return instance;
		}
	}

	@Override
	public String toString() {
		return this.instance==null?"":this.instance.toString();
	}
}

/*
 * Fixed-capacity stack of reusable instances: newObject pops the top free object or, when empty,
 * asks the subclass for a new one, and freeObject pushes a returned object back. Both methods are
 * synchronized on the pool and run reset on the object.
 */
package com.vellevia.android.base.tools;

public abstract class ObjectsPool<E> {
	
	
	protected Object[] freeObjects;
	/**
	 * Index of the top free object, -1 when empty; with size 2, frees fill slots 0 and 1 and a
	 * third is discarded.
	 */
	protected int freeObjectIndex = -1;
	protected final int MAX_FREE_OBJECT_INDEX;
	
	public ObjectsPool(int size) {
		freeObjects = new Object[size];
		MAX_FREE_OBJECT_INDEX = size-1;
		
	}
	
	protected abstract E newInstance();
	
	protected abstract void reset(E toReturn);
	
	public synchronized E newObject() {
		E toReturn;
		if (freeObjectIndex == -1) {
			toReturn = newInstance();
		}
		else {
			toReturn = (E) freeObjects[freeObjectIndex];
			--freeObjectIndex;
		}
		reset(toReturn);
		return toReturn;
	}

	public synchronized void freeObject(E toFree) {
		if (toFree != null) {
			reset(toFree);
			if (freeObjectIndex < MAX_FREE_OBJECT_INDEX)
				freeObjects[++freeObjectIndex] = toFree;
			else if (Logger.LOG) {
				Logger.Log(this.getClass(), "freeObject", "More maps where needed than we were expecting to! MAX_FREE_OBJECT_INDEX:", MAX_FREE_OBJECT_INDEX);
			}
		}
	}

}

/*
 * A settable holder for one object.
 */
package com.renvaren.tgv.lib;

/**
 * Holds the one instance of a singleton of the engine's Java side.
 */
public final class TGVInstanceManager<T> {

	/**
	 * Null until putInstance and again after removeInstance.
	 */
	private T instance;

	public T getInstance() {
		return instance;
	}

	public void putInstance(T instance) {
		this.instance = instance;
	}

	public void removeInstance() {
		// Later getInstance calls return null.
		instance = null;
	}
}

/*
 * Carries the two values the engine reports when it has started.
 */
package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * The engine has started.
 */
public class TGVAppInitCompleteEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as int as received; they are not interpreted here.
	 */
	private final int appHandlePtr;
	private final int initFnPtr;

	/**
	 * Both values are kept as given.
	 */
	public TGVAppInitCompleteEvent(Object source, int appHandlePtr, int initFnPtr) {
		super(source);
		this.appHandlePtr = appHandlePtr;
		this.initFnPtr = initFnPtr;
	}

	public int getAppHandlePtr() {
		return appHandlePtr;
	}

	public int getInitFnPtr() {
		return initFnPtr;
	}
}

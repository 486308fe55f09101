/*
 * Carries the result of applying view states.
 */
package com.renvaren.tgv.lib.control;

import java.util.EventObject;

/**
 * Result of setting the view states.
 */
public class TGVControlViewStateResultEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final TGVControlViewStateResult result;

	public TGVControlViewStateResultEvent(Object source, TGVControlViewStateResult result) {
		super(source);
		// Kept as given, possibly null.
		this.result = result;
	}

	public TGVControlViewStateResult getResult() {
		return result;
	}
}

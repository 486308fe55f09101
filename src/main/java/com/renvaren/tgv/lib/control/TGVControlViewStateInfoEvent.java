/*
 * Carries the result of a view state request.
 */
package com.renvaren.tgv.lib.control;

import java.util.EventObject;

/**
 * The view states the engine reported.
 */
public class TGVControlViewStateInfoEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final TGVControlViewStateResult result;

	/**
	 * Only the result is kept in a field.
	 */
	public TGVControlViewStateInfoEvent(Object source, TGVControlViewStateResult result, TGVControlViewListState viewListState) {
		super(source);
		this.result = result;
	}

	public TGVControlViewStateResult getResult() {
		return result;
	}
}

/*
 * Carries the status of a file operation.
 */
package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Progress of a file operation.
 */
public class TGVAppFileProgressResultEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int status;

	/**
	 * Only the status is kept in a field.
	 */
	public TGVAppFileProgressResultEvent(Object source, int status, int itemsDone, int itemsTotal) {
		super(source);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}

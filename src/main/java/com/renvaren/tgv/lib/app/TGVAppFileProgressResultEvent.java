package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Progress of a file operation.
 */
public class TGVAppFileProgressResultEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int status;
	private final int itemsDone;
	private final int itemsTotal;

	public TGVAppFileProgressResultEvent(Object source, int status, int itemsDone, int itemsTotal) {
		super(source);
		this.status = status;
		this.itemsDone = itemsDone;
		this.itemsTotal = itemsTotal;
	}

	public int getStatus() {
		return status;
	}

	public int getItemsDone() {
		return itemsDone;
	}

	public int getItemsTotal() {
		return itemsTotal;
	}
}

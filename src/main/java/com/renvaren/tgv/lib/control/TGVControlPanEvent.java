/*
 * Carries the new pan offsets and the control state, kept from the values the engine reports.
 */
package com.renvaren.tgv.lib.control;

import java.util.EventObject;

/**
 * The pan position has changed.
 */
public class TGVControlPanEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * long, unlike the int sizes in the constructor, so the offsets can exceed the int range.
	 */
	private final long panX;
	private final long panY;
	private final TGVControlState state;

	/**
	 * Only the two offsets and the state are kept in fields.
	 */
	public TGVControlPanEvent(Object source, long panX, long panY, int panWidth, int panHeight, int maxPanWidth, int maxPanHeight, TGVControlState state) {
		super(source);
		this.panX = panX;
		this.panY = panY;
		this.state = state;
	}

	public long getPanX() {
		return panX;
	}

	public long getPanY() {
		return panY;
	}

	public TGVControlState getState() {
		return state;
	}
}

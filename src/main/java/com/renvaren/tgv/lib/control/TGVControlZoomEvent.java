/*
 * Carries one zoom change to listeners as an immutable event holding the current zoom, its allowed
 * range and the control state, all fixed when the event is built.
 */
package com.renvaren.tgv.lib.control;

import java.util.EventObject;

/**
 * The zoom has changed; values are 16.16 fixed point (65536 is 100%).
 */
public class TGVControlZoomEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * In the fixed-point scale the class comment gives, 131072 is 200% and 32768 is 50%; maxZoom
	 * and minZoom use the same scale.
	 */
	private final long zoom;
	private final long maxZoom;
	private final long minZoom;
	private final TGVControlState state;

	public TGVControlZoomEvent(Object source, long zoom, long maxZoom, long minZoom, TGVControlState state) {
		super(source);
		this.zoom = zoom;
		this.maxZoom = maxZoom;
		this.minZoom = minZoom;
		this.state = state;
	}

	public long getZoom() {
		return zoom;
	}

	public long getMaxZoom() {
		return maxZoom;
	}

	public long getMinZoom() {
		return minZoom;
	}

	public TGVControlState getState() {
		return state;
	}
}

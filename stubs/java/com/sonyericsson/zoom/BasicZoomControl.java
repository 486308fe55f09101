/*
 * Part of the zoom replacement (see AspectQuotient): changes the zoom state by zooming about a
 * point and panning, keeping the zoom within its limits and the view over the content.
 */
package com.sonyericsson.zoom;

import java.util.Observable;
import java.util.Observer;

public class BasicZoomControl implements Observer {

	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 16f;

	private final ZoomState state = new ZoomState();
	private AspectQuotient aspectQuotient;

	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		if (this.aspectQuotient != null) {
			this.aspectQuotient.deleteObserver(this);
		}
		this.aspectQuotient = aspectQuotient;
		aspectQuotient.addObserver(this);
	}

	public ZoomState getZoomState() {
		return state;
	}

	/**
	 * Multiplies the zoom by f, keeping the content point under (x, y) in place; x and y are
	 * fractions of the view's width and height.
	 */
	public void zoom(float f, float x, float y) {
		float aq = aspectQuotient.get();
		float prevZoomX = state.getZoomX(aq);
		float prevZoomY = state.getZoomY(aq);
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, state.getZoom() * f));
		ZoomState next = new ZoomState();
		next.set(zoom, 0, 0);
		float panX = state.getPanX() + (x - 0.5f) * (1f / prevZoomX - 1f / next.getZoomX(aq));
		float panY = state.getPanY() + (y - 0.5f) * (1f / prevZoomY - 1f / next.getZoomY(aq));
		state.set(zoom, limit(panX, next.getZoomX(aq)), limit(panY, next.getZoomY(aq)));
		state.notifyObservers();
	}

	/**
	 * Drags the content by dx, dy fractions of the view's size (a finger's move). Returns whether
	 * the whole pan was taken: false when an edge of the content stopped it.
	 */
	public boolean pan(float dx, float dy) {
		float aq = aspectQuotient.get();
		float zoomX = state.getZoomX(aq);
		float zoomY = state.getZoomY(aq);
		float wantX = state.getPanX() - dx / zoomX;
		float wantY = state.getPanY() - dy / zoomY;
		float panX = limit(wantX, zoomX);
		float panY = limit(wantY, zoomY);
		state.set(state.getZoom(), panX, panY);
		state.notifyObservers();
		return panX == wantX && panY == wantY;
	}

	/** Keeps the pan point where the view stays over the content; content smaller than the view is centred. */
	private static float limit(float pan, float zoom) {
		float half = 0.5f / zoom;
		if (half >= 0.5f) {
			return 0.5f;
		}
		return Math.max(half, Math.min(1f - half, pan));
	}

	@Override
	public void update(Observable observable, Object data) {
		float aq = aspectQuotient.get();
		state.set(state.getZoom(), limit(state.getPanX(), state.getZoomX(aq)), limit(state.getPanY(), state.getZoomY(aq)));
		state.notifyObservers();
	}
}

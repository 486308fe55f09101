/*
 * Part of the zoom replacement (see AspectQuotient). The pan point is the centre of the view in
 * content coordinates, 0 to 1 on each axis; a zoom of 1 fits the whole content in the view.
 */
package com.sonyericsson.zoom;

import java.util.Observable;

public class ZoomState extends Observable {

	private float zoom = 1f;
	private float panX = 0.5f;
	private float panY = 0.5f;

	public float getPanX() {
		return panX;
	}

	public float getPanY() {
		return panY;
	}

	public float getZoom() {
		return zoom;
	}

	/** Horizontal zoom for the given aspect quotient: content relatively taller is fitted by height. */
	public float getZoomX(float aspectQuotient) {
		return Math.min(zoom, zoom * aspectQuotient);
	}

	/** Vertical zoom for the given aspect quotient: content relatively wider is fitted by width. */
	public float getZoomY(float aspectQuotient) {
		return Math.min(zoom, zoom / aspectQuotient);
	}

	void set(float zoom, float panX, float panY) {
		if (zoom != this.zoom || panX != this.panX || panY != this.panY) {
			this.zoom = zoom;
			this.panX = panX;
			this.panY = panY;
			setChanged();
		}
	}
}

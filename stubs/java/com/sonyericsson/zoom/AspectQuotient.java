/*
 * Replacement for the zoom tutorial classes the image viewer is built on (no registry serves
 * them). The aspect quotient is the content's aspect ratio divided by the view's: above 1 the
 * content is relatively wider than the view, below 1 relatively taller.
 */
package com.sonyericsson.zoom;

import java.util.Observable;

public class AspectQuotient extends Observable {

	private float quotient = 1f;

	public float get() {
		return quotient;
	}

	public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth, float contentHeight) {
		if (viewWidth <= 0 || viewHeight <= 0 || contentWidth <= 0 || contentHeight <= 0) {
			return;
		}
		float next = (contentWidth / contentHeight) / (viewWidth / viewHeight);
		if (next != quotient) {
			quotient = next;
			setChanged();
		}
	}
}

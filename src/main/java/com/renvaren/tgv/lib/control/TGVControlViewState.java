/*
 * An immutable snapshot of one document's view, set in full by the constructor.
 */
package com.renvaren.tgv.lib.control;

import com.renvaren.tgv.lib.flow.TGVFlowMode;

/**
 * The view of one document: flow, zoom, page and scroll position.
 */
public class TGVControlViewState {

	/**
	 * Identifies the document this view belongs to.
	 */
	private final String url;
	private final TGVFlowMode flowMode;
	private final int zoom;
	private final int page;
	/**
	 * Scroll offsets along x and y.
	 */
	private final int xScroll;
	private final int yScroll;
	/**
	 * Kept with the scroll values, as those were measured at this width.
	 */
	private final int layoutWidth;

	/**
	 * No value is checked or normalised; the getters return exactly what was passed.
	 */
	public TGVControlViewState(String url, TGVFlowMode flowMode, int zoom, int page, int xScroll,
			int yScroll, int layoutWidth) {
		this.url = url;
		this.flowMode = flowMode;
		this.zoom = zoom;
		this.page = page;
		this.xScroll = xScroll;
		this.yScroll = yScroll;
		this.layoutWidth = layoutWidth;
	}

	public String getUrl() {
		return url;
	}

	public TGVFlowMode getFlowMode() {
		return flowMode;
	}

	/**
	 * Returned unchanged from the constructor.
	 */
	public int getZoomValue() {
		return zoom;
	}

	public int getPageNumber() {
		return page;
	}

	public int getXScroll() {
		return xScroll;
	}

	public int getYScroll() {
		return yScroll;
	}

	public int getLayoutWidth() {
		return layoutWidth;
	}
}

package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * A document has been loaded.
 */
public class TGVAppDocumentLoadedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final TGVAppLoadedStatus loadStatus;
	private final int nInternetImagesDisplayed;
	private final boolean backgroundImageDisplayed;
	private final boolean redirectHeader;
	private final boolean hasBeenPrinted;
	private final int httpStatus;
	private final TGVAppCharSet charSet;
	private final TGVAppLoadedFlags flags;

	public TGVAppDocumentLoadedEvent(Object source, TGVAppLoadedStatus loadStatus, int nInternetImagesDisplayed, boolean backgroundImageDisplayed, boolean redirectHeader, boolean hasBeenPrinted, int httpStatus, TGVAppCharSet charSet, TGVAppLoadedFlags flags) {
		super(source);
		this.loadStatus = loadStatus;
		this.nInternetImagesDisplayed = nInternetImagesDisplayed;
		this.backgroundImageDisplayed = backgroundImageDisplayed;
		this.redirectHeader = redirectHeader;
		this.hasBeenPrinted = hasBeenPrinted;
		this.httpStatus = httpStatus;
		this.charSet = charSet;
		this.flags = flags;
	}

	public TGVAppLoadedStatus getLoadStatus() {
		return loadStatus;
	}

	public int getInternetImagesDisplayed() {
		return nInternetImagesDisplayed;
	}

	public boolean isBackgroundImageDisplayed() {
		return backgroundImageDisplayed;
	}

	public boolean isRedirectHeader() {
		return redirectHeader;
	}

	public boolean hasBeenPrinted() {
		return hasBeenPrinted;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public TGVAppCharSet getCharSet() {
		return charSet;
	}

	public TGVAppLoadedFlags getFlags() {
		return flags;
	}
}

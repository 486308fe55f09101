/*
 * Signals a finished document load. The constructor takes the status, image counts, HTTP status,
 * character set and flags, and hands only the source to EventObject.
 */
package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * A document has been loaded.
 */
public class TGVAppDocumentLoadedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The source becomes EventObject's source.
	 */
	public TGVAppDocumentLoadedEvent(Object source, TGVAppLoadedStatus loadStatus, int nInternetImagesDisplayed, boolean backgroundImageDisplayed, boolean redirectHeader, boolean hasBeenPrinted, int httpStatus, TGVAppCharSet charSet, TGVAppLoadedFlags flags) {
		super(source);
	}
}

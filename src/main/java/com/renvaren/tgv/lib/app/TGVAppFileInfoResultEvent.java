/*
 * Carries the open file's name and MIME type.
 */
package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Information on the open file.
 */
public class TGVAppFileInfoResultEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String filename;
	private final String mimeType;

	/**
	 * Only the name and MIME type are kept in fields.
	 */
	public TGVAppFileInfoResultEvent(Object source, String filename, String fileDesc, String mimeType) {
		super(source);
		this.filename = filename;
		this.mimeType = mimeType;
	}

	/**
	 * As passed in; no check is done.
	 */
	public String getFilename() {
		return filename;
	}

	public String getMimeType() {
		return mimeType;
	}
}

/*
 * Carries why start-up failed.
 */
package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * The engine failed to start.
 */
public class TGVAppInitFailedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final TGVAppInitFailedCode code;

	public TGVAppInitFailedEvent(Object source, TGVAppInitFailedCode code) {
		super(source);
		// A code looked up in TGVAppInitFailedCodeMap is null for a number outside 0 to 4, so this
		// can hold null.
		this.code = code;
	}

	public TGVAppInitFailedCode getCode() {
		return code;
	}
}

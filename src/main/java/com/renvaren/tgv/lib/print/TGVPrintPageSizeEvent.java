/*
 * Carries only its source, the TGVPrint that fired it; the event itself holds no sizes.
 */
package com.renvaren.tgv.lib.print;

import java.util.EventObject;

/**
 * The engine has the page sizes of the document ready for printing.
 */
public class TGVPrintPageSizeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public TGVPrintPageSizeEvent(Object source) {
		super(source);
	}
}

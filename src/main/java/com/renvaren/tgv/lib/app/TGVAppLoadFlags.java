/*
 * Load command flags, numbered by ordinal.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Flags of a document load command.
 */
public enum TGVAppLoadFlags implements TGVEnum {
	;

	public int toInt() {
		return ordinal();
	}
}

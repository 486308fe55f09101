/*
 * Flags on a loaded document, numbered by ordinal.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Flags reported with a loaded document.
 */
public enum TGVAppLoadedFlags implements TGVEnum {
	NONE;

	public int toInt() {
		return ordinal();
	}
}

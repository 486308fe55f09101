/*
 * Fit modes, numbered by ordinal.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * How a document is fitted to the screen.
 */
public enum TGVAppFit implements TGVEnum {
	;

	public int toInt() {
		return ordinal();
	}
}

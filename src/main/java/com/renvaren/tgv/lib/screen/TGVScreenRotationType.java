/*
 * Lists the rotation codes for the engine; toInt returns the ordinal, so declaration order fixes
 * each code.
 */
package com.renvaren.tgv.lib.screen;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Screen rotations.
 */
public enum TGVScreenRotationType implements TGVEnum {
	;

	public int toInt() {
		return ordinal();
	}
}

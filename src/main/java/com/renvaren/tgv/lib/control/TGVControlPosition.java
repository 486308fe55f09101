/*
 * Pan position codes, numbered by ordinal.
 */
package com.renvaren.tgv.lib.control;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Pan positions.
 */
public enum TGVControlPosition implements TGVEnum {
	;

	public int toInt() {
		return ordinal();
	}
}

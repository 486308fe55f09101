/*
 * Character set codes, numbered by ordinal.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Character set a document was read in.
 */
public enum TGVAppCharSet implements TGVEnum {
	UTF_8;

	public int toInt() {
		return ordinal();
	}
}

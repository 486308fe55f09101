/*
 * Load status codes; FULLY_LOADED is 0.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * How completely a document was loaded.
 */
public enum TGVAppLoadedStatus implements TGVEnum {
	FULLY_LOADED;

	public int toInt() {
		return ordinal();
	}
}

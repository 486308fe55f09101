/*
 * Start-up failure codes, numbered by ordinal.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Why the engine failed to start.
 */
public enum TGVAppInitFailedCode implements TGVEnum {
	/**
	 * Codes run 0 to 4, from MEMORY to UNKNOWN; inserting a constant changes the codes after it.
	 */
	MEMORY, THREADS, LICENSE, APP, UNKNOWN;

	public int toInt() {
		return ordinal();
	}
}

/*
 * Document view codes, numbered by ordinal.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * The engine's views of a document.
 */
public enum TGVAppViews implements TGVEnum {
	;

	public int toInt() {
		return ordinal();
	}
}

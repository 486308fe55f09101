/*
 * Error codes, numbered by ordinal.
 */
package com.renvaren.tgv.lib;

/**
 * Errors the engine reports through TGVAppEventListener.onError.
 */
public enum TGVError implements TGVEnum {
	UNKNOWN;

	public int toInt() {
		return ordinal();
	}
}

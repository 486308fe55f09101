/*
 * Base values for pointer ids.
 */
package com.renvaren.tgv.lib;

/**
 * Pointer id ranges: touch pointers are reported as TOUCHBASE plus the Android pointer id.
 */
public enum TGVPointer {
	/**
	 * Example: Android pointer id 2 becomes 0x102.
	 */
	TOUCHBASE(0x100);

	private final int value;

	private TGVPointer(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}

/*
 * Lists the special keys as codes in the private use area from 0xF700.
 */
package com.renvaren.tgv.lib;

/**
 * Non-printing keys sent to the engine as key values.
 */
public enum TGVKey {
	NONE, UP, DOWN, LEFT, RIGHT, BACKSPACE, SEARCH, BACK, DED_SELECT, DED_ZOOM_IN, DED_ZOOM_OUT,
	HOME, END, PAGEUP, PAGEDOWN;

	/**
	 * NONE is 0, below 32, so TGVBase leaves an unmapped key to Android. The keys lie in the
	 * private use area from 0xF700, so they are passed on to the engine, BACK included: the
	 * engine answers BACK with a shutdown request.
	 */
	public int getValue() {
		// Example: BACK is ordinal 7, giving 0xF707, and PAGEDOWN, ordinal 14, gives 0xF70E, below
		// TGVCommand's first code 0xF801.
		return this == NONE ? 0 : 0xF700 + ordinal();
	}
}

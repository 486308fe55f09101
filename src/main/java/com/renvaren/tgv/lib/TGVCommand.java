/*
 * Lists the editing commands as codes in the private use area from 0xF800, with NONE as 0.
 */
package com.renvaren.tgv.lib;

/**
 * Editing commands sent to the engine as key values.
 */
public enum TGVCommand {
	NONE, SEARCH, COPY, SAVE, PASTE, CUT, UNDO, REDO, DocStart, DocEnd,
	SelectionDocStart, SelectionDocEnd, SelectionLineStart, SelectionLineEnd,
	SelectionCharBack, SelectionCharForward, SelectionLineDown, SelectionLineUp;

	/**
	 * NONE is 0, below 32, so TGVBase leaves an unmapped key to Android. The commands lie in the
	 * private use area from 0xF800, apart from every character and from TGVKey.
	 */
	public int getValue() {
		// Example: SAVE is ordinal 3, giving 0xF803, and SelectionLineUp, ordinal 17, gives
		// 0xF811; reordering the constants changes every code after the moved one.
		return this == NONE ? 0 : 0xF800 + ordinal();
	}
}

/*
 * Lists the cell categories, sent as ordinals from GENERAL as 0 to TIME as 6; TGVRequest maps the
 * engine's number back by position.
 */
package com.renvaren.tgv.lib.request;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Number format category of a spreadsheet cell.
 */
public enum TGVRequestExcelCellCategory implements TGVEnum {
	GENERAL, NUMBER, TEXT, CUSTOM, FRACTION, DATE, TIME;

	public int toInt() {
		return ordinal();
	}
}

/*
 * View state result codes, numbered by ordinal.
 */
package com.renvaren.tgv.lib.control;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Result of a view state request.
 */
public enum TGVControlViewStateResult implements TGVEnum {
	;

	public int toInt() {
		return ordinal();
	}
}

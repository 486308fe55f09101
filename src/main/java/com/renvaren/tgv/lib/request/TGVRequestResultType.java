/*
 * Sent to the engine as ordinals, ACCEPTED as 0 and REJECTED as 1, so the declaration order must
 * stay.
 */
package com.renvaren.tgv.lib.request;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Whether the user answered an engine request or rejected it.
 */
public enum TGVRequestResultType implements TGVEnum {
	ACCEPTED, REJECTED;

	public int toInt() {
		return ordinal();
	}
}

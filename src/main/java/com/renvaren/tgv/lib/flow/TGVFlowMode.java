/*
 * Lists the flow modes passed to the engine as integers; toInt gives each constant's ordinal, so
 * declaration order fixes its code.
 */
package com.renvaren.tgv.lib.flow;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * How a document flows on the screen.
 */
public enum TGVFlowMode implements TGVEnum {
	;

	public int toInt() {
		return ordinal();
	}
}

/*
 * Orientation codes by ordinal: LANDSCAPE 0, PORTRAIT 1, LOCKED 2.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Screen orientations the engine requests.
 */
public enum TGVAppScreenOrientation implements TGVEnum {
	/**
	 * Reordering these changes the codes the engine sees.
	 */
	LANDSCAPE, PORTRAIT, LOCKED;

	public int toInt() {
		return ordinal();
	}
}

/*
 * Shutdown reasons; EXIT is code 0.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Why the engine asks the host to shut down.
 */
public enum TGVAppShutdownType implements TGVEnum {
	EXIT;

	public int toInt() {
		return ordinal();
	}
}

/*
 * A shared reverse lookup from engine codes to TGVAppShutdownType.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnumMap;

public final class TGVAppShutdownTypeMap extends TGVEnumMap<TGVAppShutdownType> {

	private static TGVAppShutdownTypeMap instance;

	private TGVAppShutdownTypeMap() {
		super(TGVAppShutdownType.values());
	}

	/**
	 * Built on first call under the class lock; every code but 0 maps to null.
	 */
	public static synchronized TGVAppShutdownTypeMap getInstance() {
		if (instance == null) {
			instance = new TGVAppShutdownTypeMap();
		}
		return instance;
	}
}

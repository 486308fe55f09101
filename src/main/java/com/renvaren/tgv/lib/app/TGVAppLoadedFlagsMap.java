/*
 * A shared reverse lookup from engine codes to TGVAppLoadedFlags.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnumMap;

public final class TGVAppLoadedFlagsMap extends TGVEnumMap<TGVAppLoadedFlags> {

	private static TGVAppLoadedFlagsMap instance;

	private TGVAppLoadedFlagsMap() {
		super(TGVAppLoadedFlags.values());
	}

	/**
	 * Built on first call under the class lock; NONE maps from 0.
	 */
	public static synchronized TGVAppLoadedFlagsMap getInstance() {
		if (instance == null) {
			instance = new TGVAppLoadedFlagsMap();
		}
		return instance;
	}
}

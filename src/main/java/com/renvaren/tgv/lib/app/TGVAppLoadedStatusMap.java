/*
 * A shared reverse lookup from engine codes to TGVAppLoadedStatus.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnumMap;

public final class TGVAppLoadedStatusMap extends TGVEnumMap<TGVAppLoadedStatus> {

	private static TGVAppLoadedStatusMap instance;

	private TGVAppLoadedStatusMap() {
		super(TGVAppLoadedStatus.values());
	}

	/**
	 * Built on first call under the class lock; only code 0 has a constant.
	 */
	public static synchronized TGVAppLoadedStatusMap getInstance() {
		if (instance == null) {
			instance = new TGVAppLoadedStatusMap();
		}
		return instance;
	}
}

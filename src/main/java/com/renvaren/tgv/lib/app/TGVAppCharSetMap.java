/*
 * A shared reverse lookup from engine codes to TGVAppCharSet.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnumMap;

public final class TGVAppCharSetMap extends TGVEnumMap<TGVAppCharSet> {

	private static TGVAppCharSetMap instance;

	private TGVAppCharSetMap() {
		super(TGVAppCharSet.values());
	}

	/**
	 * Built on first call; the class lock keeps concurrent first calls to one instance.
	 */
	public static synchronized TGVAppCharSetMap getInstance() {
		if (instance == null) {
			instance = new TGVAppCharSetMap();
		}
		return instance;
	}
}

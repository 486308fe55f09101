/*
 * Lazily builds one shared TGVEnumMap over all TGVScreenRotationType constants.
 */
package com.renvaren.tgv.lib.screen;

import com.renvaren.tgv.lib.TGVEnumMap;

public final class TGVScreenRotationTypeMap extends TGVEnumMap<TGVScreenRotationType> {

	private static TGVScreenRotationTypeMap instance;

	private TGVScreenRotationTypeMap() {
		super(TGVScreenRotationType.values());
	}

	/**
	 * Synchronized so concurrent first calls still create a single map; later calls return the
	 * same one.
	 */
	public static synchronized TGVScreenRotationTypeMap getInstance() {
		if (instance == null) {
			instance = new TGVScreenRotationTypeMap();
		}
		return instance;
	}
}

/*
 * A shared reverse lookup from engine codes onto TGVControlState, keyed by each constant's toInt.
 */
package com.renvaren.tgv.lib.control;

import com.renvaren.tgv.lib.TGVEnumMap;

public final class TGVControlStateMap extends TGVEnumMap<TGVControlState> {

	private static TGVControlStateMap instance;

	private TGVControlStateMap() {
		super(TGVControlState.values());
	}

	/**
	 * Built on first call under the class lock, so only one instance is made.
	 */
	public static synchronized TGVControlStateMap getInstance() {
		if (instance == null) {
			instance = new TGVControlStateMap();
		}
		return instance;
	}
}

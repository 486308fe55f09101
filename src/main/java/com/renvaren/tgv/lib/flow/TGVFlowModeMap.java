/*
 * Holds one shared TGVEnumMap over every TGVFlowMode constant, built on the first request.
 */
package com.renvaren.tgv.lib.flow;

import com.renvaren.tgv.lib.TGVEnumMap;

public final class TGVFlowModeMap extends TGVEnumMap<TGVFlowMode> {

	private static TGVFlowModeMap instance;

	private TGVFlowModeMap() {
		super(TGVFlowMode.values());
	}

	/**
	 * Synchronized so two first callers cannot build two maps; every later call returns the same
	 * one.
	 */
	public static synchronized TGVFlowModeMap getInstance() {
		if (instance == null) {
			instance = new TGVFlowModeMap();
		}
		return instance;
	}
}

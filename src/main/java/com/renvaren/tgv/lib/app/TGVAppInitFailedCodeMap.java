/*
 * A shared reverse lookup from failure codes to TGVAppInitFailedCode.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnumMap;

public final class TGVAppInitFailedCodeMap extends TGVEnumMap<TGVAppInitFailedCode> {

	private static TGVAppInitFailedCodeMap instance;

	private TGVAppInitFailedCodeMap() {
		super(TGVAppInitFailedCode.values());
	}

	/**
	 * Built on first call under the class lock, so only one instance is made.
	 */
	public static synchronized TGVAppInitFailedCodeMap getInstance() {
		if (instance == null) {
			instance = new TGVAppInitFailedCodeMap();
		}
		return instance;
	}
}

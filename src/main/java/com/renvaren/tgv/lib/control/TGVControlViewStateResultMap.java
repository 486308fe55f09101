/*
 * A shared reverse lookup from engine codes to TGVControlViewStateResult.
 */
package com.renvaren.tgv.lib.control;

import com.renvaren.tgv.lib.TGVEnumMap;

public final class TGVControlViewStateResultMap extends TGVEnumMap<TGVControlViewStateResult> {

	private static TGVControlViewStateResultMap instance;

	private TGVControlViewStateResultMap() {
		super(TGVControlViewStateResult.values());
	}

	/**
	 * Built on first call under the class lock; get returns null for any code that has no
	 * constant.
	 */
	public static synchronized TGVControlViewStateResultMap getInstance() {
		if (instance == null) {
			instance = new TGVControlViewStateResultMap();
		}
		return instance;
	}
}

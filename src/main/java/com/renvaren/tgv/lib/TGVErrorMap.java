/*
 * A shared reverse lookup from error codes to TGVError.
 */
package com.renvaren.tgv.lib;

public final class TGVErrorMap extends TGVEnumMap<TGVError> {

	/**
	 * Created when the class loads, unlike the other maps, which are built on first use.
	 */
	private static final TGVErrorMap instance = new TGVErrorMap();

	private TGVErrorMap() {
		super(TGVError.values());
	}

	public static TGVErrorMap getInstance() {
		return instance;
	}
}

/*
 * Records one rendered band of the page being printed, with its number and the engine's moreToGo
 * flag, for onBandAvailable listeners.
 */
package com.renvaren.tgv.lib.print;

import java.util.EventObject;

/**
 * A band of the page being printed has been rendered.
 */
public class TGVPrintBandEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int bandNumber;
	private final boolean moreToGo;

	public TGVPrintBandEvent(Object source, int bandNumber, boolean moreToGo) {
		super(source);
		this.bandNumber = bandNumber;
		this.moreToGo = moreToGo;
	}

	public int getBandNumber() {
		return bandNumber;
	}

	public boolean getMoreToGo() {
		return moreToGo;
	}
}

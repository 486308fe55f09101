/*
 * Every callback is empty, so a subclass overrides only the steps it handles and the rest are
 * ignored.
 */
package com.renvaren.tgv.lib.print;

/**
 * Empty TGVPrintEventListener, to override the steps that are needed.
 */
public class TGVPrintEventAdapter implements TGVPrintEventListener {

	public void onPageSize(TGVPrintPageSizeEvent event) {}

	public void onInitialised() {}

	public void onFinalised() {}

	public void onBandAvailable(TGVPrintBandEvent event) {}
}

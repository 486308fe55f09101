/*
 * Declares the print-step callbacks; TGVPrint posts each one to the main looper, so
 * implementations may touch views directly.
 */
package com.renvaren.tgv.lib.print;

import java.util.EventListener;

/**
 * Receives the steps of printing a page, on the main thread.
 */
public interface TGVPrintEventListener extends EventListener {

	void onPageSize(TGVPrintPageSizeEvent event);

	void onInitialised();

	void onFinalised();

	void onBandAvailable(TGVPrintBandEvent event);
}

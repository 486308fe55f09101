package com.renvaren.tgv.lib.request;

import java.util.EventListener;

/**
 * Receives the engine's requests for user input, on the main thread.
 */
public interface TGVRequestListener extends EventListener {

	void onRequestString(TGVRequestString request);

	void onRequestExcelCellEdit(TGVRequestExcelCellEdit request);
}

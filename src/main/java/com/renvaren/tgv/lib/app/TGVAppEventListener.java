/*
 * The callbacks through which the engine reports its state to the host. Start-up ends in
 * onInitComplete or onInitFailed. Document callbacks follow, with loaded, closed, title and page
 * events. The rest ask the host to act: shut down, set full screen, set the clipboard, start an
 * intent, change orientation.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVError;

import java.util.EventListener;

/**
 * Receives the engine's application events, on the main thread.
 */
public interface TGVAppEventListener extends EventListener {

	void onInitComplete(TGVAppInitCompleteEvent event);

	void onInitFailed(TGVAppInitFailedEvent event);

	/**
	 * The engine sends this in answer to the BACK key.
	 */
	void onRequestShutdown(TGVAppRequestShutdownEvent event);

	void onFileProgressResult(TGVAppFileProgressResultEvent event);

	void onDocumentLoaded(TGVAppDocumentLoadedEvent event);

	void onDocumentClosed();

	void onFileInfoResult(TGVAppFileInfoResultEvent event);

	void onSplashScreenDone();

	void onTitleInfo(String title);

	void onDocumentOnScreen(String documentTitle);

	/**
	 * Editing validity, soft keyboard use and whether to force a switch, as three separate flags.
	 */
	void onInlineTextEntry(boolean editValid, boolean softKeyboard, boolean forceSwitch);

	void onScreenPagesChanged(int pageNumber, int nPages);

	/**
	 * abort tells whether the error ends the current operation.
	 */
	void onError(TGVError error, boolean abort);

	void onFatal();

	void onSetFullScreen(boolean fullScreen);

	void onSetClipboardText(String text);

	/**
	 * A URL to open, whether it is a mailto link, and a directory to save into.
	 */
	void onStartActivityWithIntent(String url, boolean isMailto, String saveDir);

	/**
	 * The value is already in Android's orientation terms.
	 */
	void onSetRequestedOrientation(int androidOrientation);

	void onMenuItemSelected(int menuItemId);

	void onUe2FileviewerViewChanged(int view);

	void onUe2FileviewerTopbarStatusChanged(int visible);

	void onUe2FileviewerDocEditStateChanged(int activated);
}

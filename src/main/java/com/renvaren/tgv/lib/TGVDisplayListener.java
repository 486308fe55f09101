/*
 * Receives dialog visibility changes from a display.
 */
package com.renvaren.tgv.lib;

/**
 * The host of a display, told when one of its dialogs shows or hides.
 */
public interface TGVDisplayListener {

	void notifyDialogVisible(boolean visible);
}

/*
 * saveAsync calls this with the written file only after saving finished without an exception.
 */
package com.jalranix.android.scribble;

import java.io.File;

/**
 * Called when a document has been saved in the background; it runs on the saving thread.
 */
public interface AfterSaveAction {
	void onSave(File file);
}

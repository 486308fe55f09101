/*
 * Callbacks a host screen implements so the open-edit and scribble loader threads can show or hide
 * progress, report load progress and a final status, and be handed back to the host.
 */
package com.jalranix.android.tasks;

import com.jalranix.android.dialog.fragments.CustomProgressDialog;
import com.jalranix.android.fragments.ScribbleFragment;

import java.io.FileNotFoundException;

public interface IOpenEditFragment
{

	void setOpenEditThread(OpenEditLoaderThread editThread);

	void setScribbleOpenThread(ScribbleLoaderThread mScribbleThread);

	void onLoadDocumentFinished(ScribbleFragment.ScribbleLoadStatus status);

	/**
	 * Receives a percent complete, or -1 while the server is converting and -2 while the file is
	 * queued for conversion.
	 */
	void onProgressUpdate(final long p);

	ScribbleLoaderThread getScribbleLoader();

	void onHideProgressDialog();

	void onShowProgressDialog();

	void setEditFile(String file, String mime) throws FileNotFoundException;

	void setEditFile(String file, String mime, String uuid, String docId) throws FileNotFoundException;

	void registerProgressDialog(CustomProgressDialog newFragment);

}

/*
 * Stand-in for the OI File Manager library's simple file list (no registry serves that library):
 * browses folders and hands the picked file back to the activity's caller as a file: URI.
 */
package org.openintents.filemanager.lists;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.File;

public class SimpleFileListFragment extends FileListFragment {

	private File start;

	/**
	 * actionsEnabled is ignored: this list only browses folders and picks a file, and offers no
	 * other file actions.
	 */
	public static SimpleFileListFragment newInstance(boolean actionsEnabled, Bundle extras) {
		SimpleFileListFragment f = new SimpleFileListFragment();
		f.setArguments(extras);
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		start = new File(getArguments().getString(EXTRA_DIR_PATH));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		File picked = files.get(position);
		if (picked.isDirectory()) {
			path = picked;
			refreshList();
		} else {
			Activity activity = getActivity();
			activity.setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			activity.finish();
		}
	}

	/**
	 * Goes one folder up, as far as the folder the list started in.
	 *
	 * @return false when already there, so the screen closes
	 */
	public boolean pressBack() {
		if (path == null || path.equals(start) || path.getParentFile() == null) {
			return false;
		}
		path = path.getParentFile();
		refreshList();
		return true;
	}
}

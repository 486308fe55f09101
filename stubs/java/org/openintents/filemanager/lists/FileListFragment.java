/*
 * Stand-in for the OI File Manager library's file list (no registry serves that library): the
 * files and folders of one folder, read from the extras DIR_PATH, FILENAME and FILTER_MIMETYPE.
 */
package org.openintents.filemanager.lists;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public abstract class FileListFragment extends ListFragment {

	public static final String EXTRA_DIR_PATH = "org.openintents.extra.DIR_PATH";
	public static final String EXTRA_FILTER_MIMETYPE = "org.openintents.extra.FILTER_MIMETYPE";

	protected File path;
	protected final List<File> files = new ArrayList<File>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (path == null) {
			path = new File(getArguments().getString(EXTRA_DIR_PATH));
		}
		refreshList();
	}

	/**
	 * Lists the folder: folders first, then the files the MIME filter lets through, by name.
	 */
	protected void refreshList() {
		files.clear();
		File[] content = path.listFiles();
		if (content != null) {
			Arrays.sort(content, new Comparator<File>() {
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File f : content) {
				if (!f.isHidden() && (f.isDirectory() || accepts(f))) {
					files.add(f);
				}
			}
		}
		List<String> names = new ArrayList<String>();
		for (File f : files) {
			names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
		getActivity().setTitle(path.getAbsolutePath());
	}

	private boolean accepts(File f) {
		String filter = getArguments().getString(EXTRA_FILTER_MIMETYPE);
		if (filter == null || filter.startsWith("*")) {
			return true;
		}
		String name = f.getName();
		String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (mime == null) {
			return false;
		}
		return filter.endsWith("/*") ? mime.startsWith(filter.substring(0, filter.length() - 1)) : mime.equals(filter);
	}
}

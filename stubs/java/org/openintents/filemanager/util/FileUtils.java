/*
 * Stand-in for the OI File Manager library's file helpers (no registry serves that library):
 * only what IntentFilterActivity calls.
 */
package org.openintents.filemanager.util;

import android.net.Uri;

import java.io.File;

public class FileUtils {

	/**
	 * The file of a file: URI (or of a plain path); null for anything else.
	 */
	public static File getFile(Uri uri) {
		if (uri == null || uri.getPath() == null) {
			return null;
		}
		if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
			return null;
		}
		return new File(uri.getPath());
	}

	/**
	 * A folder itself, else the folder the file is in.
	 */
	public static File getPathWithoutFilename(File file) {
		if (file == null) {
			return null;
		}
		if (file.isDirectory()) {
			return file;
		}
		return file.getParentFile();
	}
}

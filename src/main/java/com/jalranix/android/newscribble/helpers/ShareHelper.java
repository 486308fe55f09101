/*
 * Maps a file name to a PDF name for sharing. Null or empty gives "document.pdf", a name ending in
 * ".pdf" in any case is kept, and otherwise the last extension is replaced, so "a.b.docx" gives
 * "a.b.pdf".
 */
package com.jalranix.android.newscribble.helpers;

/**
 * Names of shared documents.
 */
public class ShareHelper {

	/** The name a new or unchanged document is shared under: its own name as a PDF. */
	public static String getSharedFilename(String filename) {
		if (filename == null || filename.length() == 0) {
			return "document.pdf";
		}
		if (filename.toLowerCase(java.util.Locale.US).endsWith(".pdf")) {
			return filename;
		}
		int dot = filename.lastIndexOf('.');
		return (dot > 0 ? filename.substring(0, dot) : filename) + ".pdf";
	}
}

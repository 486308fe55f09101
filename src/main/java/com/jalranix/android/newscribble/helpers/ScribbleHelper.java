/*
 * Static helpers with no state: one derives the name of an annotated copy, the other hashes a
 * stream's contents.
 */
package com.jalranix.android.newscribble.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names and keys of annotated documents.
 */
public class ScribbleHelper {

	public static final String SCRIBBLED = "(scribbled";

	/**
	 * The name of the annotated copy: "name.ext" becomes "name (scribbled).pdf". A name that
	 * already marks an annotated copy is kept as it is.
	 */
	public static String getAnnotatedFilename(String filename) {
		// Because of the contains check, "a (scribbled).pdf" stays as it is, so a copy is never
		// marked twice.
		if (filename == null || filename.contains(SCRIBBLED)) {
			return filename;
		}
		int dot = filename.lastIndexOf('.');
		// "report.docx" gives "report (scribbled).pdf". With ".hidden" the dot is at 0, so the
		// whole name is the base and the result is ".hidden (scribbled).pdf".
		String base = dot > 0 ? filename.substring(0, dot) : filename;
		return base + " " + SCRIBBLED + ").pdf";
	}

	/**
	 * The SHA-1 of the stream's contents in hex, or null when it cannot be read. The stream is
	 * closed.
	 */
	public static String getSHA1Hash(InputStream is) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// The stream is read in 8 KB chunks, so it is never held in memory at once.
			byte[] bytes = new byte[8192];
			int byteCount;
			while ((byteCount = is.read(bytes)) != -1) {
				md.update(bytes, 0, byteCount);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// Masking with 0xff turns the signed byte into 0 to 255, so each byte gives
				// exactly two hex digits, and the 20-byte SHA-1 gives 40 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (IOException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException ignored) {
			}
		}
	}
}

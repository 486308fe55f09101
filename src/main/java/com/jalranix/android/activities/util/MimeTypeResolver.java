/*
 * Finds a MIME type for a file name from its extension. init loads a raw resource of tab-separated
 * extension/type lines into a static map shared by all callers. guessMimeFromFilename tries
 * Android's MimeTypeMap first, then URLConnection, and only then that map, which stays empty until
 * init has run.
 */
package com.jalranix.android.activities.util;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.jalranix.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class MimeTypeResolver {

	private static Map<String, String> mimeMap = new HashMap<String, String>();

	public static void init(Context c) {
		InputStream is = c.getResources().openRawResource(R.raw.mimetypes);

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				String array[] = line.split("\t");
				// Only lines with exactly two tab-separated fields count. Keys and types are
				// lowercased, and the first entry for a key wins.
				if (array.length == 2) {
					if (!mimeMap.containsKey(array[0].toLowerCase()))
						mimeMap.put(array[0].toLowerCase().trim(), array[1].toLowerCase().trim());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public static final String guessMimeFromFilename(String file) {
		// A name with no dot returns null. For "Report.PDF", the extension is the text after the
		// last dot, lowercased to "pdf".
		if (!file.contains(".")) return null;

		String extension = file.substring(file.lastIndexOf(".") + 1).toLowerCase();

		MimeTypeMap myMime= MimeTypeMap.getSingleton();
		String mimeType = myMime.getMimeTypeFromExtension(extension);
		if (mimeType == null) { //did not guess properly
			mimeType = URLConnection.guessContentTypeFromName(file);
			if (mimeType == null) {
				// Keys in the loaded map carry a leading dot, so "pdf" is looked up as ".pdf".
				mimeType = mimeMap.get("." + extension);
			}
		}

		return mimeType;
	}

}

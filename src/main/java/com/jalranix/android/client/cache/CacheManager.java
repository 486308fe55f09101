/*
 * Keeps HTTP responses on disk and their header metadata in a CacheDatabase, and answers lookups
 * for models. init must run first, because every method uses the static cacheDB it sets. init also
 * sets Model.cacheEnabled from whether external storage is mounted and usable. A lookup goes
 * through getCacheResult, which reads the metadata row, opens the body file and adds conditional
 * request headers. A store goes through saveResultToCache and saveCacheFile, which close the
 * writer and record the row. Removal drops the row and deletes the file, and the bulk variants do
 * this on new threads.
 */
package com.jalranix.android.client.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import com.jalranix.android.client.json.ViewerContext;
import com.jalranix.android.client.json.ViewerContext.UrlType;
import com.jalranix.android.model.MediaModel;
import com.jalranix.android.model.Model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import ch.boye.httpclientandroidlib.client.HttpClient;

public final class CacheManager {

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    public static final String HEADER_KEY_IFNONEMATCH = "if-none-match";
    /**
     * Sent with the stored Last-Modified value so the server can answer without a body when the
     * resource is unchanged; unlike the If-None-Match key it is package-private.
     */
    static final String HEADER_KEY_IFMODIFIEDSINCE = "if-modified-since";
    private static final String TAG = "CacheManager";

    public static HttpClient httpClient;

    // -------------------------------------------------------------------------
    // Data
    // -------------------------------------------------------------------------

    static private CacheDatabase cacheDB;

    /**
     * Size limit in bytes that trimCacheIfNeeded compares the database total against: 6 * 1048576,
     * that is 6 MiB.
     */
    private static long CACHE_THRESHOLD = 6 * 1048576;

    /**
     * Amount, 2 * 1048576 bytes (2 MiB), handed to CacheDatabase.trimCache once the threshold is
     * passed.
     */
    private static long CACHE_TRIM_AMOUNT = 2 * 1048576;

    /**
     * Returns true only when external storage is mounted and CacheFileIdentificator.init accepts
     * its root directory; a SecurityException while reaching the storage is logged and yields
     * false.
     */
    public static boolean verifyExternalStorage() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            try {
                File root = Environment.getExternalStorageDirectory();
                result = CacheFileIdentificator.init(root);
            } catch (SecurityException e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
        	// The storage is not available for multiple reasons.
        	Log.w(TAG, "The external storage is not available => disabling caching");
        }
        return result;
    }

    /**
     * Must run before any other method here: it sets the shared cacheDB, and the storage check
     * sets Model.cacheEnabled, which getCacheResult checks before reading.
     */
    public static void init(Context ctx) {

    	CacheManager.cacheDB = CacheDatabase.getInstance(ctx);
    	// verify the external storage and set if cache is enabled or not
    	Model.cacheEnabled = verifyExternalStorage();
    }

    /**
     * Forwards to CacheDatabase and returns its result; pair each call with endCacheTransaction
     * below.
     */
    public static boolean startCacheTransaction() {
        return CacheManager.cacheDB.startCacheTransaction();
    }

    public static boolean endCacheTransaction() {
        return CacheManager.cacheDB.endCacheTransaction();
    }

    /**
     * Returns a cached response ready for use, or null when the entry is absent, unusable or needs
     * a full network load. A non-null definitionSubtype sends the lookup and any cleanup to the
     * media table keyed by subtype; otherwise the general table keyed by type is used. On success
     * inStream is open on the body file (null for stored redirects) and the caller must close it,
     * and headers, if given, receive validators.
     */
    public static CacheResult getCacheResult(String definitionType, String definitionSubtype, String definitionId, Map<String, String> headers) {

    	Log.d(TAG, "getting info from cache database");

        CacheResult cacheResult = null;

        // With caching disabled no row is read, so cacheResult stays null and the method returns
        // null below.
        if (Model.cacheEnabled) {
        	if (definitionSubtype != null) {

        		cacheResult = CacheManager.cacheDB.getMediaCache(definitionSubtype, definitionId);
        	} else {

        		cacheResult = CacheManager.cacheDB.getCache(definitionType, definitionId);
        	}
        }

        // Item does not exist in the cache
        if (cacheResult == null) {
            return null;
        }

        // 0 length file
        if (cacheResult.contentLength == 0) {
            // Redirects (301, 302, 307) are stored without content, so only
            // their header information is kept; any other empty entry is dropped.
            if (cacheResult.httpStatusCode != 301 && cacheResult.httpStatusCode != 302 && cacheResult.httpStatusCode != 307) {

            	// Drops the empty non-redirect row from the same table it was read from, so the
            	// next lookup misses cleanly.
            	if (definitionSubtype != null) {

            		CacheManager.cacheDB.removeMediaCache(definitionSubtype, definitionId);
            	} else {

            		CacheManager.cacheDB.removeCache(definitionType, definitionId);
            	}
                return null;
            }
        } else {
            // Open the cached file for the content

            CacheFileIdentificator id = null;
            // The file path uses the subtype stored in the row, not the parameter; UrlType.valueOf
            // throws IllegalArgumentException if that name is not a UrlType constant.
            if (cacheResult.getDefinitionSubtype() != null) {

            	id = new CacheFileIdentificator(definitionType, definitionId, UrlType.valueOf(cacheResult.getDefinitionSubtype()));
            } else {

            	id = new CacheFileIdentificator(definitionType, definitionId);
            }
            File src = id.getFile();
            // If no file is identified or caching is off, the result falls through with inStream
            // left null.
            if (src != null && Model.cacheEnabled) {
                try {
                	// A zero-byte file for a row that claims content is handled like a missing
                	// file: the row is removed and null returned.
                	if (src.length() > 0) {
                        cacheResult.inStream = new FileInputStream(src);
                	} else {

                		if (definitionSubtype != null) {

                    		CacheManager.cacheDB.removeMediaCache(definitionSubtype, definitionId);
                    	} else {

                    		CacheManager.cacheDB.removeCache(definitionType, definitionId);
                    	}
                		return null;
                	}
                } catch (FileNotFoundException e) {
                	// the cached file is gone, drop the database entry
                	if (definitionSubtype != null) {

                		CacheManager.cacheDB.removeMediaCache(definitionSubtype, definitionId);
                	} else {

                		CacheManager.cacheDB.removeCache(definitionType, definitionId);
                	}
                    return null;
                }
            }
        }
        // content is good to go back, set up headers and return cacheResult

        if (headers != null) {
            // Validators are added only when expires is non-negative; a negative value skips this
            // block and returns the cached result with no conditional headers.
            if (cacheResult.expires >= 0) {
                if (cacheResult.lastModified == null && cacheResult.etag == null) {
                    // not enough information to validate cache result with the
                    // server, let the network load it to the cache
                    IOUtils.closeQuietly(cacheResult.inStream);
                    return null;
                } else {
                    // set the LastModified and/or ETAG headers to the
                    // request so we get just a status response from
                    // the server
                    if (cacheResult.etag != null) {
                    	Log.d(TAG, "Setting etag header field to: " + cacheResult.etag);
                        // When both validators exist both headers are set, so the request carries
                        // If-None-Match and If-Modified-Since together.
                        headers.put(CacheManager.HEADER_KEY_IFNONEMATCH, cacheResult.etag);
                    }
                    if (cacheResult.lastModified != null) {
                        headers.put(CacheManager.HEADER_KEY_IFMODIFIEDSINCE, cacheResult.lastModified);
                    }
                }
            }

        }
        return cacheResult;
    }


    /**
     * Finishes a network write by closing the out stream and then recording the row with the
     * written file's length. If close fails, the method returns without touching the database.
     * Redirects (301, 302, 307) are recorded with length 0 and their file deleted. Any other empty
     * file is not recorded, and nothing is recorded when outFile is null or missing.
     */
    public static void saveCacheFile(CacheResult cacheRet) {

        try {
            if (cacheRet.outStream != null) {
                cacheRet.outStream.close();
            }
        } catch (IOException e) {
            return;
        }

        // the file has been saved, add info to the database, reset the
        // file, and return result
        if (cacheRet.outFile != null && cacheRet.outFile.exists()) {
            cacheRet.contentLength = cacheRet.outFile.length();

            if (cacheRet.httpStatusCode == 301 || cacheRet.httpStatusCode == 302 || cacheRet.httpStatusCode == 307) {
                // Redirects keep only their headers, so the length is set to 0
                // and the file is removed.
                cacheRet.contentLength = 0;
                cacheRet.outFile.delete();
            } else if (cacheRet.contentLength == 0) {
                // nothing to store after headers
                return;
            }

            if (cacheRet.getDefinitionSubtype() != null) {

            	// Media rows are keyed by subtype and definitionId, general rows by type and id.
            	CacheManager.cacheDB.addMediaCache(cacheRet.getDefinitionSubtype(), cacheRet.definitionId, cacheRet);
            } else {

            	CacheManager.cacheDB.addCache(cacheRet.getDefinitionType(), cacheRet.getDefinitionId(), cacheRet);
            }
        }
    }


    /**
     * Removes a general-table entry: the row first, then the file named by type and id if it
     * exists.
     */
    public static void removeCacheItem(final String definitionType, final String definitionId) {

    	// remove item from Database
    	CacheManager.cacheDB.removeCache(definitionType, definitionId);

    	// remove the cache file from filesystem
    	CacheFileIdentificator fileId = new CacheFileIdentificator(definitionType, definitionId);
        File cacheFile = fileId.getFile();
        if (cacheFile != null && cacheFile.exists()) {
            cacheFile.delete();
        }
    }

    /**
     * Media files are looked up under the fixed type "images" whatever subtype is given; the
     * subtype must name a UrlType constant or valueOf throws.
     */
    public static void removeMediaCacheItem(final String definitionSubType, final String imageId) {

    	// remove item from Database
    	CacheManager.cacheDB.removeMediaCache(definitionSubType, imageId);

    	// remove the cache file from filesystem
    	CacheFileIdentificator id = new CacheFileIdentificator("images", imageId, UrlType.valueOf(definitionSubType));
    	File cacheFile = id.getFile();
    	if (cacheFile != null && cacheFile.exists()) {
    		cacheFile.delete();
    	}
    }

    /**
     * Clears everything on a new thread and returns true at once, before any deletion has run;
     * files under rootCacheDir are deleted recursively, then the database is cleared.
     */
    public static boolean removeAllCacheFiles () {

    	Runnable removeAllCacheFilesRun = new Runnable() {
            public void run() {

            	if (CacheFileIdentificator.rootCacheDir != null && CacheFileIdentificator.rootCacheDir.exists()) {

            		Iterator iter = FileUtils.iterateFiles(CacheFileIdentificator.rootCacheDir, null, true);
            		while (iter.hasNext()) {
            			File file = (File) iter.next();
            			FileUtils.deleteQuietly(file);
            		}
            	}

            	// delete database
            	CacheManager.cacheDB.clearCache();
            }
        };

        new Thread(removeAllCacheFilesRun).start();

    	return true;
    }

    /**
     * For a file id, removes its "item" and "container" entries and one media entry per UrlType.
     * For a viewer context id, drops the in-memory instance and its "viewercontext" entry. The
     * work runs on a new thread and this returns immediately; a SecurityException ends the work
     * silently, and two null ids do nothing.
     */
    public static void removeAllCacheFiles(final String fileId, final String viewerContextId) {

    	if (fileId == null && viewerContextId == null) {
    		return;
    	}

    	Runnable removeAllCacheFilesRun = new Runnable() {

            @Override
			public void run() {

            	try {
                	if (fileId != null) {

                		CacheManager.removeCacheItem("item", fileId);
                		CacheManager.removeCacheItem("container", fileId);
                		for (UrlType urlType : ViewerContext.UrlType.values()) {

                			CacheManager.removeMediaCacheItem(urlType.name(), fileId);
                		}
                	}

                	if (viewerContextId != null) {
                		Model.removeViewerContextInstance(viewerContextId);
                		CacheManager.removeCacheItem("viewercontext", viewerContextId);
                	}
            	} catch (SecurityException e) {
            	}
            }
        };

        new Thread(removeAllCacheFilesRun).start();
    }

    /**
     * True when the database reports no cached rows.
     */
    static boolean cacheEmpty() {

    	return !CacheManager.cacheDB.hasCache();
    }

    /**
     * When the stored total exceeds 6 MiB, asks the database to trim 2 MiB and deletes each file
     * it names; for example, 7 MiB triggers a trim but exactly 6 MiB does not.
     */
    static void trimCacheIfNeeded() {
        if (CacheManager.cacheDB.getCacheTotalSize() > CACHE_THRESHOLD) {
            List<CacheFileIdentificator> ids = CacheManager.cacheDB.trimCache(CACHE_TRIM_AMOUNT);
            int count = ids.size();
            for (int i = 0; i < count; i++) {
                CacheFileIdentificator id;
                id = ids.get(i);
                File f = id.getFile();
                f.delete();
            }
        }
    }

    /**
     * Points the result at the file for id and runs saveCacheFile; it returns true even when
     * saveCacheFile recorded nothing.
     */
    public static boolean saveResultToCache(CacheFileIdentificator id, CacheResult cacheResult) {

    	File src = id.getFile();
    	cacheResult.setOutFile(src);
        CacheManager.saveCacheFile(cacheResult);

    	return true;
    }

    /**
     * Media models query with their type as the subtype, other models with their definition type
     * only. The model's headers map receives validators. The result is attached only when found,
     * so a miss leaves the model's cache result unchanged.
     */
    public static void getModelFromCache(Model model) {

    	if (model == null) {

    		throw new IllegalArgumentException("model cannot be null");
    	}

    	CacheResult cacheResult = null;
    	if (model instanceof MediaModel) {

    		MediaModel mediaModel = (MediaModel) model;
    		cacheResult = CacheManager.getCacheResult(mediaModel.getDefinitionType(), mediaModel.getType().toString(), mediaModel.getDefinitionId(), mediaModel.getHeaders());
    	} else {

    		cacheResult = CacheManager.getCacheResult(model.getDefinitionType(), null, model.getDefinitionId(), model.getHeaders());
    	}

    	if (cacheResult != null) {

    		model.setCacheResult(cacheResult);
    	}
    }

	/**
	 * Save a stream to a file
	 * @param is The inputstream
	 * @param file The file output
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
    public static void saveToFile(InputStream is, File file) throws FileNotFoundException, IOException {

		if (file == null) {
			Log.e(TAG, "cannot save file to cache: file is null");
			return;
		}

		if (is == null) {
			Log.e(TAG, "cannot save file to cache: inputstream is null, " + file.getAbsolutePath());
			return;
		}

		// Overwrites any existing file; the output stream is closed only if the copy succeeds, and
		// the input stream is left open for the caller.
		OutputStream fos = new FileOutputStream(file);
		IOUtils.copy(is, fos);
		fos.close();
	}

    /**
     * Maps a name to a drawable in the app package after lowercasing it and turning '-' into '_',
     * so "Some-Icon" becomes "some_icon". Two tab names fall back to platform icons; any other
     * unmatched name is logged and null is returned. A null name throws NullPointerException.
     */
    public static Drawable getDrawable(String name, Resources resources) {

    	name = name.toLowerCase().replaceAll("-", "_");
    	Integer idResource = resources.getIdentifier(name, "drawable", "com.jalranix.android");
    	Drawable drawable = null;
    	// getIdentifier returns 0 when no such resource exists.
    	if (idResource != 0) {

    		drawable = resources.getDrawable(idResource);
    	} else if ("searchTab".equalsIgnoreCase(name)) {

    		drawable = resources.getDrawable(android.R.drawable.ic_search_category_default);
    	} else if ("moreTab".equalsIgnoreCase(name)) {

    		drawable = resources.getDrawable(android.R.drawable.ic_menu_more);
    	} else {

    		Log.e(TAG, "Cannot find image resource " + name);
    	}

    	return drawable;
    }
}

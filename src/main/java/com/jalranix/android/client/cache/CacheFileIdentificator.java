/*
 * Maps cached data, such as interface and login definitions, containers, items, viewer contexts
 * and images, to files under one cache folder on external storage, and sets up folders for
 * editing, uploads, scribbles, PDF thumbnails and sharing. init must set the shared static folder
 * fields before lookups can work; verifyRootCacheDir runs init against external storage if no root
 * is set yet and creates the root folder on demand. An instance holds a definition type and id,
 * and getFile turns them into a path, creating the needed subfolder. The editing helpers copy a
 * cached image or PDF into an edit folder and record its MD5 so local changes can be detected
 * later.
 */
package com.jalranix.android.client.cache;

import android.os.Environment;
import android.util.Log;

import com.jalranix.android.client.json.ViewerContext;
import com.jalranix.android.model.Model;
import com.jalranix.android.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.input.AutoCloseInputStream;

public class CacheFileIdentificator {
	static final String LOG_TAG = "CacheFileIdentificator";
	
	/**
	 * Each definition type picks the subfolder in getFile and also serves as the file name prefix,
	 * so ("item", "42") becomes items/item42.
	 */
	public static final String INTERFACE_DEFINITION = "interface";
	public static final String LOGIN_DEFINITION = "logininfo";
	public static final String CONTAINER_DEFINITION = "container";
	public static final String ITEM_DEFINITION = "item";
	public static final String VIEWER_DEFINITION = "viewercontext";
	public static final String MEDIA_DEFINITION = "images";
	public static final String SEARCH_DEFINITION = "search_result";
	
	public static final String UPLOADS_FOLDER = "uploads";
	public static final String EDIT_FILE_FOLDER = "edit_folder";
	public static final String EDIT_ORIG_PDF_FILE_FOLDER = "edit_orig_pdf_folder";
	public static final String EDIT_SCRIBBLE_PDF_FILE_FOLDER = "edit_scribble_pdf_folder";
	public static final String PDF_THUMBS_FOLDER = "pdf_thumbs_folder";
	public static final String NEW_SCRIBBLES_FOLDER = "new_scribbles_folder";
	public static final String PDF_SHARE_FOLDER = "pdf_share_folder"; 
	
	/**
	 * Joined to the storage folder passed to init, so the root sits at that folder plus this path.
	 */
	static final String CACHE_BASE_DIR = "/Android/data/com.jalranix.android/cache/";
	
	/**
	 * Static and shared by every instance; null until init runs with a root folder that exists or
	 * can be created.
	 */
	static File rootCacheDir = null;
	static File containerCacheDir = null;
	static File itemCacheDir = null;
	static File viewerContextCacheDir = null;
	static File imagesCacheDir = null;
	
	static File uploadsCacheDir = null;
	static File editDir = null;
	static File pdfOrigEditDir = null;
	static File pdfScribbleEditDir = null;
	static File newScribblesDir = null;
	
	static File pdfThumbsDir = null;
	static File pdfShareFolder = null;
	
	/**
	 * Picks the images subfolder for the images type; stays SMALL unless the three-argument
	 * constructor gets a non-null type.
	 */
	ViewerContext.UrlType imageType = ViewerContext.UrlType.SMALL;
	
	String definitionType;
	String definitionId;
	
	public CacheFileIdentificator (String definitionType, String definitionId) {
		super();
		this.definitionType = definitionType;
		this.definitionId = definitionId;
	}
	
	/**
	 * The subfolder fields are set only when the root folder exists or could be created, so a
	 * failed init leaves them null and returns false.
	 */
	public static Boolean init(File extStorageDir) {
		Boolean ret = false;
		
		rootCacheDir = new File(extStorageDir, CACHE_BASE_DIR);
		if (verifyRootCacheDir()) {
			containerCacheDir = new File(rootCacheDir,"containers");
			itemCacheDir = new File(rootCacheDir,"items");
			viewerContextCacheDir = new File(rootCacheDir,"viewerContexts");
			imagesCacheDir = new File(rootCacheDir,"images");
			editDir = new File(rootCacheDir,EDIT_FILE_FOLDER);
			pdfOrigEditDir = new File(rootCacheDir,EDIT_ORIG_PDF_FILE_FOLDER);
			pdfScribbleEditDir = new File(rootCacheDir,EDIT_SCRIBBLE_PDF_FILE_FOLDER);
			newScribblesDir = new File(rootCacheDir,NEW_SCRIBBLES_FOLDER);
			uploadsCacheDir = new File(rootCacheDir,UPLOADS_FOLDER);
			pdfThumbsDir = new File(rootCacheDir,PDF_THUMBS_FOLDER);
			pdfShareFolder = new File(rootCacheDir,PDF_SHARE_FOLDER);
			ret = true;
		}
		return ret;
	}
	
	private static boolean verifyRootCacheDir() {
		boolean ret = false;
		
		// Lazy setup: init sets rootCacheDir before calling back here, so this nested call skips
		// the branch and cannot recurse further.
		if (rootCacheDir == null) {
			init(Environment.getExternalStorageDirectory());
		}
		if (rootCacheDir != null) {
			if (!rootCacheDir.exists()){
				if (rootCacheDir.mkdirs() == false) {
					Log.w(LOG_TAG, "Cannot create dirs on storage => disabling caching");
					// A root that cannot be created turns caching off for the whole app through
					// the shared Model flag.
					Model.cacheEnabled = false;
				} else ret = true;
			} else ret = true;
		}
		return ret;
	}
	
	/**
	 * Returns false when editDir is still null after a fresh init, or when the edit folder cannot
	 * be created.
	 */
	private static synchronized boolean verifyEditDir() {
		boolean ret = false;
		if (verifyRootCacheDir()) {
			if (editDir == null) {
				init(Environment.getExternalStorageDirectory());
				if (editDir == null) return ret;
			}
			if (!editDir.exists()) {
				if (editDir.mkdirs() == false) {
					Log.w(LOG_TAG, "Cannot create edit cache dir => disabling cache");
					return ret;
				}
			}
		}
		return true;
	}
	
	private static synchronized boolean verifyImagesDir() {
		boolean ret = false;
		
		if (CacheFileIdentificator.verifyRootCacheDir())
		{
			
			// Relies on the earlier init having set imagesCacheDir; verifyRootCacheDir does not
			// set it when rootCacheDir was already non-null.
			if (!imagesCacheDir.exists()) {
				if (imagesCacheDir.mkdirs() == false) {
					Log.w(LOG_TAG, "Cannot create images cache dir => disabling cache");
				} else ret = true;
			} else ret = true;
		}
		return ret;
	}
	
	private static synchronized boolean verifyContextDir() {
		boolean ret = false;

		if (CacheFileIdentificator.verifyRootCacheDir()) {
			if (!viewerContextCacheDir.exists()) {
				if (viewerContextCacheDir.mkdirs() == false) {
					Log.w(LOG_TAG, "Cannot create viewerContext cache dir => disabling caching");
				}
				else ret = true;
			} else ret = true;
		}
		return ret;
	}
	
	/**
	 * Does not check the root or init itself, so itemCacheDir must already have been set by a
	 * successful init; getFile calls it only after verifyRootCacheDir.
	 */
	private static boolean verifyItemDir() {
		boolean ret = false;
		
		if (!itemCacheDir.exists()) {
			if (itemCacheDir.mkdirs() == false) {
				Log.w(LOG_TAG, "Cannot create item cache dir => disabling caching");
			} else ret = true;
		} else ret = true;
		
		return ret;
	}
	
	private static boolean verifyContainerDir() {
		boolean ret = false;
		if (!containerCacheDir.exists()) {
			if (containerCacheDir.mkdirs() == false) {
				Log.w(LOG_TAG, "Cannot create container cache dir => disabling caching");
			} else ret = true;
		} else ret = true;
		
		return ret;
	}
	
	/**
	 * Returns null when the root is unavailable or the uploads folder cannot be created, so
	 * callers must check for null.
	 */
	public static File getUploadsDir () {
		File ret = null;
		if (verifyRootCacheDir()) {
			if (!uploadsCacheDir.exists()) {
				if (uploadsCacheDir.mkdirs() == false) {
					Log.w(LOG_TAG,"Cannot create uploads cache dir");
				} else ret = uploadsCacheDir;
			} else ret = uploadsCacheDir;
		}
		return ret;
	}
	
	public static File getNewScribblesDir () {
		File ret = null;
		if (verifyRootCacheDir()) {
			if (!newScribblesDir.exists()) {
				if (newScribblesDir.mkdirs() == false) {
					Log.w(LOG_TAG,"Cannot create scribbles cache dir");
				} else ret = newScribblesDir;
			} else ret = newScribblesDir;
		}
		return ret;
	}
	
	public static File getOrigPdfEditDir () {
		File ret = null;
		if (verifyRootCacheDir()) {
			if (!pdfOrigEditDir.exists()) {
				if (pdfOrigEditDir.mkdirs() == false) {
					Log.w(LOG_TAG,"Cannot create pdf edit dir");
				} else ret = pdfOrigEditDir;
			} else ret = pdfOrigEditDir;
		}
		return ret;
	}
	
	public static File getScribblePdfEditDir () {
		File ret = null;
		if (verifyRootCacheDir()) {
			if (!pdfScribbleEditDir.exists()) {
				if (pdfScribbleEditDir.mkdirs() == false) {
					Log.w(LOG_TAG,"Cannot create pdf scribble edit dir");
				} else ret = pdfScribbleEditDir;
			} else ret = pdfScribbleEditDir;
		}
		return ret;
	}
	
	/**
	 * A null image type is logged and the SMALL default stays in place.
	 */
	public CacheFileIdentificator(String definitionType, String definitionId, ViewerContext.UrlType imageType) {
		this(definitionType,definitionId);
		if (imageType != null) {
			this.imageType = imageType;
		}
		else {
			Log.e(LOG_TAG, "Image type is null for: " + definitionType + " " + definitionId);
		}
	}
	
	/**
	 * Returns null, with a warning, when the root cannot be verified, the subfolder cannot be
	 * made, or the definition type is not one of the constants. The file itself is neither created
	 * nor checked for existence.
	 */
	public File getFile() {

		File ret = null;

		if (!verifyRootCacheDir()) {
			Log.w(LOG_TAG, String.format("Root Cache folder is not initialized"));
			return ret;
		}
		
		if (INTERFACE_DEFINITION.equals(definitionType)) {
			// Interface and login definitions sit directly in the root, with no id in the name, so
			// only one of each is cached.
			if (rootCacheDir != null)
				ret = new File(rootCacheDir,INTERFACE_DEFINITION);
			else
				Log.w(LOG_TAG,String.format("Cache folder for %1$s is not initialized", definitionType));
		}
		else if (LOGIN_DEFINITION.equals(definitionType)) {
			if (rootCacheDir != null)
				ret = new File(rootCacheDir,LOGIN_DEFINITION);
			else
				Log.w(LOG_TAG,String.format("Cache folder for %1$s is not initialized", definitionType));
		}
		else if (CONTAINER_DEFINITION.equals(definitionType)) {
			if (containerCacheDir != null && verifyContainerDir()) 
				ret = new File(containerCacheDir,CONTAINER_DEFINITION+definitionId);
			else
				Log.w(LOG_TAG,String.format("Cache folder for %1$s is not initialized", definitionType));
		}
		else if (ITEM_DEFINITION.equals(definitionType)) {
			if (verifyItemDir()) 
				ret = new File(itemCacheDir,ITEM_DEFINITION+definitionId);
			else
				Log.w(LOG_TAG,String.format("Cache folder for %1$s is not initialized", definitionType));
		}
		else if (VIEWER_DEFINITION.equals(definitionType)) {
			if (verifyContextDir()) 
				ret = new File(viewerContextCacheDir,VIEWER_DEFINITION+definitionId);
			else
				Log.w(LOG_TAG,String.format("Cache folder for %1$s is not initialized", definitionType));
		}
		else if (MEDIA_DEFINITION.equals(definitionType)) {
			// Images go one level deeper, by size: ("images", "7", LARGE) gives
			// images/large/images7.
			if (verifyImagesDir() && imagesCacheDir != null) {
				String imageFolder = null;
				switch (imageType) {
				case SMALL:
					imageFolder = "small";
					break;
				case MEDIUM:
					imageFolder = "medium";
					break;
				case LARGE:
					imageFolder = "large";
					break;
				case VIDEO:
					imageFolder = "video";
					break;
				case PDF:
					imageFolder = "pdf";
					break;
				case CONTENTS:
					imageFolder = "contents";
					break;
				}
				File type = new File (imagesCacheDir,imageFolder);
				// The size folder is created on demand, and a mkdirs failure is not checked here.
				if (!type.exists()) type.mkdirs();
				ret = new File (type,MEDIA_DEFINITION+definitionId);
			}
			else
				Log.w(LOG_TAG,String.format("Cache folder for %1$s is not initialized", definitionType));
		}
		else
			Log.w(LOG_TAG,String.format("Cache folder for %1$s is not initialized", definitionType));
		return ret;
		
	}
	
	public static File getEditDir() {
		return (verifyEditDir() ? editDir : null);
	}
	
	/**
	 * Returns null when any argument is null, no CONTENTS image is cached for the id, or reading
	 * or copying fails.
	 */
	public static File getFileForEditing(String id, String folder, String filename) {
		File ret = null;

		if (id == null || folder == null || filename == null) {
			return ret;
		}

		if (verifyEditDir()) {
			CacheFileIdentificator cacheFile = new CacheFileIdentificator("images",id,ViewerContext.UrlType.CONTENTS);
			File cached = cacheFile.getFile();
			if (cached == null || !cached.exists()) {
				// nothing cached to edit, ret stays null
			} else {
				File f = new File(editDir,folder);
				if (!f.exists()) f.mkdirs();
				ret = new File(f,filename);
				
				String contentmd5;
				try {
					contentmd5 = Util.getMD5Hash(new FileInputStream(cached));
					
					String editFileMd5 = null;
					if (ret.exists()) {
						editFileMd5 = Util.getMD5Hash(new FileInputStream(ret));
					}
					// The cached copy overwrites the edit file only when no edit file exists yet
					// or its MD5 still matches the cache, so an edit file that has been changed
					// locally is kept as it is.
					if ( editFileMd5 == null || editFileMd5.equals(contentmd5)) {
						CacheManager.saveToFile(new FileInputStream(cached), ret);
						// Records the cache MD5 and id in a hidden companion file, which the two
						// config readers below use to tell an edited copy from an unchanged one.
						CacheFileIdentificator.createEditFileConfig(id, filename, f, contentmd5);
					}
				} catch (FileNotFoundException e) {
					ret = null;
				} catch (IOException e) {
					ret = null;
				}

			}
		}
		return ret;
	}

	/**
	 * Like getFileForEditing but for the cached PDF, with orig choosing the original or the
	 * scribble edit folder. No companion config file is written here.
	 */
	public static File getPdfFileForEditing(String id, String folder, String filename, boolean orig) {
		File ret = null;

		if (id == null || folder == null || filename == null) {
			return ret;
		}

		if (verifyEditDir()) {
			CacheFileIdentificator cacheFile = new CacheFileIdentificator("images",id,ViewerContext.UrlType.PDF);
			File cached = cacheFile.getFile();

			if (cached == null || !cached.exists()) {
				// nothing cached to edit, ret stays null
			} else {
				// mkdirs also creates the chosen base edit folder, which verifyEditDir does not
				// check.
				File f = new File((orig?pdfOrigEditDir:pdfScribbleEditDir),folder);
				if (!f.exists()) f.mkdirs();
				ret = new File(f,filename);

				String contentmd5;
				try {
					// AutoCloseInputStream closes the file once it has been read to the end, so
					// the hash and copy steps leave no stream open.
					AutoCloseInputStream stream = new AutoCloseInputStream (new FileInputStream(cached));
					contentmd5 = Util.getMD5Hash(stream);

					String editFileMd5 = null;
					if (ret.exists()) {
						AutoCloseInputStream editStream = new AutoCloseInputStream (new FileInputStream(ret));
						editFileMd5 = Util.getMD5Hash(editStream);
					}
					if ( editFileMd5 == null || editFileMd5.equals(contentmd5)) {
						AutoCloseInputStream copyStream = new AutoCloseInputStream (new FileInputStream(cached));
						CacheManager.saveToFile(copyStream, ret);
					}
				} catch (FileNotFoundException e) {
					ret = null;
				} catch (IOException e) {
					ret = null;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Writes one line, "md5;id", to a dot-prefixed file next to the edited file: for "doc.jpg" in
	 * dir the config is dir/.doc.jpg. Any earlier config is overwritten.
	 */
	public static void createEditFileConfig(String fileId, String filename, File dir, String contentmd5) throws IOException {
		File c = new File(dir,"."+filename);
		FileWriter fw = new FileWriter(c);
		BufferedWriter bw = new BufferedWriter(fw);
		bw.write(contentmd5);
		bw.write(";");
		bw.write(fileId);
		bw.flush();
		bw.close();
	}
	
	/**
	 * Returns the MD5 part of the companion config. It returns null when the config is missing or
	 * unreadable, is empty, or splits on ';' into anything other than exactly two parts.
	 */
	public static String getFileForEditingMD5FromConfig(File f) {
		String filename = f.getName();
		String path=f.getParent();
		File c = new File(path,"."+filename);
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(c)));
			String tmp = br.readLine();
			if (tmp != null) {
				String [] s = tmp.split(";");
				if (s != null && s.length == 2) {
					return s[0];
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the id part of the same "md5;id" config, with the same null cases as the MD5 reader.
	 */
	public static String getFileForEditingFileId(File f) {
		String filename = f.getName();
		String path=f.getParent();
		File c = new File(path,"."+filename);
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(c)));
			String tmp = br.readLine();
			if (tmp != null) {
				String [] s = tmp.split(";");
				if (s != null && s.length == 2) {
					return s[1];
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Works the same way as verifyEditDir, but for the PDF thumbnail folder.
	 */
	private static synchronized boolean verifyPdfThumbDir() {
		boolean ret = false;
		if (verifyRootCacheDir()) {
			if (pdfThumbsDir == null) {
				init(Environment.getExternalStorageDirectory());
				if (pdfThumbsDir == null) return ret;
			}
			if (!pdfThumbsDir.exists()) {
				if (pdfThumbsDir.mkdirs() == false) {
					Log.w(LOG_TAG, "Cannot create pdf_thumbs cache dir => disabling cache");
					return ret;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns the field without verifying or creating the folder, so it is null until init has
	 * succeeded.
	 */
	public static File getPdfThumbFolder () {
		return pdfThumbsDir;
	}
	
	/**
	 * Builds and creates pdf_thumbs/<folderId>/<fileId>, using "new" when fileId is null; folderId
	 * must be non-null because File rejects a null child name.
	 */
	public static File getPdfThumbFolderForFile(String folderId, String fileId) {
		File ret = null;
		if (verifyPdfThumbDir()) {
			File folderDir = new File(pdfThumbsDir,folderId);
			ret = new File(folderDir,(fileId==null?"new":fileId));
			ret.mkdirs();
		}
		return ret;
	}
	
	/**
	 * Creates the per-file thumbnail folder but not the page file itself, so the caller writes it
	 * at the returned path.
	 */
	public static File getPdfThumbFile(String folderId, String fileId, String pageId) {
		File ret = null;
		if (verifyPdfThumbDir()) {
			File folderDir = new File(pdfThumbsDir,folderId);
			File fileDir = new File (folderDir,(fileId==null?"new":fileId));
			fileDir.mkdirs();
			ret = new File(fileDir,pageId);
		}
		
		return ret;
	}
	
	/**
	 * Not verified or created here; callers get null before init and must make the folder
	 * themselves.
	 */
	public static File getPdfShareFolder () {
		return pdfShareFolder;
	}
	
	/**
	 * Goes through verifyRootCacheDir, so it returns null when the root cannot be created.
	 */
	public static File getRootCacheDir () {
		File ret = null;

		if (verifyRootCacheDir()) {
			ret = rootCacheDir;
		}
		return ret;
	}

	public String getDefinitionType() {
		return definitionType;
	}

	public void setDefinitionType(String definitionType) {
		this.definitionType = definitionType;
	}

	public String getDefinitionId() {
		return definitionId;
	}

	public void setDefinitionId(String definitionId) {
		this.definitionId = definitionId;
	}

}

/*
 * Static helpers for the Android client: platform and screen checks, colour parsing and MD5
 * hashing, deciding whether a cached item can be opened offline, opening files in other apps and
 * re-uploading the ones changed there, queueing uploads, logging out or switching team, building
 * app choosers that leave out this app, and adding the session id to URLs. The offline checks look
 * for cache files through CacheFileIdentificator under the "images" key, with a UrlType for each
 * kind of file. The upload methods may first copy the data into the uploads cache directory, then
 * build a TransferQueueItem and pass it to AndroidApplication's transfer queue. Logout changes
 * static state on Model and NetworkUtilities and clears caches and preferences before it starts
 * the next activity. The chooser builders ask PackageManager for matching activities and drop the
 * ones in this app's own package.
 */
package com.jalranix.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;

import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.client.NetworkUtilities;
import com.jalranix.android.client.TransferQueueItem;
import com.jalranix.android.client.cache.CacheDatabase;
import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.client.cache.CacheManager;
import com.jalranix.android.client.json.ContainerInfo;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.client.json.ItemDefinition;
import com.jalranix.android.client.json.LoginResult;
import com.jalranix.android.client.json.Team;
import com.jalranix.android.client.json.ViewerContext;
import com.jalranix.android.client.json.ViewerContext.UrlType;
import com.jalranix.android.client.json.ViewerContextInfo;
import com.jalranix.android.dialog.fragments.WebPageFragment;
import com.jalranix.android.fragments.IOpenEditImpl;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;
import com.jalranix.android.model.LoginModel;
import com.jalranix.android.model.MediaModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.model.ViewerModel;
import com.jalranix.android.service.OfflineState;
import com.jalranix.android.tasks.IOpenEditFragment;
import com.jalranix.android.tasks.OpenEditLoaderThread;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Collection of some utility functions
 */
public final class Util {


    /**
     * Log tag used by the file-opening and upload helpers below.
     */
    public static final String TAG = Util.class.getSimpleName();

    /**
     * Whether the Android version is Honeycomb or higher.
     */
    public static boolean isHoneycombAndHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Whether the Android version is Froyo or higher.
     */
    public static boolean isFroyoAndHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Whether the Android version is is Ice Cream Sandwich or higher.
     */
    public static boolean isIceCreamAndHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Whether the Android version is is Jelly Bean or higher.
     */
    public static boolean isJellyAndHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Checks if the given activity has size of a tablet
     *
     * @param context
     * @return true for tablet
     */
    public static boolean isTablet(Context context) {
    	if (context == null) {
        	throw new IllegalArgumentException("context cannot be null. Check if activity is still attached to view");
        }
        // screenLayout holds several bit fields; masking leaves only the size class, so both LARGE
        // and XLARGE screens count as tablets, while SMALL and NORMAL do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /**
     * Whether the device is a Honeycomb tablet.
     */
    public static boolean isHoneycombTablet(Context context) {
        // The && short-circuits, so on versions below Honeycomb the context is never checked and a
        // null context does not throw here.
        return isHoneycombAndHigher() && isTablet(context);
    }
    
    /**
     * Parse color string
     * @param color 
     * @return the parsed color or 0 if it cannot be parsed
     */
    public static Integer safeParseColor(String color) {
        Integer result;
        if (color == null) {
            result = 0;
        } else {
            // attempt to parse color
            try {
                // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a few colour names and
                // throws IllegalArgumentException otherwise, which falls to 0 (fully transparent
                // black). For example "#FF0000" gives 0xFFFF0000.
                result = Color.parseColor(color);
            } catch (Exception e) {
                // nothing to do here (nothing to log either)
                result = 0;
            }
        }
        return result;
    }
    
    /**
     * Generate MD5 hashing
     * @param is 
     * @return the hash as hex string or null on error
     */
    public static String getMD5Hash(InputStream is) {

		String hashtext = null;
		MessageDigest md;
		try {
			// The stream is read to its end in 8 KB blocks but is not closed here; the caller owns
			// it. Any failure, including an IOException while reading, returns null.
			md = MessageDigest.getInstance("MD5");
			byte[] bytes = new byte[8192];
			int byteCount;
			while ((byteCount = is.read(bytes)) != -1)
			{
			  md.update(bytes, 0, byteCount);
			}
			byte[] digest = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Each byte is written without zero padding, so a byte such as 0x0A becomes "a"
				// and the text can be shorter than 32 characters. Only hashes built by this same
				// method compare equal.
				sb.append(Integer.toHexString(digest[i] & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
		}
		
		return hashtext;
	}
    
    public static String parseParentLabel(ItemDefinition item){
    	String path = item.getPath();
		String parent = "";
		// "".contains(path) is true only for an empty path, so this branch takes any non-empty
		// path.
		if (path != null && !"".contains(path)){
				int index = path.lastIndexOf("/");
				// Takes the text after the last slash: "Root/Projects/Plans" gives "Plans". A path
				// without a slash gives index -1 and so the whole path.
				parent = path.substring(index+1);
		}
		else if (!"".equals(item.getRootLabel())){
				parent = item.getRootLabel();
		}
		else
			parent = item.getLabel();
    	
    	return parent;
    }
    
    public static String parseParentLabel(ContainerInfo item){
    	String path = item.getPath();
		String parent = "";
		// Same rule as the ItemDefinition overload, but without a path the root label is returned
		// even when it is empty or null.
		if (path != null && !"".contains(path)){
				int index = path.lastIndexOf("/");
				parent = path.substring(index+1);
		}
		else
			// The root
			parent = item.getRootLabel();
    	
    	return parent;
    }
    
    /**
     * Decides whether a listed item can be opened with no connection. An item without an id
     * passes, a non-favourite fails, and a favourite container passes with no file check. Any
     * other favourite needs its cached contents file; an "item" with a PDF URL also needs the
     * cached PDF, and one with a viewer context needs both cached image sizes.
     */
    public static boolean isUsableOffline(DataItem item){
		if (item.getId() != null) {
			
			// Top flag determinates offline usability
			boolean isFavorite = item.getFavorite() != null && item.getFavorite();
			if (!isFavorite)
				return false;

			if (!"container".equals(item.getType())) {
				// For an "item" the contents check must pass first; the PDF or image check then
				// replaces the result rather than adding to it.
				boolean usable = isUsableOfflineContent(isFavorite, item.getId());
				if (usable) {
					if ("item".equals(item.getType())) {
						if (item.getPdfUrl() != null){
							usable = isUsableOfflinePdf(isFavorite, item.getId());
						} else if (item.getViewerContextId() != null){
							usable = isUsableOfflineImages(item.getId());
						}
					}
					return usable;
				} else {
					return false;
				}
			}
		}
		return true;
	}
    
    /**
     * Same rules as the DataItem overload, applied to an ItemDefinition.
     */
    public static boolean isUsableOffline(ItemDefinition item){
		if (item.getId() != null) {
			
			// Top flag determinates offline usability
			boolean isFavorite = item.getFavorite() != null && item.getFavorite();
			if (!isFavorite)
				return false;

			if (!"container".equals(item.getType())) {
				boolean usable = isUsableOfflineContent(isFavorite, item.getId());
				if (usable) {
					if ("item".equals(item.getType())) {
						if (item.getPdfUrl() != null){
							usable = isUsableOfflinePdf(isFavorite, item.getId());
						} else if (item.getViewerContextId() != null){
							usable = isUsableOfflineImages(item.getId());
						}
					}
					return usable;
				} else {
					return false;
				}
			}
		}
		return true;
	}
    
    /**
     * Loads the viewer context only from cache, never from the network, and needs a successful
     * load with no status refresh interval set.
     */
    private static boolean isUsableOfflineViewer(boolean isFavorite, String vcid) {

		ViewerModel vm = ViewerModel.getViewerModel(
				InterfaceModel.getInterfaceModel(), vcid);
		vm.loadOnlyFromCache();
		if (vm.getModelResultType() == Model.ModelResult.SUCCESS) {
			ViewerContextInfo vcinfo = vm.getViewerContext();
			if (vcinfo != null
					&& vcinfo.getStatusRefreshSeconds() == null) {
				if (vcinfo.getData() != null) {
					// The first favorite context with an image decides
					for (ViewerContext vc : vcinfo.getData()) {
						// The first favourite context with a medium or large image URL decides the
						// result; the medium image is preferred. Favourite contexts with neither
						// URL are skipped, and if none qualifies the result is false.
						if (vc.getFavorite() != null && vc.getFavorite()) {
							if (vc.getMediumImageUrl() != null) {
								CacheFileIdentificator cfile = new CacheFileIdentificator(
										"images", vc
												.getViewerIndexId(),
										UrlType.MEDIUM);
								File f = cfile.getFile();
								return f != null && f.exists();
							} else if (vc.getLargeImageUrl() != null) {

								CacheFileIdentificator cfile = new CacheFileIdentificator(
										"images", vc
												.getViewerIndexId(),
										UrlType.LARGE);
								File f = cfile.getFile();
								return f != null && f.exists();
							}
						}
					}
				}
			}
		}
		return false;
	}
    
    /**
     * Both the medium and the large image must be in the cache; either one alone gives false.
     */
    private static boolean isUsableOfflineImages(String id) {
    	boolean mediumDowloaded = false, largeDowloaded = false;
    	
			CacheFileIdentificator cfile = new CacheFileIdentificator("images", id, UrlType.MEDIUM);
			File f = cfile.getFile();
			if (f != null && f.exists()){
				mediumDowloaded = true;
			}
			cfile = new CacheFileIdentificator("images", id, UrlType.LARGE);
			f = cfile.getFile();
			if (f != null && f.exists()){
				largeDowloaded = true;
			}
		// If both sizes are present we can display the object offline
		return mediumDowloaded && largeDowloaded;
	}
    
    /**
     * Returns false for non-favourites without touching the cache; for favourites the cached
     * contents file must exist.
     */
    public static boolean isUsableOfflineContent(boolean isFavorite, String id) {
		if (isFavorite) {
			CacheFileIdentificator cfile = new CacheFileIdentificator(
					"images", id, UrlType.CONTENTS);
			File f = cfile.getFile();
			if (f != null && f.exists())
				return true;
			else
				return false;
		}
		return false;
	}
    
    /**
     * Offline, opens the cached edit copy of the item directly through a chooser; if that copy is
     * missing, nothing is shown. Online, it starts a background download and open of the item's
     * contents instead.
     */
    public final static void openFileInExternalApp(Activity currentActivity, IOpenEditFragment ioOpenEditActivity, DataItem itemElement){
		Intent chooser = null;
		// Model.connectionState is shared static state; the branch is chosen once, when the call
		// is made.
		if (!Model.connectionState.isDataConnectionAvailable()){
			File file = CacheFileIdentificator.getFileForEditing(itemElement.getId(), Long.toString(itemElement.getParentContainerId()), itemElement.getLabel());
			if (file != null && file.exists()){
				// The chooser omits this app's own package; null means no other app handles the
				// item's MIME type, which leads to the toast below.
				chooser = Util.createFilteredChooser(currentActivity, Intent.ACTION_VIEW, Uri.fromFile(file), itemElement.getMimeType(), currentActivity.getString(R.string.dialog_open_with));
				if (chooser != null) {
					currentActivity.startActivity(chooser);
				} else {
					Log.e(TAG, String.format(
							"Could not create chooser for item: %1$s mimetype: %2$s",
							itemElement.getLabel(), itemElement.getMimeType()));
					Toast.makeText(currentActivity, R.string.info_could_not_find_application, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			// The chooser built here is never started. It only checks that another app accepts the
			// MIME type before the download is begun; the file path built from the label serves
			// only that check.
			chooser = Util.createFilteredChooser(currentActivity, Intent.ACTION_VIEW, Uri.fromFile(new File(itemElement.getLabel())), itemElement.getMimeType(), currentActivity.getString(R.string.dialog_open_with));
			if (chooser != null) {
				MediaModel mmodel = MediaModel.getMediaModel(itemElement.getId(),
						itemElement.getContentsUrl(),
						UrlType.CONTENTS);
				mmodel.setParentId(Long.toString(itemElement.getParentContainerId()));
				mmodel.setFilename(itemElement.getLabel());
				mmodel.setOpenForView(false);

				// Create thread for loading sending data
				OpenEditLoaderThread thread = new OpenEditLoaderThread(
						ioOpenEditActivity, mmodel);
				// The thread is handed to the fragment before start() so the fragment holds it
				// from the moment loading begins.
				ioOpenEditActivity.setOpenEditThread(thread);
				thread.start();

			} else {
				Log.e(TAG, String.format(
						"Could not create chooser for item: %1$s mimetype: %2$s",
						itemElement.getLabel(), itemElement.getMimeType()));
				Toast.makeText(currentActivity, R.string.info_could_not_find_application, Toast.LENGTH_SHORT).show();
			}

		}
	}
    
    /**
     * Same rule as isUsableOfflineContent, but for the cached PDF of the item.
     */
    public static boolean isUsableOfflinePdf(boolean isFavorite, String id) {
		if (isFavorite) {
			CacheFileIdentificator cfile = new CacheFileIdentificator(
					"images", id, UrlType.PDF);
			File f = cfile.getFile();
			if (f != null && f.exists())
				return true;
			else
				return false;
		}
		return false;
	}
    
    /*
     * Check if some edited files need upload
     */
	public static void uploadEditedFiles(Context context){

		// Walks the edit cache directory, in which each subfolder is named after a parent
		// container id and holds edited files, each with a config file named as the file with a
		// leading dot. Unchanged files are removed; changed ones are queued for upload into that
		// container. Queued transfers still marked as edited are then released to the queue.
		AndroidApplication app = (AndroidApplication) context
				.getApplicationContext();

		File cachebase = CacheFileIdentificator.getEditDir();
		if (cachebase != null && cachebase.exists()){
			File[] editFiles = cachebase.listFiles();
			for (File folder : editFiles) {
				File[] files = folder.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						// Dot-prefixed files are the config files and must not be treated as
						// edited documents.
						if (!pathname.getName().startsWith("."))
							return true;
						else
							return false;
					}
				});
				for (File editFile : files){
					// The config stores the MD5 taken when the file was handed out for editing;
					// comparing it with the current MD5 shows whether the external editor changed
					// the file.
					String originalhash = CacheFileIdentificator.getFileForEditingMD5FromConfig(editFile);
					try {
						String currenthash = Util.getMD5Hash(new FileInputStream(editFile));
						// With no stored hash a file is deleted as unchanged, together with its
						// dot-prefixed config.
						if (originalhash == null || originalhash.equals(currenthash)){
							// Not modified or no stored hash, so just delete
							editFile.delete();
							String filename = editFile.getName();
							String parent = editFile.getParent();
							File fileconfig = new File(parent, "."+filename);
							fileconfig.delete();
						} else {
							// The folder name is the parent container id; it is used both to look
							// up the container's rcid and as the upload target.
							String parentId = folder.getName();
							ItemModel itemModel = ItemModel.getItemModel(
									InterfaceModel.getInterfaceModel(),
									parentId);
							itemModel.loadModel();
							// If the container cannot be loaded, the changed file is left in place
							// and the next call tries again.
							if (itemModel.getItemResult() != null) {
								String rcid = itemModel.getItemDefinition()
										.getRcid();
								
								// Update the new original hash
								// Retrieve current file ID
								try {
									String fileId = CacheFileIdentificator
											.getFileForEditingFileId(editFile);
									String etag = Util
											.getMD5Hash(new FileInputStream(
													editFile));
									// The config is rewritten with the current hash before
									// queueing, so a later pass sees the file as unchanged.
									CacheFileIdentificator.createEditFileConfig(
											fileId, editFile.getName(),
											editFile.getParentFile(), etag);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								
								// Uploads without overriding an existing file and without
								// past-positions handling.
								Util.uploadFile(app, Uri.fromFile(editFile),
										rcid, parentId, false, false);
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					
				}

			}
		}
		// New documents wait in the queue marked as edited until their editor returns: hand them on
		CacheDatabase db = CacheDatabase.getInstance(app);
		// Each of these transfers is cleared of its edited mark and added to the transfer queue.
		for (TransferQueueItem item : db.getEditFilesWaitingForUpload()) {
			item.setEdited(false);
			app.addToTransferQueue(app, item);
		}
	}
	
	/**
	 * Asks the media provider for the DATA column of the first row. When the provider returns no
	 * cursor, the URI's own path is returned instead.
	 */
	public static String getRealPathFromURI(AndroidApplication app, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = app.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        return cursor.getString(column_index);
        } else {
        	String path = contentUri.getPath();
        	return path;
        }
    }
	
	/**
	 * Returns the extension with its dot, taken after the last dot: "report.pdf" gives ".pdf",
	 * "archive.tar.gz" gives ".gz", a name with no dot gives "", and ".hidden" gives ".hidden".
	 * Never null.
	 */
	public static String fileExtension(File f){
		String name = f.getName();
		int idx = name.lastIndexOf('.');
		if (idx >= 0){
			String ext = name.substring(idx);
			return ext;
		} else 
			return "";
	}
	
	/**
	 * Reads the DISPLAY_NAME column of the first row. Any failure, such as a null cursor or no
	 * rows, is logged and gives null.
	 */
	public static String getContentName(ContentResolver resolver, Uri uri){
	    try {
	    	Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
		    cursor.moveToFirst();
		    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		    if (nameIndex >= 0) {
		        return cursor.getString(nameIndex);
		    } else {
		        return null;
		    }
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("FileUpload", "" + e.getMessage());
			return null;
		}
	}
    
	/**
	 * Copies in 1 KB blocks; an IOException is printed and swallowed, so the caller cannot tell a
	 * partial copy from a full one.
	 */
	public static void copyFile(File input, File output) {
	    try {
			InputStream in = new FileInputStream(input);
		    OutputStream out = new FileOutputStream(output);
		
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
		    in.close();
		    out.close();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Queues a pdf file for upload. Edited and new scribble pdf files are copied
	 * to the uploads directory first.
	 * @param fileId the id of the edited file whose cached pdf is updated
	 */
	public static void uploadFile(AndroidApplication app, Uri fileToUpload, String rcID, String folderID, boolean overrideExisting, String fileId) {
		// Nothing is queued unless the URI, rcID and folderID are all given. Files from the edit
		// and scribble folders are copied into a subfolder of the uploads directory named after
		// the target folder, keeping the upload name.
		if (fileToUpload != null && rcID != null && folderID != null) {
			Log.d("FileUpload", "Uploading file: " + fileToUpload.toString());
			String uploadfilename = getFilenameFromUri(app, fileToUpload);
			Uri fileUri = fileToUpload;
			// The folder markers are matched anywhere in the URI text, not only in the path.
			boolean isNewScribble = fileToUpload.toString().contains("new_scribbles_folder");
			if (fileToUpload.toString().contains("edit_orig_pdf_folder")
					|| fileToUpload.toString().contains("edit_scribble_pdf_folder") || isNewScribble) {
				try {
					File cachedir = CacheFileIdentificator.getUploadsDir();
					if (cachedir != null) {
						// Copy the file into a folder per target folder
						InputStream in = app.getContentResolver().openInputStream(
								fileToUpload);
						// If the copy fails or the uploads directory is missing, fileUri stays the
						// original URI and that is queued.
						File folderDir = new File(cachedir, folderID);
						if (!folderDir.exists()) {
							folderDir.mkdirs();
						}
						File f = new File(folderDir, uploadfilename);
						CacheManager.saveToFile(in, f);
						fileUri = Uri.fromFile(f);
					}
				} catch (FileNotFoundException e) {
					Log.e("FileUpload", "" + e.getMessage());
				} catch (IOException e) {
					Log.e("FileUpload", "" + e.getMessage());
				}
			}

			// An edited scribble PDF also replaces the cached PDF of fileId, so offline viewing
			// shows the edited version.
			if (fileToUpload.toString().contains("edit_scribble_pdf_folder")) {
				// Update the cached pdf with the edited one
				File file = new CacheFileIdentificator("images", fileId, UrlType.PDF).getFile();
				if (file != null) {
					try {
						InputStream in = app.getContentResolver().openInputStream(
								fileToUpload);
						CacheManager.saveToFile(in, file);
					} catch (FileNotFoundException e) {
						Log.e("FileUpload", "" + e.getMessage());
					} catch (IOException e) {
						Log.e("FileUpload", "" + e.getMessage());
					}
				}
			}

			// folderID must parse as a long or Long.parseLong throws. The MIME type is fixed to
			// PDF and the new-scribble flag is passed on; the slot the other overload fills with
			// pastPositions gets false here.
			if (fileUri != null) {
				// Put new TransferQueueItem into the transfer queue
				TransferQueueItem tfqItem = new TransferQueueItem(null,
						uploadfilename,
						rcID,
						Long.parseLong(folderID),
						overrideExisting,
						fileUri,
						System.currentTimeMillis(),
						TransferQueueItem.TransferState.Pending,
						false,
						"application/pdf",
						isNewScribble,
						0,
						false);

				app.addToTransferQueue(app, tfqItem);
			}
		}
	}
	
	/**
	 * Queues a file for upload, the file name is taken from the Uri.
	 */
	public static void uploadFile(AndroidApplication app, Uri fileToUpload, String rcID, String folderID, boolean overrideExisting, boolean pastPositions) {
		// Delegates with a null file name, so the name comes from the URI, and with no handler to
		// report errors to.
		uploadFile(app, fileToUpload, null, rcID, folderID, overrideExisting, pastPositions, null);
	}

	
	/**
	 * Queues a file for upload, the file name is taken from the Uri.
	 */
	public static void uploadFile(AndroidApplication app, Uri fileToUpload, String rcID, String folderID, boolean overrideExisting, boolean pastPositions, final Handler handler) {
		// Delegates with a null file name, so the name is worked out from the URI.
		uploadFile(app, fileToUpload, null, rcID, folderID, overrideExisting, pastPositions, handler);
	}
	
	/**
	 * Queues a file for upload. If uploadfilename is null it is taken from the Uri.
	 */
	public static void uploadFile(final AndroidApplication app, final Uri fileToUpload, String uploadfilename, final String rcID, final String folderID, boolean overrideExisting, boolean pastPositions, final Handler handler) {
		// A null URI or folderID queues nothing and only reports FILE_ERROR_UPLOAD to the handler,
		// if one is given. rcID may be null here.
		if (fileToUpload != null && folderID != null) {
			String mimetype = null;
			Log.d("FileUpload", "Uploading file: " + fileToUpload.toString());
			// The name is taken before any copy, so the queued item keeps the user-visible name
			// even when the data is sent from a temporary file.
			if (uploadfilename == null)
				uploadfilename = getFilenameFromUri(app, fileToUpload);

			// Check if we are uploading a file from
			// content://media/external/file
			String uriScheme = fileToUpload.getScheme();
			Uri fileUri = fileToUpload;
			// Content URIs are copied into a temporary file named "upload…tmp" (createTempFile
			// with a null suffix gives ".tmp") in the uploads directory, and the MIME type is read
			// from the provider. If that directory is missing, the content URI is queued as it is,
			// with no MIME type.
			if ("content".equals(uriScheme)) {
				InputStream in;
				try {
					File cachedir = CacheFileIdentificator.getUploadsDir();
					if (cachedir != null) {
						// Copy the file
						Log.d("FileUpload", "mimetype: " + app.getContentResolver().getType(fileToUpload));
						in = app.getContentResolver().openInputStream(
								fileToUpload);
						mimetype = app.getContentResolver().getType(fileToUpload); 
						File f = File.createTempFile("upload", null, cachedir);
						CacheManager.saveToFile(in, f);
						fileUri = Uri.fromFile(f);
					}
				} catch (FileNotFoundException e) {
					Log.e("FileUpload", "" + e.getMessage());
					// A failed copy sets fileUri to null, so nothing is queued and the handler
					// gets FILE_ERROR_UPLOAD.
					fileUri = null;
				} catch (IOException e) {
					Log.e("FileUpload", "" + e.getMessage());
					fileUri = null;
				} catch (Exception e) {
					Log.e("FileUpload", "" + e.getMessage());
					fileUri = null;
				}

			} else if ("file".equals(uriScheme)) {
				// Check if it is a pdf file for editing, in this case copy it
				if (fileToUpload.toString().contains("edit_orig_pdf_folder")) {
					// An original PDF opened for editing is copied to the same path with
					// edit_scribble_pdf_folder in place of edit_orig_pdf_folder. The upload still
					// uses the original file URI, and a failed copy does not stop it.
					InputStream in;
					try {
						in = app.getContentResolver().openInputStream(
								fileToUpload);
						// Example: ".../edit_orig_pdf_folder/12/a.pdf" becomes
						// ".../edit_scribble_pdf_folder/12/a.pdf"; missing parent folders are
						// created first.
						String outname = fileToUpload.getPath().replace("edit_orig_pdf_folder", "edit_scribble_pdf_folder");
						File out = new File(outname);
						File parent = out.getParentFile();
						if (parent.exists() || parent.mkdirs()) {
							CacheManager.saveToFile(in, out);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Log.e("FileUpload", "" + e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
						Log.e("FileUpload", "" + e.getMessage());
					}

				} else if (fileToUpload.toString().contains("edit_folder")) {
					// Files from the edit folder are sent from a temporary copy in the uploads
					// directory; any other file URI is queued as it is.
					try {
						File cachedir = CacheFileIdentificator.getUploadsDir();
						if (cachedir != null) {
							// Copy the file
							InputStream in = app.getContentResolver()
									.openInputStream(fileToUpload);
							File f = File.createTempFile("upload", null,
									cachedir);
							CacheManager.saveToFile(in, f);
							fileUri = Uri.fromFile(f);
						}
					} catch (FileNotFoundException e) {
						Log.e("FileUpload", "" + e.getMessage());
						fileUri = null;
					} catch (IOException e) {
						Log.e("FileUpload", "" + e.getMessage());
						fileUri = null;
					} catch (Exception e) {
						Log.e("FileUpload", "" + e.getMessage());
						fileUri = null;
					}

				}
			}
			
			// The handler, if any, is passed on with the item so the transfer queue can report to
			// it.
			if (fileUri != null) {
				// Put new TransferQueueItem into the transfer queue
				TransferQueueItem tfqItem = new TransferQueueItem(null,
						uploadfilename,
						rcID,
						Long.parseLong(folderID),
						overrideExisting,
						fileUri,
						System.currentTimeMillis(),
						TransferQueueItem.TransferState.Pending,
						pastPositions,
						mimetype,
						false,
						0,
						false);

				app.addToTransferQueue(app, tfqItem, handler);
			} else if (handler != null){
				Log.w(TAG, "fileUri == null");
				handler.sendEmptyMessage(IOpenEditImpl.FILE_ERROR_UPLOAD);
			}
		} else {
			if (handler != null){
				handler.sendEmptyMessage(IOpenEditImpl.FILE_ERROR_UPLOAD);
			}
		}
	}

	/**
	 * Works out the name shown for an upload. File URIs use their last path part. Other URIs try
	 * the provider's display name, then the last path segment, and then add an extension found
	 * from the media store path when the segment has none.
	 */
	public static String getFilenameFromUri(AndroidApplication app,
			Uri fileToUpload) {
		String uriScheme = fileToUpload.getScheme();
		String uploadfilename;
		if ("file".equals(uriScheme)) {
			File uploadFile = new File(fileToUpload.getPath());
			uploadfilename = uploadFile.getName();
		} else {
			uploadfilename = getContentName(app.getContentResolver(),
					fileToUpload);
			if (uploadfilename == null || "".equals(uploadfilename)) {
				uploadfilename = fileToUpload.getLastPathSegment();
				// Some providers put a whole file URI into the last segment; it is parsed as a URI
				// and only the file name is kept. If parsing fails, the segment is kept as it is.
				if (uploadfilename != null && uploadfilename.startsWith("file:")) {
					try {
						File uploadFile = new File(new URI(uploadfilename));
						uploadfilename = uploadFile.getName();
					} catch (URISyntaxException e) {
						Log.e("FileUpload", e.getMessage());
					}
				} else {
					String uext = fileExtension(new File(uploadfilename));
					if ("".equals(uext) && "content".equals(fileToUpload.getScheme())){
						// Try to retrieve the extension from the original file
						String realPath = null;
						try {
							realPath = getRealPathFromURI(app, fileToUpload);
						} catch (Exception e){
							Log.e("FileUpload", "getRealPath failed for: " +  fileToUpload.toString() + " " + e.getMessage());
						}
						if (realPath != null){
							File  filename = new File(realPath);
							String uploadExt = fileExtension(filename);
							// fileExtension never returns null, so a real path with no extension
							// appends "" and leaves the name unchanged.
							if (uploadExt != null)
								uploadfilename = uploadfilename + uploadExt;
						}
					}
				}
			}
		}

		Log.d("FileUpload", "Filename of the uploaded file: " + uploadfilename);
		return uploadfilename;
	}
	
	/**
	 * Logout user
	 * @param userId
	 *            the id of the team the user is switching to or null for logout
	 */
	public static void doLogoutUser(Context context, String userId, @SuppressWarnings("rawtypes") Class activityToShow) {
		// The context must be an Activity, since it is cast and finished at the end. A non-null
		// userId switches to that team and keeps the credentials; null logs out fully.
		if (context != null) {
			AndroidApplication app = (AndroidApplication) context.getApplicationContext();
			// Keep username and password to make team switch possible
            String oldUsername = Model.getUsername();
            // The old credentials are read before being blanked so a team switch can restore them
            // further down.
            Model.setUsername("");
            String oldPassword = Model.getPassword();
            Model.setPassword("");
            
			// Clear cookie session
			DefaultHttpClient oldClient = NetworkUtilities.httpClient;
			// The static client is detached first so new requests create a fresh client without
			// the old cookie session; shutdown runs off the calling thread because it may block.
			NetworkUtilities.httpClient = null;
			if (oldClient != null) {
				// Shut down the old client in a separate thread, not on the UI thread
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						oldClient.getConnectionManager().shutdown();
					}
				});
				// The shutdown thread is not joined; logout goes on while it runs.
				t.start();
			}

			// Clear preloads
            app.clearMenuPreload();
            
            // Stop the sync
            OfflineState.getOfflineState().stopSync();

            // Clear Transfer queue
            CacheDatabase db = CacheDatabase.getInstance(context);
            // All pending and active transfers are dropped, including uploads of edited files.
            db.clearAllTransfers();
            
            // Reset serverurl to default
    		SharedPreferences preferences = PreferenceManager
    				.getDefaultSharedPreferences(app);
    		// The server URL comes back from the stored preference, or from the app's default
    		// resource when that preference is unset.
    		Model.serverUrl = preferences.getString("pref_soonr_serverurl",
    				app.getString(R.string.serverUrl));
            
           	// reset clientapi to mobile
			Model.clientApiPath = "/clientapi";
            
          	// Removes every cached file, so after this the offline checks above fail until content
          	// is cached again.
          	CacheManager.removeAllCacheFiles();
          	
          	//Clear last history after logout
          	SharedPreferences.Editor editor = preferences.edit();
          	// This removal, like the puts below, takes effect only at commit().
          	editor.remove("pref_pastpositionsendto");
          	
          	Intent intent = new Intent(context, activityToShow);
            // CLEAR_TASK together with NEW_TASK starts the target activity in a fresh task, with
            // the old back stack removed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (userId != null) {
                Model.setUsername(oldUsername);
                Model.setPassword(oldPassword);
                Model.setUserId(userId);
                Model.resetAfterTeamSwitch = true;
				// Requires a current login result. The team's name is stored for the chosen id; an
				// id matching no team stores no name.
				List<Team> teams = LoginModel.getLoginModel()
						.getLoginResult().getTeams();
				for (Team currTeam : teams) {
					if (userId.equals(currTeam.getId())) {
						editor.putString("teamName", currTeam.getName());
						break;
					}
				}
                intent.putExtra("username", Model.getUsername());
                intent.putExtra("password", Model.getPassword());
                intent.putExtra("userid", Model.getUserId());
            } else {
            	// Full logout blanks the stored credentials and removes the user id.
            	editor.putString("userName", "")
                .putString("password", "")
                .putString("userId", null);
                Model.setUserId(null);
            }
            // One commit applies every change made through this editor in this method.
            editor.commit();
            // Remove model instances as we have changed authentication from here on
    		Model.clearModelInstances();
            
            // The passcode settings are kept on a team switch and cleared only on full logout.
            if (userId == null){
            	PasscodeUtils.clearPasscodeSettings(context);
            }
            
            // Re-enable sync for future login attempts
            OfflineState.getOfflineState().enableSync();
                        
			// The new activity is started before the calling activity finishes, so the app is not
			// left without a screen.
			context.startActivity(intent);
			((Activity) context).finish();
		}
	}
	
    /**
     * Returns "" when the package cannot be found.
     */
    public static String getApplicationVersionName(Context context) {
    	String versionName = "";
    	try {
    		versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	return versionName; 
    }
    
	/**
	 * Splits the query into key/value pairs; a null URL gives null. Values are not URL-decoded,
	 * and a pair without exactly one "=" is dropped, so "p?x=1&y=&z=2=3" gives only x=1.
	 */
	public static HashMap<String, String> getUrlParams(String url){
		HashMap<String, String> result = null;
		if (url != null){
			int qmarkIndex = url.indexOf('?');
			// With no '?', indexOf gives -1, so the whole URL is parsed as the query.
			String paramString =  url.substring(qmarkIndex+1);
			String[] params = paramString.split("&");
			result = new HashMap<String, String>();
			for (String param : params) {
				String[] prms = param.split("=");
				if (prms.length == 2){
					result.put(prms[0], prms[1]);
				}
			}
		}
		return result;
	}

	/**
	 * Creates filtered chooser Intent which also offers the given include Intent
	 * @param ctx
	 * @param action
	 * @param category
	 * @param uri
	 * @param mimetype
	 * @param include
	 * @return chooser {@link Intent}, the include Intent or null
	 */
	public static Intent createFilteredChooserInclude(Context ctx, String action, String category, Uri uri, String mimetype, Intent include) {
		
		// in case of disabled export only the include Intent may be used
		if (Policies.getInstance().isDisableExport() && Intent.ACTION_EDIT.equals(include.getAction())){
			// With export disabled and an edit Intent given, no other apps are offered: the
			// include Intent is returned as it is, or null when the internal document editor is
			// also disabled.
			if (!Policies.getInstance().isEnableInternalDocEditor()){
				include = null;
			}
		} else {
		
			// The probe Intent carries the given category, so only activities that declare it are
			// found.
			Intent intent = new Intent(action);
			intent.addCategory(category);
			intent.setDataAndType(uri, mimetype);
	
			final List<Intent> targetedShareIntents = new ArrayList<Intent>();
	
			final String ownPackageName = ctx.getPackageName();
	
			final List<ResolveInfo> resInfo = ctx.getPackageManager()
			.queryIntentActivities(intent, 0);
			if (resInfo != null) {
				for (ResolveInfo resolveInfo : resInfo) {
					String packageName = resolveInfo.activityInfo.packageName;
					// Activities of this app are left out; a package with several matching
					// activities gets one Intent per activity.
					if (!packageName.equals(ownPackageName)) {
						final Intent targetedShareIntent = new Intent(action);
						targetedShareIntent.setPackage(packageName);
						targetedShareIntent.setDataAndType(uri, mimetype);
	                    targetedShareIntent.addCategory(category);
					    targetedShareIntents.add(targetedShareIntent);
					}
				}
			}
			
			// With no other app found, the include Intent is returned alone rather than in a
			// chooser, unless it is an edit Intent while the internal editor is disabled, in which
			// case null is returned.
			if (targetedShareIntents.size() == 0 && include != null) {
				if (!Policies.getInstance().isEnableInternalDocEditor()
						&& Intent.ACTION_EDIT.equals(include.getAction())) {
					include = null;
				}
			} else {
				// An edit include is offered only when the internal document editor is enabled;
				// other includes are always added.
				if (Policies.getInstance().isEnableInternalDocEditor()
						|| !Intent.ACTION_EDIT.equals(include.getAction())) {
					targetedShareIntents.add(include);
				}
				Log.w("Filter Intent", targetedShareIntents.toString());
				// The first Intent becomes the chooser's target and the rest go in as extra
				// initial choices; the chooser has no title.
				final Intent chooserIntent = Intent.createChooser(
						targetedShareIntents.remove(0), null);
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						targetedShareIntents.toArray(new Parcelable[] {}));
				include = chooserIntent;
			}
		}
		return include;
	}
    
	public static Intent createFilteredChooser(Context ctx, String action, Uri uri, String mimetype, String title) {
		return createFilteredChooser(ctx, action, uri, mimetype, null, title);
	}

	/**
	 * Returns null when no app outside this package handles the Intent, so callers must check
	 * before starting it.
	 */
	@SuppressLint("InlinedApi")
	public static Intent createFilteredChooser(Context ctx, String action, Uri uri, String mimetype, Bundle bundle, String title) {
		Intent intent = new Intent(action);
		
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		// ACTION_SEND carries the URI in EXTRA_STREAM with only a type set; other actions put the
		// URI in the Intent data, which is what activities match against.
		final boolean isSendAction = Intent.ACTION_SEND.equals(action);
		
		if (isSendAction) {
			intent.setType(mimetype);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		} else {
			intent.setDataAndType(uri, mimetype);
		}

		// Build specific intent per application
		
		final List<Intent> targetedShareIntents = new ArrayList<Intent>();

		final String ownPackageName = ctx.getPackageName();

		final List<ResolveInfo> resInfo = ctx.getPackageManager()
				.queryIntentActivities(intent, 0);
		if (resInfo != null) {
			for (ResolveInfo resolveInfo : resInfo) {
				String packageName = resolveInfo.activityInfo.packageName;
				// Each targeted copy gets the same extras, type and URI as the probe Intent, so
				// every app in the chooser receives the same data.
				if (!packageName.equals(ownPackageName)) {
					final Intent targetedShareIntent = new Intent(action);
					targetedShareIntent.setPackage(packageName);
					if (bundle != null) {
						targetedShareIntent.putExtras(bundle);
					}
					if (isSendAction) {
						targetedShareIntent.setType(mimetype);
						targetedShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					} else {
						targetedShareIntent.setDataAndType(uri, mimetype);
					}
					targetedShareIntents.add(targetedShareIntent);
				}
			}
		}

		// Show the chooser
		Intent chooserIntent = null;
		// An empty list leaves chooserIntent null.
		if (targetedShareIntents.size() == 0) {
			// nothing to show
		} else {

			// Show chooser
			chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
			// Intent.createChooser shows the first target, and EXTRA_INITIAL_INTENTS adds the
			// others, so every app outside this package appears once per matching activity.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
		}

		return chooserIntent;
	}
	
	/**
	 * Builds a mailto chooser with the subject set, leaving out this app's own package. Returns
	 * null when no other app can send mail.
	 */
	public static Intent createFilteredEmailChooser(Context ctx, String email, String subject, String dlgTitle){

		// The email intent
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);

		// Build specific intent per application
		final List<Intent> targetedShareIntents = new ArrayList<Intent>();

		final String ownPackageName = ctx.getPackageName();

		final List<ResolveInfo> resInfo = ctx.getPackageManager()
				.queryIntentActivities(intent, 0);
		if (resInfo != null) {
			for (ResolveInfo resolveInfo : resInfo) {
				String packageName = resolveInfo.activityInfo.packageName;
				if (!packageName.equals(ownPackageName)) {
					// Each copy repeats the mailto URI and subject, since setPackage only limits
					// which app receives the Intent.
					final Intent targetedShareIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
					targetedShareIntent.setPackage(packageName);

					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

					targetedShareIntents.add(targetedShareIntent);
				}
			}
		}

		// Show the chooser
		Intent chooserIntent = null;
		if (targetedShareIntents.size() == 0) {
			// nothing to show
		} else {

			// Show chooser
			chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), dlgTitle);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
		}

		return chooserIntent;
	}
	

	/**
	 * True when at least one activity outside this app's package can handle the Intent; activities
	 * of this app alone give false.
	 */
	public static boolean verifyIntent(Context ctx, Intent intent){
		boolean res = false;
		final String ownPackageName = ctx.getPackageName();

		final List<ResolveInfo> resInfo = ctx.getPackageManager()
				.queryIntentActivities(intent, 0);
		if (resInfo != null) {
			for (ResolveInfo resolveInfo : resInfo) {
				String packageName = resolveInfo.activityInfo.packageName;
				if (!packageName.equals(ownPackageName)) {
					res = true;
					break;
				}
			}
		}
		return res;
	}
	
	/**
	 * With no focused view there is no window token, so the keyboard is left as it is.
	 */
	public static void hideKeyboard(Activity activity) {
	    if (activity == null) {
	    	throw new IllegalArgumentException("activity cannot be null");
	    }
	    InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    //check if no view has focus:
	    View v = activity.getCurrentFocus();
	    if (v != null) {
	        // Focus is cleared before hiding so the view does not ask for the keyboard again.
	        v.clearFocus();
	        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}
	
	/**
	 * Puts the current session id into the URL path, just before the query. With no login result
	 * or an empty session id, the URL is returned unchanged and a warning is logged.
	 */
	public static String insertJsessionidToUrl(String url) {
		LoginResult lresult = LoginModel.getLoginModel().getLoginResult();
		String result;
		// Prevent NullPointerException if jsessionid is null
		if (lresult != null && lresult.getJsessionid() != null && !"".equals(lresult.getJsessionid())) {
            // An existing ";jsessionid=" part is removed up to the '?', or to the end when there
            // is no query, so the id is never added twice.
            if (url.contains(";jsessionid=")){
            	int start = url.indexOf(";jsessionid=");
            	int end = url.indexOf("?", start);
            	String firstPart = url.substring(0, start);
            	String secondPart = "";
            	if (end != -1)
            		secondPart = url.substring(end);
            	url = firstPart + secondPart;
            }
            
			String[] parts = url.split("\\?");
			if (parts.length == 2) {
				result = String.format("%1$s;jsessionid=%2$s?%3$s", parts[0],
						lresult.getJsessionid(), parts[1]);
			} else {
				result = String.format("%1$s;jsessionid=%2$s", parts[0],
						lresult.getJsessionid());
			}
		} else {
			result = url;
			Log.w(WebPageFragment.LOG_TAG, "jsessionid not inserted: url="
					+ url);
		}
		return result;
	}

	/**
	 * Returns true if we have credentials and false otherwise.
	 */
	public static boolean checkCredentials() {
		// Trimming makes a username or password made only of whitespace count as missing.
		return (Model.getUsername() != null
				&& !"".equals(Model.getUsername().trim())
				&& Model.getPassword() != null
				&& !"".equals(Model.getPassword().trim()));
	}
}

/*
 * Application object that, when the process starts, publishes itself and device details into
 * Model. It restores the server URL, credentials and sync switches from the default
 * SharedPreferences and creates the download folder. It then owns two lazily created background
 * threads: menu preloading, fed from a stack of menu item ids, and a transfer queue whose items
 * are first stored in CacheDatabase. A Java Thread cannot be started twice, so each worker is
 * replaced by a fresh instance once its state is TERMINATED. It also holds session state shared
 * across screens: passcode, edit locks, edited file names and notification ids.
 */
package com.jalranix.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.jalranix.android.activities.util.MimeTypeResolver;
import com.jalranix.android.client.NetworkUtilities;
import com.jalranix.android.client.TransferQueueItem;
import com.jalranix.android.client.cache.CacheDatabase;
import com.jalranix.android.client.cache.CacheManager;
import com.jalranix.android.dao.LockDAO;
import com.jalranix.android.fragments.IOpenEditImpl;
import com.jalranix.android.model.Model;
import com.jalranix.android.tasks.FavoriteTask;
import com.jalranix.android.tasks.MenuPreloading;
import com.jalranix.android.tasks.TransferQueue;
import com.jalranix.android.util.Util;
import com.samsung.sdraw.SDrawLibrary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class AndroidApplication extends Application {

	private static final String LOG_TAG = "AndroidApplication";

	private String passcode;
	public UploadInfo uploadInfo = new UploadInfo();
	
	/**
	 * Evaluated once when the class is loaded, so it reflects the device the process runs on and
	 * never changes afterwards.
	 */
	public static final boolean IS_SPEN_DEVICE = SDrawLibrary.isSupportedModel();
	
	/**
	 * Static concurrent collections, so any thread can reach them without holding a reference to
	 * this instance.
	 */
	public static ConcurrentLinkedQueue<FavoriteTask> favoritingTasks = new ConcurrentLinkedQueue<FavoriteTask>();
	public static ConcurrentHashMap<String, FavoriteTask> idToFavoriteTaskMap = new ConcurrentHashMap<String, FavoriteTask>();

	/**
	 * Inner (non-static) class, so each instance belongs to an AndroidApplication; both ids stay
	 * null until a caller assigns them.
	 */
	public class UploadInfo {
		public String rcID;
		public String folderID;
	}

	/**
	 * Null until onCreate fills it in.
	 */
	public static String versionName;
	
	/**
	 * Mobile unless Util.isTablet reports a tablet in onCreate.
	 */
	private DeviceType deviceType;

	public enum DeviceType {
		Mobile, Tablet
	}

	/**
	 * Guarded by locking on the set itself, as addLockedFile and getEditLockedFiles do.
	 */
	private Set<LockDAO> editLockedFiles = new HashSet<LockDAO>();

	/**
	 * Used as a LIFO stack so the most recently requested menu item is on top; every access here
	 * locks on the stack itself.
	 */
	private Stack<String> menuToPreload = new Stack<String>();
	public ConcurrentLinkedQueue<String> editedFilesName = new ConcurrentLinkedQueue<String>();

	/**
	 * Static and atomic so ids stay unique across threads; the first id handed out is 1.
	 */
	private static AtomicInteger notificationId = new AtomicInteger(0);
	
	// application has a threads for background tasks
	private MenuPreloading menuPreloadingThread;
	/**
	 * Public, and replaced by a new instance whenever startTransferQueue finds the old thread
	 * terminated, so callers should not cache the reference.
	 */
	public TransferQueue transferQueueThread;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(LOG_TAG, "init and start bugsense");
		BugSenseHandler.initAndStartSession(this, "BUGSENSE_API_KEY");
		Model.app = this;
		CacheManager.init(this);
		deviceType = DeviceType.Mobile;
		if (Util.isTablet(getApplicationContext())) {
			deviceType = DeviceType.Tablet;
		}
		versionName = Util.getApplicationVersionName(this);
		// Produces a pipe-separated string, e.g. release "4.4", a tablet and model "X1" give
		// "Android 4.4|Tablet|X1|Workplace".
		Model.clientType = "Android " + Build.VERSION.RELEASE + "|"
				+ deviceType.toString() + "|" + Build.MODEL;
		Model.clientType = Model.clientType + "|Workplace";
		Model.connectionState.initConnectionState(this);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());
        String serverUrl = prefs.getString("pref_soonr_serverurl", "");
        // A missing or blank stored URL is overwritten with the resource default, so the value
        // read below always comes from preferences; commit writes synchronously before the read.
        if (serverUrl == null || "".equals(serverUrl.trim())) {
            // update from strings.xml
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("pref_soonr_serverurl", getString(R.string.serverUrl));
            prefsEditor.commit();
        }
        Model.serverUrl = prefs.getString("pref_soonr_serverurl", getString(R.string.serverUrl));

        // Username, password and team fall back to an empty string when absent, while user id and
        // accepted certificate fall back to null.
        Model.setUsername(prefs.getString(Constants.PREF_USERNAME, ""));
		Model.setPassword(prefs.getString(Constants.PREF_PASSWORD, ""));
		Model.setUserId(prefs.getString(Constants.PREF_USERID, null));
		Model.setCurrentTeamName(prefs.getString(Constants.PREF_TEAMNAME, ""));
		Model.acceptCertFromUrl = prefs.getString(Constants.PREF_ACCEPT_CERT, null);
		// Offline sync defaults to on, and sync over mobile networks defaults to off, when the
		// user has never changed them.
		NetworkUtilities.doOfflineSync = prefs.getBoolean(Constants.PREF_OFFLINE_SYNC, true);
		NetworkUtilities.doSyncOnMobileNW = prefs.getBoolean(Constants.PREF_OFFLINE_SYNC_ON_MOBILE_NETWORKS, false);
		MimeTypeResolver.init(getApplicationContext());
		
		// The folder sits at the external storage root under a name taken from resources; mkdirs
		// also creates any missing parents.
		File downloadPath = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath(), this
				.getResources().getString(R.string.downloadFolderName));
		if (!downloadPath.exists()) {
			Log.i(LOG_TAG, "creating path " + downloadPath.getAbsolutePath());
			downloadPath.mkdirs();
		}
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	public String getPasscode() {
		return passcode;
	}

	/**
	 * Only empties the pending ids; a running MenuPreloading thread is neither stopped nor
	 * replaced.
	 */
	public void clearMenuPreload() {
		synchronized (menuToPreload) {
			Log.d(LOG_TAG, "clearing " + menuToPreload.size()
					+ " menu preload items from queue");
			menuToPreload.clear();
		}
	}
	
	public void addMenuToPreload(String menuItemId) {
		// Preloading is skipped entirely while the cache is disabled, and an empty id is ignored.
		if (!Model.cacheEnabled || "".equals(menuItemId)) {
			// cache isn't enabled or invalid menuItem
			return;
		}
		synchronized (menuToPreload) {
			// A duplicate is moved to the top instead of added twice, e.g. stack [a, b, c] with
			// "a" added again becomes [b, c, a], so "a" is preloaded next.
			if (!menuToPreload.contains(menuItemId)) {
				menuToPreload.push(menuItemId);
				if (menuPreloadingThread == null) {
					menuPreloadingThread = new MenuPreloading(this);
				}
				// NEW starts the thread; an already RUNNABLE thread makes start throw
				// IllegalThreadStateException, which is only logged; blocked or waiting states
				// need no action since the thread is alive.
				switch (menuPreloadingThread.getState()) {
				case NEW:
				case RUNNABLE:
					try {
						menuPreloadingThread.start();
					} catch (IllegalThreadStateException e) {
						Log.w(LOG_TAG, "MenuPreloading thread already started "
								+ e.getMessage());
					}
					break;
				case TERMINATED:
					// The finished worker is marked stopped and a new one is created, because a
					// terminated Thread cannot be restarted.
					menuPreloadingThread.setStopped(true);
					menuPreloadingThread = null;
					menuPreloadingThread = new MenuPreloading(this);
					try {
						menuPreloadingThread.start();
					} catch (IllegalThreadStateException e) {
						Log.e(LOG_TAG, "MenuPreloading thread already started "
								+ e.getMessage());
					}
					break;
				default:
					break;
				}
			} else {
				Log.d(LOG_TAG, "menuitem already in preload stack: "
						+ menuItemId + " moving to the front");
				menuToPreload.remove(menuItemId);
				menuToPreload.push(menuItemId);
			}
		}
	}

	/**
	 * add an item to the transfer queue.
	 * 
	 * @param context
	 * @param item
	 */
	public void addToTransferQueue(Context context, TransferQueueItem item) {
		addToTransferQueue(context, item, null);
	}

	/**
	 * Add an item to the transfer queue, optionally specifying a handler to
	 * send result messages
	 * 
	 * @param context
	 * @param item
	 * @param handler
	 */
	public void addToTransferQueue(Context context, TransferQueueItem item,
			Handler handler) {
		CacheDatabase cacheDb = CacheDatabase.getInstance(context);
		// The item is persisted before the worker is started, so it is in the database by the time
		// the queue thread begins.
		cacheDb.addTransferItem(item);
		startTransferQueue(context, handler);
	}

	/**
	 * signal the transfer queue that the context has changed
	 * 
	 * @param context
	 */
	public void changeContextTransferQueue(Context context) {
		// Only updates an existing worker; it never creates or starts one.
		if (transferQueueThread != null)
			transferQueueThread.setContext(context);
	}

	public synchronized void startTransferQueue(Context context) {
		startTransferQueue(context, null);
	}

	/**
	 * Starts the transfer queue thread that runs in background. This thread
	 * will process the transfer queue.
	 * 
	 * @param context
	 * @param handler
	 */
	public synchronized void startTransferQueue(Context context, Handler handler) {
		// Synchronized on the application, so two callers cannot both create or start a worker at
		// once.
		if (transferQueueThread == null) {
			transferQueueThread = new TransferQueue(this);
		}

		// Handler and context are replaced on every call, so passing a null handler clears any
		// handler set by an earlier caller.
		transferQueueThread.setHandler(handler);
		transferQueueThread.setContext(context);

		switch (transferQueueThread.getState()) {
		case NEW:
		case RUNNABLE:
			try {
				Log.v("AndroidApplication", "starting transfer queue thread");
				transferQueueThread.start();
			} catch (IllegalThreadStateException e) {
				Log.e(LOG_TAG, "TransferQueue thread already started "
						+ e.getMessage());
				// When the thread was already running, a caller-supplied handler is told
				// FILE_CORRECT_UPLOADED right away instead of waiting.
				if (handler != null)
					handler.sendEmptyMessage(IOpenEditImpl.FILE_CORRECT_UPLOADED);
			}
			break;
		case TERMINATED:
			transferQueueThread.setStopped(true);
			// The replacement thread gets the same context and handler that this call set on the
			// old one.
			transferQueueThread = new TransferQueue(this);
			transferQueueThread.setContext(context);
			transferQueueThread.setHandler(handler);
			try {
				transferQueueThread.start();
			} catch (IllegalThreadStateException e) {
				Log.e(LOG_TAG, "TransferQueue thread already started "
						+ e.getMessage());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the live stack, not a copy; lock on it before reading or changing it.
	 */
	public Stack<String> getMenuToPreload() {
		return menuToPreload;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	/**
	 * returns the Guid identifying this device We use Android_Id as identifier
	 * for the Device Id
	 * 
	 * @return
	 */
	public String getGuid() {
		// Uses Settings.Secure.ANDROID_ID as the device identifier.
		return Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * get a unique id for notifications (increments)
	 */
	public static int getNextNotificationId() {
		return notificationId.incrementAndGet();
	}
	
	/**
	 * The lock is held only while returning; the set itself is live, so callers iterating it
	 * should synchronize on it too.
	 */
	public Set<LockDAO> getEditLockedFiles() {
		synchronized(editLockedFiles) {
			return editLockedFiles;
		}
	}
	
	public void addLockedFile(LockDAO lock) {
		synchronized (editLockedFiles) {
			editLockedFiles.add(lock);
		}
	}

	/**
	 * Dumps the current logcat buffer in threadtime format into a temp file on external storage
	 * and returns its file Uri; returns null on any I/O error, deleting the partial file.
	 */
	public static Uri readLog() {
		File file = null;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			// Read the log:
			// runtime.exec return a process,
			// Process.getInputStream() return a stream which process the data
			// written to stdout by the process
			in = new BufferedInputStream(Runtime.getRuntime().exec(
					"logcat -d -v threadtime").getInputStream());

			file = File.createTempFile("log", ".txt",
					Environment.getExternalStorageDirectory());

			out = new BufferedOutputStream(new FileOutputStream(file));

			byte[] data = new byte[1024];
			int count;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((count = in.read(data)) > 0) {
				out.write(data, 0, count);
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage());
			if (file != null) {
				file.delete();
				file = null;
			}
		} finally {
			// A failure while closing also discards the file, since its contents may be
			// incomplete.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage());
				if (file != null) {
					file.delete();
					file = null;
				}
			}
		}

		return file != null ? Uri.fromFile(file) : null;
	}

	/**
	 * Called when the overall system is running low on memory, and would like
	 * actively running processes to tighten their belts. May be overridden to
	 * reduce resource consumption while running in the background.
	 */
	@Override
	public void onLowMemory() {
		Log.w(LOG_TAG, "onLowMemory");
		super.onLowMemory();
	}


	/**
	 * Joins manufacturer and model unless the model already starts with the manufacturer, e.g.
	 * "acme" with "X1" gives "Acme X1", while "acme X1" gives "Acme X1" without repeating it.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Returns "" for null or empty input and upper-cases only the first character, leaving the
	 * rest untouched.
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

}

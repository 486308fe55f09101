/*
 * Runs the offline sync on a single worker thread that takes favourites from the shared
 * OfflineState queue and downloads each one through the model caches. It reports progress as it
 * goes and puts back items that a stop or a lost connection cut off. startSync and endSync share
 * the worker field under this service's lock, so at most one worker runs. endSync checks the queue
 * again under the state's lock, so an item queued while the loop was finishing is not left behind.
 * A RESUME event from the state starts a sync just as the binder's start does.
 */
package com.jalranix.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalranix.android.Constants;
import com.jalranix.android.R;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.client.NetworkUtilities;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.client.json.ViewerContext;
import com.jalranix.android.client.json.ViewerContextInfo;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;
import com.jalranix.android.model.MediaModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.model.ViewerModel;
import com.jalranix.android.util.Util;

import java.util.Observable;
import java.util.Observer;

/**
 * The offline sync, bound through OfflineBinder: stores the favourites queued in OfflineState one
 * after the other on a background thread: the item, its contents, plus the PDF or the images the
 * viewer needs offline. A paused sync goes on when it is resumed.
 */
public class OfflineService extends Service implements Observer {

	private static final String TAG = OfflineService.class.getSimpleName();

	/**
	 * Non-null from startSync until endSync decides to finish; it is only read or written under
	 * this object's lock.
	 */
	private Thread worker;

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered for the service's lifetime and removed in onDestroy, so RESUME events reach
		// this service only while it exists.
		OfflineState.getOfflineState().addObserver(this);
	}

	@Override
	public void onDestroy() {
		OfflineState.getOfflineState().deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new OfflineBinder(this);
	}

	@Override
	public void update(Observable observable, Object event) {
		if (event == OfflineState.EventType.RESUME) {
			startSync();
		}
	}

	/**
	 * Starts the sync unless it is already running.
	 */
	synchronized void startSync() {
		// The check and the assignment are under one lock, so two callers start only one thread.
		if (worker != null) {
			return;
		}
		worker = new Thread(TAG) {
			@Override
			public void run() {
				sync();
			}
		};
		worker.start();
	}

	/**
	 * Downloads go on while there is a connection and offline sync is on; on a mobile network only
	 * when the settings allow it there.
	 */
	static boolean mayDownload() {
		// For example, on Wi-Fi with offline sync on, downloads go ahead; on a mobile network they
		// also need doSyncOnMobileNW.
		return Model.connectionState.isDataConnectionAvailable() && NetworkUtilities.doOfflineSync
				&& (Model.connectionState.getNetworkType() != ConnectivityManager.TYPE_MOBILE || NetworkUtilities.doSyncOnMobileNW);
	}

	private void sync() {
		OfflineState state = OfflineState.getOfflineState();
		boolean stored = false;
		do {
			state.setRunning(true);
			OfflineItem item;
			// The next item is taken only after the stop flag and the network check pass, so no
			// item leaves the queue when it could not be downloaded.
			while (!state.isStopDownloading() && mayDownload() && (item = state.getNextDowloadingItem()) != null) {
				state.notifyChange();
				if (store(item)) {
					stored = true;
				} else if (!item.isCanceled()) {
					// an interrupted item waits for the sync to go on; one that failed shows as not
					// available offline until the favourites are queued again
					if (state.isStopDownloading() || !mayDownload()) {
						state.offerItem(item);
					} else {
						state.addUnableStoreOffline(item.getData().getId());
					}
				}
				// Cleared whether the item was stored, put back or marked unusable, and a change
				// notice follows so the screens stop showing it as current.
				state.resetCurrentItem();
				state.notifyChange();
			}
			state.setRunning(false);
		} while (!endSync(state));
		// The notice needs at least one item stored during this run and an empty queue at the end.
		if (stored && state.getRemainingItemsSize() == 0) {
			notifyFinished();
		}
	}

	/**
	 * Ends the sync unless an item was queued after the last look: its resume found this sync
	 * still running, so no other sync would take it.
	 */
	private boolean endSync(OfflineState state) {
		// the state's lock first, as its observers are called under it
		synchronized (state) {
			// Going on needs the inner loop's conditions plus a waiting item; an item queued while
			// stopped or offline waits for the next RESUME.
			if (!state.isStopDownloading() && mayDownload() && state.getRemainingItemsSize() > 0) {
				return false;
			}
			synchronized (this) {
				// Cleared last, so a startSync after this point starts a new worker.
				worker = null;
			}
			return true;
		}
	}

	private boolean store(OfflineItem item) {
		DataItem data = item.getData();
		if (OfflineBinder.DEBUG)
			Log.i(TAG, "storing " + data.getLabel());
		// the item's definition gives its menu offline
		ItemModel.getItemModel(InterfaceModel.getInterfaceModel(), data.getId()).loadModel();
		// Progress is split into shares: the contents take 0 to 50, then either the PDF takes 50
		// to 100 or the medium and large images take 50 to 75 and 75 to 100; an item without a
		// contents URL counts as loaded at this step.
		boolean ok = data.getContentsUrl() == null || load(item, data.getId(), data.getContentsUrl(), ViewerContext.UrlType.CONTENTS, 0, 50);
		if (ok && data.getPdfUrl() != null) {
			ok = load(item, data.getId(), data.getPdfUrl(), ViewerContext.UrlType.PDF, 50, 50);
		} else if (ok && data.getViewerContextId() != null) {
			ViewerModel viewer = ViewerModel.getViewerModel(InterfaceModel.getInterfaceModel(), data.getViewerContextId());
			viewer.loadModel();
			ViewerContextInfo info = viewer.getViewerContext();
			ViewerContext page = null;
			if (info != null && info.getData() != null) {
				for (ViewerContext vc : info.getData()) {
					// Takes the first context unless one has the item's id; for example, contexts
					// A, B and C give B for item B and give A for item D.
					if (page == null || data.getId().equals(vc.getId()))
						page = vc;
				}
			}
			// Having no context means failure, and the large image is only tried after the medium
			// one succeeded.
			ok = page != null && load(item, data.getId(), page.getMediumImageUrl(), ViewerContext.UrlType.MEDIUM, 50, 25)
					&& load(item, data.getId(), page.getLargeImageUrl(), ViewerContext.UrlType.LARGE, 75, 25);
		}
		// Even with every download done, the item counts as stored only if it was not cancelled
		// and Util.isUsableOffline accepts it.
		return ok && !item.isCanceled() && Util.isUsableOffline(data);
	}

	private boolean load(OfflineItem item, String id, String url, ViewerContext.UrlType type, int from, int share) {
		// Checked before each download, so a stop, a cancel or a lost connection ends the item at
		// its next file, not in the middle of one.
		if (item.isCanceled() || OfflineState.getOfflineState().isStopDownloading() || !mayDownload()) {
			return false;
		}
		MediaModel model = MediaModel.getMediaModel(id, url, type);
		model.loadModel();
		// Progress jumps to the end of this share once loadModel returns, for example to 50 after
		// the contents.
		item.setProgress(from + share);
		OfflineState.getOfflineState().updateProgress();
		// A cancel that arrives during the download still makes this file count as failed.
		return !item.isCanceled();
	}

	/**
	 * Tells the user once that the favourites can now be used offline.
	 */
	private void notifyFinished() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference makes the notice show once for the app's stored data, not once per sync.
		if (prefs.getBoolean(Constants.PREF_FAVORITES_FINISHED_SHOWN, false)) {
			return;
		}
		// Written before the notice is posted.
		prefs.edit().putBoolean(Constants.PREF_FAVORITES_FINISHED_SHOWN, true).commit();
		PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
		Notification n = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.info_offline_finished)).setContentIntent(intent).build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, n);
	}
}

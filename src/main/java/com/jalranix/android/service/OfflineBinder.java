package com.jalranix.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalranix.android.Constants;
import com.jalranix.android.R;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.client.json.ViewerContext;
import com.jalranix.android.client.json.ViewerContextInfo;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.MediaModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.model.ViewerModel;
import com.jalranix.android.util.Util;

/**
 * The offline sync: stores the favourites queued in OfflineState one after the other, on a
 * background thread: the contents, plus the PDF or the viewer's images the viewer needs offline.
 */
public class OfflineBinder {

	public static boolean DEBUG = false;

	private static final String TAG = OfflineBinder.class.getSimpleName();

	private final Context context;
	private Thread worker;

	public OfflineBinder(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Starts the sync unless it is already running.
	 */
	public synchronized void start() {
		if (worker != null && worker.isAlive()) {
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

	private void sync() {
		OfflineState state = OfflineState.getOfflineState();
		state.setRunning(true);
		boolean stored = false;
		OfflineItem item;
		while (!state.isStopDownloading() && Model.connectionState.isDataConnectionAvailable()
				&& (item = state.getNextDowloadingItem()) != null) {
			state.notifyChange();
			if (store(item)) {
				stored = true;
			} else if (!item.isCanceled()) {
				state.addUnableStoreOffline(item.getData().getId());
			}
			state.resetCurrentItem();
			state.notifyChange();
		}
		state.setRunning(false);
		if (stored && state.getRemainingItemsSize() == 0) {
			notifyFinished();
		}
	}

	private boolean store(OfflineItem item) {
		DataItem data = item.getData();
		if (DEBUG)
			Log.i(TAG, "storing " + data.getLabel());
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
					if (page == null || data.getId().equals(vc.getId()))
						page = vc;
				}
			}
			ok = page != null && load(item, data.getId(), page.getMediumImageUrl(), ViewerContext.UrlType.MEDIUM, 50, 25)
					&& load(item, data.getId(), page.getLargeImageUrl(), ViewerContext.UrlType.LARGE, 75, 25);
		}
		return ok && !item.isCanceled() && Util.isUsableOffline(data);
	}

	private boolean load(OfflineItem item, String id, String url, ViewerContext.UrlType type, int from, int share) {
		if (item.isCanceled() || OfflineState.getOfflineState().isStopDownloading()) {
			return false;
		}
		MediaModel model = MediaModel.getMediaModel(id, url, type);
		model.loadModel();
		item.setProgress(from + share);
		OfflineState.getOfflineState().updateProgress();
		return !item.isCanceled();
	}

	/**
	 * Tells the user once that the favourites can now be used offline.
	 */
	private void notifyFinished() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean(Constants.PREF_FAVORITES_FINISHED_SHOWN, false)) {
			return;
		}
		prefs.edit().putBoolean(Constants.PREF_FAVORITES_FINISHED_SHOWN, true).commit();
		PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
		Notification n = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.info_offline_finished)).setContentIntent(intent).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, n);
	}
}

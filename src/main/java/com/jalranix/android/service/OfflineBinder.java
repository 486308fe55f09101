/*
 * Gives bound clients a way to start the service's sync; each bind makes a new binder around the
 * same service.
 */
package com.jalranix.android.service;

import android.os.Binder;

/**
 * The handle of the offline sync service that MainActivity binds (MainActivityState.offlineService).
 */
public class OfflineBinder extends Binder {

	/**
	 * Turns on the per-item storing log.
	 */
	public static boolean DEBUG = false;

	private final OfflineService service;

	public OfflineBinder(OfflineService service) {
		this.service = service;
	}

	/**
	 * Starts the sync of the favourites queued in OfflineState, unless it is already running.
	 */
	public void start() {
		service.startSync();
	}
}

/*
 * Holds state that must survive the activity being re-created, and serves as the service
 * connection. It keeps the offline service's binder while connected and clears it on disconnect.
 */
package com.jalranix.android.orientation;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jalranix.android.service.OfflineBinder;

/**
 * What MainActivity keeps across a configuration change, with its binding to the offline sync
 * service (bound with the application's context, so it outlives the activity).
 */
public class MainActivityState implements ServiceConnection {

	public OfflineBinder offlineService;

	public boolean offlineServiceBound;

	public int currentRow = -1;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast assumes the bound service returns an OfflineBinder. offlineService stays null
		// until the service connects.
		offlineService = (OfflineBinder) service;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		offlineService = null;
	}
}

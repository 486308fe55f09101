/*
 * Updates the shared connection state on each broadcast this receiver gets: a connected active
 * network records its type and subtype, while no network or a disconnected one marks data as
 * unavailable.
 */
package com.jalranix.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalranix.android.model.Model;

/**
 * Tells the models when the data connection comes or goes.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			Model.connectionState.setConnectionType(info.getType(), info.getSubtype());
		} else {
			Model.connectionState.setDataConnectionAvailable(false);
		}
	}
}

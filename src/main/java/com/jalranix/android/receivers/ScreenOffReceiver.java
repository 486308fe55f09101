/*
 * Records a screen-off broadcast in a flag that getWakeup reads and clears, so each screen-off is
 * reported once to one caller; other actions leave the flag as it is.
 */
package com.jalranix.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Notes that the screen went off, so the passcode is asked again on wakeup.
 */
public class ScreenOffReceiver extends BroadcastReceiver {

	private boolean wakeup;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			wakeup = true;
		}
	}

	/**
	 * True once after the screen went off.
	 */
	public boolean getWakeup() {
		boolean result = wakeup;
		wakeup = false;
		return result;
	}
}

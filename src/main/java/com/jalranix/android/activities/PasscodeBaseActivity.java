package com.jalranix.android.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalranix.android.receivers.ScreenOffReceiver;
import com.jalranix.android.util.Util;

/**
 * Base of the app's screens that the passcode protects: asks for the passcode when the screen
 * starts after the time the settings allow, the twin of PasscodeBaseFragment.
 */
public class PasscodeBaseActivity extends SherlockFragmentActivity {

	/** One guard for all screens, pointed at the screen in front. */
	public static PasscodeProtectedActivity protectedActivity;

	private ScreenOffReceiver screenOffReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (protectedActivity == null) {
			protectedActivity = new PasscodeProtectedActivity(this);
		} else {
			protectedActivity.changeContext(this);
		}
		// Before Honeycomb, screen-off is tracked with a receiver to re-ask for the passcode on wakeup
		if (!Util.isHoneycombAndHigher()) {
			screenOffReceiver = new ScreenOffReceiver();
			registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		}
	}

	@Override
	protected void onStart() {
		protectedActivity.changeContext(this);
		protectedActivity.onStart();
		super.onStart();
	}

	@Override
	protected void onResume() {
		if (screenOffReceiver != null && screenOffReceiver.getWakeup()) {
			protectedActivity.onStart();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		protectedActivity.onPause();
	}

	@TargetApi(11)
	@Override
	protected void onStop() {
		super.onStop();
		// a rotation is no new visit
		if (Util.isHoneycombAndHigher() && isChangingConfigurations()) {
			protectedActivity.setPasscodeChecked(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (screenOffReceiver != null) {
			unregisterReceiver(screenOffReceiver);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		protectedActivity.onActivityResult(requestCode, resultCode, data);
	}
}

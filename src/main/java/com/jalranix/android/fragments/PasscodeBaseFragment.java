/*
 * Routes this fragment's lifecycle callbacks to a PasscodeProtectedActivity helper so the passcode
 * logic follows the fragment. The helper is created the first time with the passcode marked as
 * checked, and later only rebound to the new host activity. Before Honeycomb, a screen-off
 * receiver registered here decides whether resuming reruns the helper's start step.
 */
package com.jalranix.android.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalranix.android.activities.PasscodeProtectedActivity;
import com.jalranix.android.receivers.ScreenOffReceiver;
import com.jalranix.android.util.Util;

public class PasscodeBaseFragment extends Fragment {

	public static final String TAG = PasscodeBaseFragment.class.getSimpleName();
	
	public PasscodeProtectedActivity protectedActivity = null; 
	ScreenOffReceiver screenOffReceiver = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A fresh helper is built when there is no saved state or the field is empty. Otherwise
		// the existing helper is pointed at the recreated activity.
		if (savedInstanceState == null || protectedActivity == null) {
			protectedActivity = new PasscodeProtectedActivity(getActivity());
			protectedActivity.setPasscodeChecked(true);
		} else {
			protectedActivity.changeContext(getActivity());
		}
		
		// Before Honeycomb, screen-off is tracked with a receiver to re-ask for the passcode on wakeup
		if (!Util.isHoneycombAndHigher()) {
			screenOffReceiver = new ScreenOffReceiver();
			IntentFilter intentFilter = new IntentFilter(
					Intent.ACTION_SCREEN_OFF);
			getActivity().registerReceiver(screenOffReceiver, intentFilter);
		}
	}
	
	@TargetApi(11)
	@Override
	public void onStop() {
		super.onStop();
		// A stop caused by a configuration change such as rotation marks the passcode as checked,
		// so the following start does not ask again.
		if ( Util.isHoneycombAndHigher() && getActivity().isChangingConfigurations() ) {
			protectedActivity.setPasscodeChecked(true);
		}	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Errors from unregistering are ignored.
		if (!Util.isHoneycombAndHigher()) { try { getActivity().
			unregisterReceiver(screenOffReceiver); } catch (Exception ignore) { } }
	}
	
	@Override
	public void onStart() {
		// The helper's start logic runs before the framework's onStart.
		protectedActivity.onStart();
		super.onStart();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		protectedActivity.onPause();
	}
	
	@Override
	public void onResume() {
		
		if (!Util.isHoneycombAndHigher()) {
			// The helper's onStart is rerun only when the receiver reports a wakeup.
			if (screenOffReceiver.getWakeup()) {
				protectedActivity.onStart();
			}
		}
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		protectedActivity.onActivityResult(requestCode, resultCode, data);
	}	
}

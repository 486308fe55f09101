/*
 * Shows the OpenIntents file manager's intent-filter screen and attaches a headless
 * PasscodeBaseFragment. The fragment is looked up by tag first, so recreation does not add a
 * second copy.
 */
package com.jalranix.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.jalranix.android.fragments.PasscodeBaseFragment;

import org.openintents.filemanager.IntentFilterActivity;

public class FilePicker extends IntentFilterActivity {
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		// Insert the passcode service
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag(PasscodeBaseFragment.TAG) == null) {
			fm.beginTransaction().add(new PasscodeBaseFragment(), PasscodeBaseFragment.TAG).commit();
		}
	}
}

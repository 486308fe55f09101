/*
 * Changes preferences through the two settings screens and checks that each change reaches the
 * static fields the app reads. It also checks that turning the passcode on asks the user to create
 * one.
 */
package com.jalranix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import com.jalranix.android.Constants;
import com.jalranix.android.client.NetworkUtilities;
import com.jalranix.android.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@SuppressWarnings("deprecation")
	@Test
	public void settingsScreensChangeWhatTheAppReads() {
		SettingsActivity before = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((EditTextPreference) before.findPreference("pref_soonr_serverurl")).setText("http://127.0.0.1:9000/");
		assertEquals("http://127.0.0.1:9000", Model.serverUrl);
		assertEquals("http://127.0.0.1:9000",
				PreferenceManager.getDefaultSharedPreferences(before).getString("pref_soonr_serverurl", null));

		ApplicationSettingsActivity after = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
		((CheckBoxPreference) after.findPreference(Constants.PREF_OFFLINE_SYNC)).setChecked(false);
		// Unchecking offline sync updates NetworkUtilities.doOfflineSync at once.
		assertFalse(NetworkUtilities.doOfflineSync);
		((CheckBoxPreference) after.findPreference(Constants.PREF_OFFLINE_SYNC_ON_MOBILE_NETWORKS)).setChecked(true);
		assertTrue(NetworkUtilities.doSyncOnMobileNW);
		CheckBoxPreference passcode = (CheckBoxPreference) after.findPreference(Constants.PREF_PASSCODE);
		// CheckBoxPreference.setChecked does not call the change listener, so the listener is
		// called directly with true, as a tap would. The started intent must target
		// PasscodeActivity with the new-passcode flag set.
		passcode.getOnPreferenceChangeListener().onPreferenceChange(passcode, true);
		Intent ask = shadowOf(after).getNextStartedActivity();
		assertEquals(PasscodeActivity.class.getName(), ask.getComponent().getClassName());
		assertTrue(ask.getBooleanExtra(Constants.EXTRA_PASSCODE_NEW, false));
	}
}

package com.jalranix.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.jalranix.android.Constants;
import com.jalranix.android.R;
import com.jalranix.android.client.NetworkUtilities;
import com.jalranix.android.util.PasscodeUtils;
import com.jalranix.android.util.Util;

/**
 * The settings of a logged-in user: offline sync, locking before editing and the passcode (set,
 * change, turn off).
 */
public class ApplicationSettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private CheckBoxPreference passcode;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.application_settings);
		passcode = (CheckBoxPreference) findPreference(Constants.PREF_PASSCODE);
		// the passcode screen sets or clears the passcode; the box only shows the result
		passcode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				askPasscode(Boolean.TRUE.equals(newValue) ? Constants.EXTRA_PASSCODE_NEW : Constants.EXTRA_PASSCODE_TURNOFF);
				return false;
			}
		});
		findPreference(Constants.EXTRA_PASSCODE_CHANGE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				askPasscode(Constants.EXTRA_PASSCODE_CHANGE);
				return true;
			}
		});
	}

	private void askPasscode(String mode) {
		Intent i = new Intent(this, PasscodeActivity.class);
		i.putExtra(mode, true);
		i.putExtra(Constants.EXTRA_PASSCODE_ALLOW_BACK, true);
		startActivityForResult(i, PasscodeProtectedActivity.REQUEST_PASSCODE);
	}

	/**
	 * Too many wrong passcodes with "erase data" on log the user out.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && PasscodeUtils.PASSCODE_LOGOUT.equals(data.getAction())) {
			Util.doLogoutUser(this, null, LoginActivity.class);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		passcode.setChecked(PasscodeUtils.isPasscodeSet(this));
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (Constants.PREF_OFFLINE_SYNC.equals(key)) {
			NetworkUtilities.doOfflineSync = prefs.getBoolean(key, true);
		} else if (Constants.PREF_OFFLINE_SYNC_ON_MOBILE_NETWORKS.equals(key)) {
			NetworkUtilities.doSyncOnMobileNW = prefs.getBoolean(key, false);
		}
	}
}

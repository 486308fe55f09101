package com.jalranix.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.jalranix.android.R;
import com.jalranix.android.model.Model;

/**
 * The settings before login: the server the app talks to.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String PREF_SERVER_URL = "pref_soonr_serverurl";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	/**
	 * The login screen finished when it opened the settings; leaving them brings it back, and it
	 * logs in against the server set here.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, LoginActivity.class));
		super.onBackPressed();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (PREF_SERVER_URL.equals(key)) {
			String url = prefs.getString(key, "").trim();
			// paths are appended to it, so it keeps no trailing slash
			while (url.endsWith("/")) {
				url = url.substring(0, url.length() - 1);
			}
			if (url.length() == 0) {
				url = getString(R.string.serverUrl);
			}
			if (!url.equals(prefs.getString(key, ""))) {
				prefs.edit().putString(key, url).commit();
			}
			Model.serverUrl = url;
		}
	}
}

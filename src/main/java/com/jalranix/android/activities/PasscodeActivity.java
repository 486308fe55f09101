package com.jalranix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalranix.android.Constants;
import com.jalranix.android.R;
import com.jalranix.android.util.PasscodeUtils;

/**
 * The passcode screen: checks the passcode (extra passcodeVerify), sets a new one (passcodeNew),
 * changes it (passcodeChange) or turns it off (passcodeTurnoff). After ten wrong codes with
 * "erase data" on it answers with the logout action.
 */
public class PasscodeActivity extends Activity {

	private static final int MAX_FAILS = 10;

	private SharedPreferences prefs;
	private TextView prompt;
	private EditText code;
	private boolean verifying;
	private String firstEntry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passcode_activity);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prompt = (TextView) findViewById(R.id.passcode_prompt);
		code = (EditText) findViewById(R.id.passcode_edit);
		verifying = !getIntent().getBooleanExtra(Constants.EXTRA_PASSCODE_NEW, false);
		if (savedInstanceState != null) {
			verifying = savedInstanceState.getBoolean("verifying");
			firstEntry = savedInstanceState.getString("firstEntry");
		}
		prompt.setText(verifying ? R.string.passcode_enter : firstEntry != null ? R.string.passcode_confirm : R.string.passcode_new);
		findViewById(R.id.passcode_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit(code.getText().toString());
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("verifying", verifying);
		outState.putString("firstEntry", firstEntry);
	}

	/**
	 * Only a screen that allows it goes back without the passcode; otherwise the app goes to the
	 * background with the passcode screen on top.
	 */
	@Override
	public void onBackPressed() {
		if (getIntent().getBooleanExtra(Constants.EXTRA_PASSCODE_ALLOW_BACK, false)) {
			super.onBackPressed();
		} else {
			moveTaskToBack(true);
		}
	}

	private void submit(String entered) {
		code.setText("");
		if (verifying) {
			if (entered.equals(prefs.getString(Constants.PREF_PASSCODE_VALUE, ""))) {
				prefs.edit().putInt(Constants.PREF_PASSCODE_FAIL_COUNTER, 0).commit();
				if (getIntent().getBooleanExtra(Constants.EXTRA_PASSCODE_TURNOFF, false)) {
					PasscodeUtils.clearPasscodeSettings(this);
					done(null);
				} else if (getIntent().getBooleanExtra(Constants.EXTRA_PASSCODE_CHANGE, false)) {
					verifying = false;
					prompt.setText(R.string.passcode_new);
				} else {
					PasscodeUtils.setTimeStamp(this);
					done(null);
				}
			} else {
				int fails = prefs.getInt(Constants.PREF_PASSCODE_FAIL_COUNTER, 0) + 1;
				prefs.edit().putInt(Constants.PREF_PASSCODE_FAIL_COUNTER, fails).commit();
				if (fails >= MAX_FAILS && prefs.getBoolean(Constants.PREF_PASSCODE_ERASE_DATA, false)) {
					done(PasscodeUtils.PASSCODE_LOGOUT);
				} else {
					prompt.setText(R.string.passcode_wrong);
				}
			}
		} else if (entered.length() == 0) {
			prompt.setText(R.string.passcode_new);
		} else if (firstEntry == null) {
			firstEntry = entered;
			prompt.setText(R.string.passcode_confirm);
		} else if (firstEntry.equals(entered)) {
			prefs.edit().putBoolean(Constants.PREF_PASSCODE, true).putString(Constants.PREF_PASSCODE_VALUE, entered)
					.commit();
			PasscodeUtils.setTimeStamp(this);
			done(null);
		} else {
			firstEntry = null;
			prompt.setText(R.string.passcode_mismatch);
		}
	}

	private void done(String action) {
		Intent data = new Intent(action);
		setResult(RESULT_OK, data);
		finish();
	}
}

package com.jalranix.android.activities;

import android.app.Activity;
import android.content.Intent;

import com.jalranix.android.Constants;
import com.jalranix.android.util.PasscodeUtils;
import com.jalranix.android.util.Util;

/**
 * The passcode guard of a screen: asks for the passcode on start unless the screen was marked
 * checked, stamps the time on pause, and closes the screen when the passcode is not given.
 */
public class PasscodeProtectedActivity {

	public static final int REQUEST_PASSCODE = 0x7a5c;

	private Activity ctx;
	private boolean passcodeChecked;
	private boolean asking;

	public PasscodeProtectedActivity(Activity ctx) {
		this.ctx = ctx;
	}

	public void setPasscodeChecked(boolean checked) {
		this.passcodeChecked = checked;
	}

	public void changeContext(Activity ctx) {
		this.ctx = ctx;
	}

	public void onStart() {
		if (!passcodeChecked && !asking && PasscodeUtils.checkShowPasscode(ctx)) {
			asking = true;
			Intent i = new Intent(ctx, PasscodeActivity.class);
			i.putExtra(Constants.EXTRA_PASSCODE_VERIFY, true);
			ctx.startActivityForResult(i, REQUEST_PASSCODE);
		}
		passcodeChecked = false;
	}

	public void onPause() {
		PasscodeUtils.setTimeStamp(ctx);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PASSCODE) {
			return;
		}
		asking = false;
		if (data != null && PasscodeUtils.PASSCODE_LOGOUT.equals(data.getAction())) {
			Util.doLogoutUser(ctx, null, LoginActivity.class);
		} else if (resultCode != Activity.RESULT_OK) {
			ctx.finish();
		}
	}
}

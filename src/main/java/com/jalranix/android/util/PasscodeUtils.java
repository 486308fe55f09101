/*
 * Keeps the app passcode state in the default SharedPreferences: setTimeStamp stores the current
 * time under passcodeStamp, checkShowPasscode compares the time elapsed since then with a minute
 * limit, and clearPasscodeSettings removes the stored keys.
 */
package com.jalranix.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This class is for shared passcode utilities.
 */
public class PasscodeUtils {
	public static final String PASSCODE_LOGOUT = "com.jalranix.android.logout";

	public static void setTimeStamp(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("passcodeStamp", System.currentTimeMillis());
		editor.commit();
	}


	public static void clearPasscodeSettings(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("passCode");
		editor.remove("passcodeEraseData");
		editor.remove("passcodeFails");
		editor.remove("passcodeRequireImmediately");
		editor.remove("passcodeStamp");
		editor.remove("passcodeValue");
		editor.commit();
	}


	public static boolean checkShowPasscode(Context ctx) {
		boolean result = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// only when a passcode is configured
		if (isPasscodeSet(ctx)) {
			// check time stamp plus time
			Long currentTime = Long.valueOf(System.currentTimeMillis());
			// A missing stamp reads as 0, so the elapsed time is huge and the passcode is asked
			// for.
			Long stamp = preferences.getLong("passcodeStamp", 0);
			Long diff = Long.valueOf(currentTime - stamp);
			// Within one second of the stamp the passcode is never asked for.
			if (diff > 1000) {
				// A positive policy value in minutes wins; otherwise the stored preference string,
				// default "5", is parsed, and a non-numeric value throws NumberFormatException.
				int requireLength = Policies.getInstance().getPasscodeProtectMinutes() > 0 ? Policies.getInstance().getPasscodeProtectMinutes() : 
					Integer.parseInt(preferences.getString("passcodeRequireMinutes", "5"));
				// E.g. 5 minutes gives 300000 ms: 300001 ms since the stamp asks again, while
				// exactly 300000 does not.
				if (diff > (requireLength * 60 * 1000)){
					// passcode has to be asked again
					result = true;
				}
			}
		}
		return result;
	}


	public static boolean isPasscodeSet(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		boolean result = false;

		// Needs both the passCode flag and a non-empty passcodeValue.
		result = preferences.getBoolean("passCode", false) && !"".equals(preferences.getString("passcodeValue", ""));
		return result;
	}


}

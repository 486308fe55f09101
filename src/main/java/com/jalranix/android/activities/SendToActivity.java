package com.jalranix.android.activities;

import android.os.Bundle;

import com.jalranix.android.AndroidApplication;
import com.jalranix.android.dialog.fragments.SendToFragment;

/**
 * Receives files shared into the app (send, view) and picks files out of the drive for other apps
 * (get content): it shows the send-to dialog and ends with it.
 */
public class SendToActivity extends PasscodeBaseActivity {

	private static final String TAG_SENDTO = "sendto";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AndroidApplication) getApplication()).changeContextTransferQueue(this);
		if (getSupportFragmentManager().findFragmentByTag(TAG_SENDTO) == null) {
			SendToFragment.newInstance(getIntent()).show(getSupportFragmentManager(), TAG_SENDTO);
		}
	}

	/**
	 * The dialog was closed: so is this screen.
	 */
	public void onDismissed() {
		if (!isFinishing()) {
			finish();
		}
	}
}

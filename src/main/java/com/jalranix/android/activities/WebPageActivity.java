/*
 * Hosts a WebPageFragment, built from the launching intent's extras, in the web_actions_activity
 * layout, and shows the action bar's up arrow, which finishes this activity.
 */
package com.jalranix.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.jalranix.android.R;
import com.jalranix.android.dialog.fragments.WebPageFragment;

public class WebPageActivity extends PasscodeBaseActivity {

	WebPageFragment webFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_actions_activity);

		// The fragment is created only on a fresh start; after recreation the fragment manager
		// restores the existing one, so webFragment stays null in that case.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			webFragment = WebPageFragment.newInstance(getIntent().getExtras());
			fragmentManager
				.beginTransaction()
				.replace(R.id.webactions_fragment, webFragment)
				.commit();
		}
		
		ActionBar ab = getSupportActionBar();
		// The up arrow sends android.R.id.home, which onOptionsItemSelected handles.
		if (ab != null) ab.setDisplayHomeAsUpEnabled(true);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish(); // effectively go to previous activity, not create a new one
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}

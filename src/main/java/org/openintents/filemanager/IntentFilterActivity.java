/*
 * Opens a file list for picking a file, configured from the launching intent. onCreate collects
 * the start directory, an optional preselected file name and a MIME filter into a Bundle of
 * extras. chooseListType then sets the title and attaches a SimpleFileListFragment built from that
 * Bundle. The back key goes to the fragment first, so it can step back through folders, before the
 * activity's default handling.
 */
package org.openintents.filemanager;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;

import org.openintents.filemanager.lists.FileListFragment;
import org.openintents.filemanager.lists.SimpleFileListFragment;
import org.openintents.filemanager.util.FileUtils;

public class IntentFilterActivity extends SherlockFragmentActivity {

	private static final String TAG = IntentFilterActivity.class.getSimpleName();

	/**
	 * Set in chooseListType and read by the key handlers to route back presses.
	 */
	private FileListFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
		Log.w(TAG, "onCreate");

        Intent intent = getIntent();

        // Missing extras are replaced with an empty Bundle, so the later puts and lookups need no
        // null checks.
        Bundle extras = intent.getExtras();
        if (extras == null) {
        	extras = new Bundle();
        }
        
		// A DIR_PATH supplied by the caller is kept; otherwise the list starts at external
		// storage.
		if (!extras.containsKey("org.openintents.extra.DIR_PATH")) {
			// Start from standard sdcard
			File folder=new File(Environment.getExternalStorageDirectory().getAbsolutePath());
			File sdcardFolder=new File(folder.getAbsolutePath());
        	extras.putString("org.openintents.extra.DIR_PATH", sdcardFolder.getAbsolutePath());
        }

        // Start from the file given as intent data, if any.
       final File intentFile = FileUtils.getFile(this.getIntent().getData());
       // A file named by the intent data overrides the start directory, including one the caller
       // set.
       if (intentFile != null) {
    	   final File parent = FileUtils.getPathWithoutFilename(intentFile);
    	   if (parent != null) {
    		   // If an intentFile exists, start to directory of that file.
    		   extras.putString("org.openintents.extra.DIR_PATH", parent.getAbsolutePath());
    	   }
    	   // Reference comparison: the file name is added only when the returned parent is a
    	   // different object from the intent file.
    	   if (parent != intentFile) {
    		   extras.putString("org.openintents.extra.FILENAME", intentFile.getName());
    	   }
       }

        // A filter set by the caller takes precedence over the intent's own MIME type.
        if (!extras.containsKey("org.openintents.extra.FILTER_MIMETYPE") &&
                intent.getType() != null) {
            // We have been invoked with an explicit mime type we should use
            extras.putString("org.openintents.extra.FILTER_MIMETYPE", intent.getType());
        }

		chooseListType(intent, extras);
    }

	private void chooseListType(Intent intent, Bundle extras) {
		// Set the title
		if (intent.hasExtra("org.openintents.extra.TITLE")) {
			setTitle(intent.getStringExtra("org.openintents.extra.TITLE"));
		} else {
			setTitle(R.string.pick_title);
		}

		// Reuse an existing fragment if there is one.
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Looked up by its class-name tag, so a fragment restored after recreation is reused, and
		// the freshly built extras are not applied to it.
		mFragment = (SimpleFileListFragment) fragmentManager
				.findFragmentByTag(SimpleFileListFragment.class.getName());

		// New fragment to be created?
		if (mFragment == null) {
		    mFragment = SimpleFileListFragment.newInstance(false, extras);
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.add(android.R.id.content, mFragment,
					SimpleFileListFragment.class.getName());
			fragmentTransaction.commit();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Above DONUT, back is handled on key up, and on DONUT and below it is handled in
		// onKeyDown, so each press reaches pressBack only once.
		if (mFragment instanceof SimpleFileListFragment
				&& Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// True means the fragment consumed the back press; false falls through to the
				// default handling.
				if (((SimpleFileListFragment) mFragment).pressBack()) {
					return true;
				}
			}

		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mFragment instanceof SimpleFileListFragment
				&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (((SimpleFileListFragment) mFragment).pressBack()) {
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}

/*
 * Runs scribble editing in a NewScribbleFragment that receives the launching intent's extras as
 * arguments, together with a headless IOpenEditImpl fragment found by its tag. Camera results for
 * the picture request code go to the fragment's ImageProcessingDecorator when that decorator is
 * enabled. openPdfFile has two paths. With a usable local file, it tells the tagged fragment which
 * file will be edited and launches another NewScribbleActivity. With none, it shows progress
 * through that fragment and starts a ScribbleLoaderThread.
 */
package com.jalranix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Window;

import com.jalranix.android.R;
import com.jalranix.android.fragments.IOpenEditImpl;
import com.jalranix.android.newscribble.ImageProcessingDecorator;
import com.jalranix.android.newscribble.SettingsState;
import com.jalranix.android.tasks.IOpenEditFragment;
import com.jalranix.android.tasks.ScribbleLoaderThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class NewScribbleActivity extends PasscodeBaseActivity implements IOpenEditImpl.IOpenEditActivity {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    private NewScribbleFragment scribbleFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The progress feature must be requested before any content is set.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scribble_activity);
        // The title is the launching intent's "filename" extra.
        setTitle(getIntent().getStringExtra("filename"));

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            // Pass the Intent's extras to the fragment as arguments
            scribbleFragment = new NewScribbleFragment();
            // The fragment is created only on first launch. After recreation it is looked up by
            // container id instead.
            scribbleFragment.setArguments(getIntent().getExtras());

            fm.beginTransaction().replace(R.id.scribble_fragment, scribbleFragment).commit();

            // If there is no open/edit persistent fragment available create a new one.
            if (fm.findFragmentByTag(IOpenEditImpl.TAG) == null) {
                fm.beginTransaction().add(new IOpenEditImpl(),IOpenEditImpl.TAG).commit();
            }
        } else {
            // Restore state
            scribbleFragment = (NewScribbleFragment) fm.findFragmentById(R.id.scribble_fragment);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Capture the scanned image and add to page
        if (requestCode == ImageProcessingDecorator.PICTURE_REQUEST_CODE) {
            // A capture result is used only when the image-processing decorator is active and the
            // camera returned RESULT_OK. All other request codes are ignored here.
            if (scribbleFragment.getComponent().getUState().hasDecorator(
                    SettingsState.Decorators.ImageProcessing)) {
                if (resultCode == RESULT_OK) {
                    ImageProcessingDecorator scribbleDecoerator = (ImageProcessingDecorator) scribbleFragment
                            .getComponent().returnDecorator(SettingsState.Decorators.ImageProcessing);
                    // The captured image's path is read back from the media store and handed to
                    // the decorator for scan processing.
                    String capturedImageFilePath = scribbleDecoerator.readImageNameFromMediaStore();
                    scribbleDecoerator.processImageScan(capturedImageFilePath, false);
                }
            }
        }
    }

    public NewScribbleFragment getFragment() {
        return scribbleFragment;
    }

    @Override
    public IOpenEditFragment getIOpenEditActivityImpl() {
        // Returns the tagged open/edit fragment, or adds a new one under the same tag when none is
        // found.
        FragmentManager fm = getSupportFragmentManager();
        IOpenEditFragment iOpenEditActivity = (IOpenEditFragment) getSupportFragmentManager().findFragmentByTag(IOpenEditImpl.TAG);
        if (iOpenEditActivity == null) {
            iOpenEditActivity = new IOpenEditImpl();
            fm.beginTransaction().add((Fragment) iOpenEditActivity,IOpenEditImpl.TAG).commit();
        }
        return iOpenEditActivity;
    }

	
	@Override
	public void openPdfFile(String definitionId, File localFile, String label, String parentId, String parentLabel,
			String fileId, String rcid, String mimeType, boolean createNewScribble,boolean canModify, ArrayList<String> scannedImages, boolean deleteFile) {
        // With deleteFile set, an existing local copy is removed and localFile becomes null. For
        // example, deleteFile true with a file on disk goes to the loader branch below, so the
        // document is fetched again.
        if (deleteFile && localFile != null && localFile.exists()) {
            localFile.delete();
            localFile = null;
        }

		if (localFile != null && localFile.exists()) {
			Intent intent = new Intent(this,NewScribbleActivity.class);
			intent.putExtra("url", definitionId);
			intent.putExtra("local_uri", localFile.getAbsolutePath());
			intent.putExtra("parentid", parentId);
			intent.putExtra("filename", label);
			intent.putExtra("fileid", fileId);
			intent.putExtra("rcid", rcid);
			intent.putExtra("mimetype", mimeType);
			intent.putExtra("canModify",canModify);
			intent.putExtra("newScribble", createNewScribble);
			
			if (scannedImages != null) {
				// The list is converted to a String array because it is stored as an array extra.
				String[] images = scannedImages.toArray(new String[scannedImages.size()]);
				intent.putExtra("extra_scanned_images",images);
			}
			
			// If there is a local file inform the persistent execution fragment
			// that this file is about to be edited.
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentByTag(IOpenEditImpl.TAG);
			if (fragment != null && fragment instanceof IOpenEditFragment) {
				IOpenEditFragment openActivity = (IOpenEditFragment) fragment;
				try {
					// The file id is passed as null. Only the path, label and parent id identify
					// the file being edited.
					openActivity.setEditFile(localFile.getAbsolutePath(), null,label,parentId);
				} catch (FileNotFoundException e) {
					Log.e(LOG_TAG,e.getMessage());
					e.printStackTrace();
				}
			}
			startActivityForResult(intent, 34);
		} else {
			// Without a tagged IOpenEditFragment this branch does nothing, so the document is
			// neither loaded nor opened.
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentByTag(IOpenEditImpl.TAG);
			if (fragment != null && fragment instanceof IOpenEditFragment) {
				IOpenEditFragment openActivity = (IOpenEditFragment) fragment;
				openActivity.onShowProgressDialog();
				// The fragment is the loader's callback. The thread is registered with the
				// fragment before start, so the fragment already holds it when the first callbacks
				// arrive.
				ScribbleLoaderThread loaderThread = new ScribbleLoaderThread(openActivity, label, mimeType, rcid, fileId, parentId, definitionId);
				openActivity.setScribbleOpenThread(loaderThread);
				loaderThread.start();
			}
		}
	}
}

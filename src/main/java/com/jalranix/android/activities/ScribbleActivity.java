package com.jalranix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.jalranix.android.R;
import com.jalranix.android.fragments.IOpenEditImpl;
import com.jalranix.android.fragments.ScribbleFragment;
import com.jalranix.android.newscribble.ImageProcessingDecorator;
import com.jalranix.android.newscribble.SettingsState;
import com.jalranix.android.tasks.IOpenEditFragment;
import com.jalranix.android.tasks.PdfThumbsClenupThread;

import java.io.File;
import java.util.ArrayList;

/**
 * The scribble screen of a file on the server: hosts a ScribbleFragment, which loads the file's
 * PDF through IOpenEditImpl; back and up offer to save the changes.
 */
public class ScribbleActivity extends PasscodeBaseActivity implements IOpenEditImpl.IOpenEditActivity {

	private ScribbleFragment scribbleFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scribble_activity);
		setTitle(getIntent().getStringExtra("filename"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		FragmentManager fm = getSupportFragmentManager();
		if (savedInstanceState == null) {
			Bundle e = getIntent().getExtras();
			scribbleFragment = ScribbleFragment.newInstance(e.getString("url"), e.getString("rcid"), e.getString("fileid"),
					e.getString("mimetype"), e.getString("parentid"), e.getString("parentLabel"), e.getString("filename"),
					e.getBoolean("newScribble"), e.getBoolean("scribbleMode"), e.getBoolean("canModify"), e.getString("fileToReopen"),
					e.getBoolean("scribbleEnabled", true), null);
			fm.beginTransaction().add(new IOpenEditImpl(), IOpenEditImpl.TAG)
					.replace(R.id.scribble_fragment, scribbleFragment).commit();
			// page thumbnails and shared copies of earlier days are no longer needed
			new PdfThumbsClenupThread(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS).start();
		} else {
			scribbleFragment = (ScribbleFragment) fm.findFragmentById(R.id.scribble_fragment);
		}
	}

	public SherlockFragment getScribbleFragment() {
		return scribbleFragment;
	}

	@Override
	public void onBackPressed() {
		scribbleFragment.onSave();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			scribbleFragment.saveChanges(true, true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The camera's picture for the page toolbar's "Scanned page" becomes a page, as on the new-scribble screen. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ImageProcessingDecorator.PICTURE_REQUEST_CODE && resultCode == RESULT_OK) {
			ImageProcessingDecorator scan = (ImageProcessingDecorator) scribbleFragment.core().getComponent()
					.returnDecorator(SettingsState.Decorators.ImageProcessing);
			if (scan != null) {
				scan.processImageScan(scan.readImageNameFromMediaStore(), false);
			}
		}
	}

	@Override
	public IOpenEditFragment getIOpenEditActivityImpl() {
		return (IOpenEditFragment) getSupportFragmentManager().findFragmentByTag(IOpenEditImpl.TAG);
	}

	/**
	 * The loader has the file's PDF: the scribble fragment opens it.
	 */
	@Override
	public void openPdfFile(String url, File localPdf, String mFilename, String mParentId, String title,
			String mDefinitionId, String mRcid, String mMimeType, boolean newFile, boolean canModify,
			ArrayList<String> imageList, boolean useSavedFragment) {
		scribbleFragment.setLoadedFile(mDefinitionId, mFilename, url);
		scribbleFragment.openLoadedScribbleDoc();
	}
}

/*
 * Hosts a document viewer screen: it places a DocumentViewerFragment built from the launching
 * intent's extras and a headless IOpenEditImpl fragment that drives opening files for editing or
 * scribbling. Background loader threads report back through the IOpenEditFragment callbacks, which
 * show, update and dismiss a progress dialog and then either open the cached file in an external
 * app or report a failure. The activity observes InterfaceModel only between onStart and onStop.
 * It also offers options-menu actions (up navigation, transfers, settings, logout) and an overlay
 * action bar that hides itself a few seconds after each showActionbar call.
 */
package com.jalranix.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.dialog.fragments.CustomProgressDialog;
import com.jalranix.android.dialog.fragments.DownloadsListFragment;
import com.jalranix.android.dialog.fragments.TransferQueueFragment;
import com.jalranix.android.fragments.DocumentViewerFragment;
import com.jalranix.android.fragments.IOpenEditImpl;
import com.jalranix.android.fragments.ScribbleFragment;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.MediaModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.tasks.IOpenEditFragment;
import com.jalranix.android.tasks.OpenEditLoaderThread;
import com.jalranix.android.tasks.ScribbleLoaderThread;
import com.jalranix.android.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts both as the loader callback target (IOpenEditFragment) and as the host that hands out the
 * IOpenEditImpl fragment (IOpenEditActivity).
 */
public class DocumentViewerActivity extends PasscodeBaseActivity implements Observer, IOpenEditFragment , IOpenEditImpl.IOpenEditActivity {

	protected static final String LOG_TAG = "DocumentViewerActivity";

	/**
	 * Set through setOpenEditThread. It is cancelled in onPause and when the progress dialog is
	 * cancelled, and read in onLoadDocumentFinished to find the loaded item's model.
	 */
	private OpenEditLoaderThread openEditLoaderThread;
	
	/**
	 * Ids passed straight to onCreateDialog, which shows each dialog itself rather than leaving
	 * that to the activity's managed-dialog mechanism.
	 */
	private static final int DIALOG_LOGOUT = 0;
	private static final int DIALOG_DOWNLOADS = 2;
	private static final int DIALOG_TRANSFERS = 3;
	private static final int DIALOG_PROGRESS = 4;

	/**
	 * Assigned on the UI thread in onShowProgressDialog; onProgressUpdate and onHideProgressDialog
	 * skip their work while it is still null.
	 */
	private ProgressDialog progressDialog;
	private InterfaceModel ifModel;
	/**
	 * True from the moment the logout dialog is shown until either of its buttons is pressed.
	 */
	boolean showLogoutDialog;
	
	/**
	 * Created only when an action bar exists, so showActionbar treats a null handler as "no action
	 * bar" and does nothing.
	 */
	private Handler handler;
	/**
	 * Title captured at creation; showActionbar falls back to it when called with a null title.
	 */
	private CharSequence genericTitle;
	
	/**
	 * Duration in milliseconds to show the action bar (button and title)
	 */
	private int ActionBarHideDelay=3000;
	
	/**
	 * Runnable that hides the action bar (button and title).
	 * */
	Runnable hideActionBar = new Runnable() {	public void run() {	
		getSupportActionBar().hide();	
	}};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		((AndroidApplication)this.getApplication()).clearMenuPreload();
		
		// Must run before setContentView; the overlay feature lets the action bar float over the
		// viewer, so hiding and showing it does not resize the content.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		setContentView(R.layout.viewer_activity);

		Bundle extras = getIntent().getExtras();
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Only on first creation: after recreation the fragment manager restores both fragments
		// itself, and adding them again would duplicate them.
		if(savedInstanceState == null) {
			// Assumes the launching intent carried extras; a null bundle would fail here.
			String viewerContextId = extras.getString("viewerContextId");
			String selectedId = extras.getString("viewerSelectedId");
			
			DocumentViewerFragment frag = DocumentViewerFragment.newInstance(viewerContextId, selectedId);
			fragmentManager.beginTransaction().replace(R.id.viewer_fragment, frag).commit();
			
			// The tag lookup keeps at most one IOpenEditImpl instance attached.
			if(fragmentManager.findFragmentByTag(IOpenEditImpl.TAG) == null) {
				fragmentManager.beginTransaction().add(new IOpenEditImpl(), IOpenEditImpl.TAG).commit();
			}
		}
		
		ActionBar actionBar=getSupportActionBar();
        if (actionBar!=null) {
            genericTitle=actionBar.getTitle();
        	handler=new Handler();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registration is paired with the deleteObserver call in onStop, so the model holds no
		// reference to a stopped activity.
		ifModel = InterfaceModel.getInterfaceModel();	
		ifModel.addObserver(this);
	}
	
	@Override
	protected void onStop() {
		ifModel.deleteObserver(this);
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//upload any pending edited files
		if(Model.connectionState.isDataConnectionAvailable())
			Util.uploadEditedFiles(getApplicationContext());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops any running open-for-edit download when the screen leaves the foreground.
		if(openEditLoaderThread != null)
			openEditLoaderThread.cancel();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;

		switch(id) {
		// The alert is shown here, and dlg stays null, so the caller gets nothing back for this
		// id.
		case DIALOG_LOGOUT:
			AlertDialog.Builder builder = new AlertDialog.Builder(DocumentViewerActivity.this);
			builder.setTitle(R.string.logout_title);
			builder.setMessage(R.string.logout_question)
			.setCancelable(false)
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Util.doLogoutUser(DocumentViewerActivity.this, null, LoginActivity.class);
					showLogoutDialog = false;
					dialog.cancel();
				}
			})
			.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					showLogoutDialog = false;
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			showLogoutDialog = true;
			alert.show();
			break;
		// Cancelling the dialog (for example with the back key) also cancels the running loader
		// thread before dismissing.
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(DocumentViewerActivity.this);
			progressDialog.setTitle("Downloading document");
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(openEditLoaderThread != null) {
						openEditLoaderThread.cancel();
					}
					dialog.dismiss();
				}
			});
			progressDialog.show();
			dlg = progressDialog;
			break;
		case DIALOG_DOWNLOADS:
			// The downloads list is offered only when the download folder already exists on
			// external storage; otherwise nothing is shown and null is returned.
			File downloadFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), getResources().getString(R.string.downloadFolderName));
			if(downloadFolder != null && downloadFolder.exists()) {
				DownloadsListFragment frag = new DownloadsListFragment();
				frag.setCancelable(true);
				frag.show(this.getSupportFragmentManager(), "downloads_dialog");
				// A DialogFragment builds its dialog only after the show transaction executes, so
				// getDialog can still be null here; hence the null check before configuring it.
				dlg = frag.getDialog();		
				if(dlg != null) {
					dlg.setCanceledOnTouchOutside(true);
				}
			}
			break;
		case DIALOG_TRANSFERS:
			TransferQueueFragment frag = new TransferQueueFragment();
			frag.setCancelable(true);
			frag.show(this.getSupportFragmentManager(), "transfers_dialog");
			dlg = frag.getDialog();	
			if(dlg != null) {
				dlg.setCanceledOnTouchOutside(true);
			}
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retVal=true;

		switch (item.getItemId()) {
		// Up navigation returns the viewed document's parent id and label to the caller as the
		// result, then closes the screen.
		case android.R.id.home:
		    Intent resultData = new Intent();
			resultData.putExtra("parent_id", getDocumentViewerFragment().getParentId());
			resultData.putExtra("parent_label", getDocumentViewerFragment().getParentLabel());
	        
			this.setResult(RESULT_OK, resultData);
	        
			finish();
	        break;
		case R.id.menu_transfers:
			onCreateDialog(DIALOG_TRANSFERS);
			break;
		case R.id.menu_settings:
			Intent intentSettings = new Intent(DocumentViewerActivity.this, ApplicationSettingsActivity.class);
			DocumentViewerActivity.this.startActivity(intentSettings);
			break;
		case R.id.menu_logout:
			onCreateDialog(DIALOG_LOGOUT);
			break;
		default:
			retVal=super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}

	/**
	 * Overridden from ActionBarSherlock's FragmentActivity. Clear all
	 * menu items, add the screen's own and call super implementation.
	 */
	public boolean onPrepareOptionsMenu(Menu menu){
		// onPrepareOptionsMenu runs each time the menu is shown, so clearing first keeps repeated
		// inflations from duplicating items.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.viewer_activity_menu, menu);
		return super.onPrepareOptionsMenu(menu);	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void update(Observable observable, Object data) { }

	@Override
	public void setOpenEditThread(OpenEditLoaderThread thread) {
		openEditLoaderThread = thread;
	}

	@Override
	public void onLoadDocumentFinished(ScribbleFragment.ScribbleLoadStatus status) {
		
		// Called from the loader, possibly off the UI thread; the dialogs that follow are posted
		// to the UI thread.
		onHideProgressDialog();
		
		//prompt user to edit this file
    	switch(status) {
    	case SUCCESS:
    	{
    		//show in chooser
    		this.runOnUiThread(new Runnable() {

    			public void run() {	
    				
    				// The model comes from the thread registered through setOpenEditThread, so
    				// that call must have happened before loading finished.
    				MediaModel mm = openEditLoaderThread.getModel();    				
    				// If the cached file for editing is missing, nothing is shown at all.
    				File fileForEditing = CacheFileIdentificator.getFileForEditing(mm.getDefinitionId(), mm.getParentId(), mm.getFilename());
    				if(fileForEditing != null && fileForEditing.exists()) {
    					Intent intent = Util.createFilteredChooser(DocumentViewerActivity.this, Intent.ACTION_VIEW, Uri.fromFile(fileForEditing), mm.getMimeType(), getString(R.string.dialog_open_with));
    					// A null chooser means no installed app handles this MIME type; the user
    					// gets a toast and the failure is logged.
    					if(intent != null) {
    						startActivity(intent);
    					} else {
    						Log.e(LOG_TAG, String.format("Could not create chooser for item: %1$s mimetype: %2$s", fileForEditing.getName(), mm.getMimeType()));
    						Toast.makeText(DocumentViewerActivity.this, R.string.info_could_not_find_application, Toast.LENGTH_SHORT).show();    						
    					}
    				}
    			}});}
    		break;
    	// Any status other than SUCCESS produces the same conversion-failed alert.
    	default:
    	{
    		runOnUiThread(new Runnable() {
    			
    			@Override
    			public void run() {
    				AlertDialog.Builder builder = new AlertDialog.Builder(DocumentViewerActivity.this);
    				builder.setTitle(R.string.scribble_conversion_failed_title);
    				builder.setMessage(R.string.scribble_conversion_failed_message)
    				.setCancelable(false)
    				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.cancel();
    					}
    				});
    				AlertDialog alert = builder.create();
    				alert.show();
    			}
    		});
    	}
    	break;
    	}
	}
	
	@Override
	public void onShowProgressDialog() {
		// Posted to the UI thread, so progressDialog is set only after this runnable runs, not
		// when this method returns.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog = (ProgressDialog)onCreateDialog(DIALOG_PROGRESS);
			}
		});
		
	}
	
	@Override
	public void onHideProgressDialog() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}		
	}

	@Override
	public void onProgressUpdate(final long percent) {

		//update on ui thread
		runOnUiThread(new Runnable() {
			public void run() {
				if(progressDialog != null) {
					progressDialog.setProgress((int)percent);
				}
			}
		});
	}

	/**
	 * Returns whatever fragment currently occupies the viewer container, as placed in onCreate.
	 */
	private DocumentViewerFragment getDocumentViewerFragment() {
		return (DocumentViewerFragment)getSupportFragmentManager().findFragmentById(R.id.viewer_fragment);
	}

	@Override
	public void setEditFile(String path, String fileId) throws FileNotFoundException {
	    // noop
	}

	@Override
	public void setEditFile(String path, String fileId, String filename,
			String parentId) throws FileNotFoundException {
		// noop
	}


	@Override
	public void registerProgressDialog(CustomProgressDialog dlg) {
		
	}

	@Override
	public void setScribbleOpenThread(ScribbleLoaderThread thread) {
		
	}

	@Override
	public ScribbleLoaderThread getScribbleLoader() {
		return null;
	}
	
	/*
	 * Implements IOpenEditActivity -- returns the IOpenEditImpl fragment,
	 * adding it to the fragment manager if it is not there yet.
	 * */
	@Override
	public IOpenEditFragment getIOpenEditActivityImpl() {
		FragmentManager fm = getSupportFragmentManager();
		IOpenEditFragment openEditActivity = (IOpenEditFragment) getSupportFragmentManager().findFragmentByTag(IOpenEditImpl.TAG);
		if(openEditActivity == null) {
			openEditActivity =new IOpenEditImpl();
			fm.beginTransaction().add((Fragment)openEditActivity, IOpenEditImpl.TAG).commit();
		}
		return openEditActivity;
	}

	/**
	 * Each call shows the bar and restarts the hide timer: calls at 0 ms and 2000 ms hide the bar
	 * at 5000 ms, because removeCallbacks drops the earlier pending hide.
	 */
	public void showActionbar (String title) {
		if (handler!=null) {
			if (title!=null) {
				getSupportActionBar().setTitle(title);
			} else {
				getSupportActionBar().setTitle(genericTitle);
			}
			getSupportActionBar().show();
			handler.removeCallbacks(hideActionBar);
			handler.postDelayed(hideActionBar, ActionBarHideDelay);	
		}
	}

	@Override
	public void openPdfFile(String url, File localFile,
			final String filename, final String parentid, String parentLabel,
			final String fileid, final String rcid, String mimetype,
			boolean isNewScribble, boolean canModify, ArrayList<String> scannedImages, boolean deleteFile) {

		// With deleteFile set, an existing local copy is removed first, which forces the download
		// branch below.
		if(deleteFile && localFile != null && localFile.exists())
			localFile.delete();
		
		// Without a local file, the download runs on a ScribbleLoaderThread reporting to the
		// IOpenEditImpl fragment; if that fragment is not attached, nothing happens.
		if((localFile == null) || (! localFile.exists())) {
			FragmentManager fm = getSupportFragmentManager();
			Fragment scribChooser = fm.findFragmentByTag(IOpenEditImpl.TAG);
			if(scribChooser != null && (scribChooser instanceof IOpenEditFragment)) {
				final IOpenEditFragment openEditActivity = (IOpenEditFragment)scribChooser;
				//bring up progress dialog
				openEditActivity.onShowProgressDialog();
				//do the download on a new thread
				final ScribbleLoaderThread thread = new ScribbleLoaderThread(openEditActivity, filename, mimetype, rcid, fileid, parentid, url);
				openEditActivity.setScribbleOpenThread(thread);
				thread.start();
			}
		} else {
			// With a local file present, NewScribbleActivity opens it directly, using request code
			// 34.
			Intent scribble = new Intent(DocumentViewerActivity.this, NewScribbleActivity.class);
			scribble.putExtra("url", url);
			scribble.putExtra("local_uri", localFile.getAbsolutePath());
			scribble.putExtra("parentid", parentid);
			scribble.putExtra("filename", filename);
			scribble.putExtra("fileid", fileid);
			scribble.putExtra("rcid", rcid);
			scribble.putExtra("mimetype", mimetype);
			scribble.putExtra("canModify", canModify);
			scribble.putExtra("newScribble", isNewScribble);
			if(scannedImages != null) {
				// The list is copied into a String array because the intent extra is stored as
				// String[].
				String[] strings = new String[scannedImages.size()];
				strings = scannedImages.toArray(strings);
				scribble.putExtra("extra_scanned_images", strings);
			}
			startActivityForResult(scribble, 34);
		}
	}
}

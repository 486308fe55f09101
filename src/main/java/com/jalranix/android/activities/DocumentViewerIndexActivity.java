/*
 * Runs a full-screen viewer that hosts a DocumentViewerIndexFragment built from the
 * "viewerContextId" and "viewerSelectedId" intent extras, and finds that fragment again in the
 * fragment manager after recreation. While started it is registered as an observer of the shared
 * InterfaceModel, and on resume it uploads edited files when a data connection is reported. It
 * also acts as the IOpenEditFragment callback for an open/edit loader thread. The thread is stored
 * through setOpenEditThread and drives the progress dialog through onShowProgressDialog,
 * onProgressUpdate and onHideProgressDialog. onLoadDocumentFinished then either offers an app
 * chooser for the cached edit file or shows a failure alert.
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
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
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
import com.jalranix.android.fragments.DocumentViewerIndexFragment;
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
import java.util.Observable;
import java.util.Observer;

public class DocumentViewerIndexActivity extends PasscodeBaseActivity implements Observer, IOpenEditFragment {
	protected static final String LOG_TAG = "DocumentViewerIndexActivity";
	/**
	 * Dialog ids for onCreateDialog. This class calls onCreateDialog directly instead of through
	 * showDialog, so each case builds and shows its own dialog.
	 */
	private static final int DIALOG_LOGOUT = 0;
	private static final int DIALOG_DOWNLOADS = 2;
	private static final int DIALOG_TRANSFERS = 3;
	private static final int DIALOG_PROGRESS = 4;
	
	public static final int IMAGE_CAPTURE_RESULT = 0;
	public static final int VIDEO_CAPTURE_RESULT = 1;
	public static final int PICK_FILE_RESULT     = 2;
	public static final int ANNOTATE_FILE_RESULT = 3;
	
	private InterfaceModel ifModel;
	/**
	 * Set to true when the logout alert is shown, and back to false when either of its buttons is
	 * pressed.
	 */
	boolean showLogoutDialog;
	private DocumentViewerIndexFragment viewerFragment;
	/**
	 * Stored by setOpenEditThread. It is cancelled on pause and when the progress dialog is
	 * cancelled, and onLoadDocumentFinished reads its model. The reference is kept after cancel.
	 */
	private OpenEditLoaderThread openEditLoaderThread;
	/**
	 * Null until onShowProgressDialog has run on the UI thread. It is not cleared after dismiss,
	 * so later updates reach the dismissed dialog.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((AndroidApplication)getApplication()).clearMenuPreload();
		
		// Window features must be requested before setContentView, otherwise Android throws when
		// the content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	      WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.viewer_activity);
		
		Bundle extras = getIntent().getExtras();
		FragmentManager fm = getSupportFragmentManager();
		// A new fragment is created only on first launch. On recreation the fragment manager
		// restores the old one, so replacing it again would build a second viewer. This branch
		// assumes the launching intent carries extras; a null bundle would throw here.
		if (savedInstanceState == null) {
			String viewerContextId = extras.getString("viewerContextId");
			String selectedId      = extras.getString("viewerSelectedId");
			DocumentViewerIndexFragment viewer = DocumentViewerIndexFragment.newInstance(viewerContextId, selectedId);
			fm.beginTransaction().replace(R.id.viewer_fragment, viewer).commit();
			viewerFragment = viewer;
		} else {
			viewerFragment = (DocumentViewerIndexFragment)fm.findFragmentById(R.id.viewer_fragment);
		}
		
		ActionBar actionBar = getSupportActionBar();
		// The null check covers themes that supply no action bar.
		if (actionBar != null) { actionBar.hide(); }
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        ifModel = InterfaceModel.getInterfaceModel();
        // Registered in onStart and removed in onStop, so the shared model stops holding this
        // activity while it is not visible.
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
    	// Edited files are pushed only when the connection state reports data. Otherwise they wait
    	// for a later resume.
    	if (Model.connectionState.isDataConnectionAvailable()) {
    		Util.uploadEditedFiles(getApplicationContext());
    	}
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground stops any pending document download.
		if (openEditLoaderThread != null) {
			openEditLoaderThread.cancel();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// The result is used only by onShowProgressDialog. The other callers rely on the side
		// effect of the dialog being shown.
		switch (id) {
			case DIALOG_DOWNLOADS: {
                File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), this.getResources().getString(R.string.downloadFolderName));
                // The downloads list opens only when the download folder exists under external
                // storage. Otherwise the method returns null and nothing is shown.
                if (root != null && root.exists()) {
                	DownloadsListFragment downloadsListFragment = new DownloadsListFragment();
					downloadsListFragment.setCancelable(true);
					downloadsListFragment.show(getSupportFragmentManager(), "downloads_dialog");
					// DialogFragment.show only commits a transaction, so the fragment's dialog may
					// not exist yet. In that case the outside-touch setting is skipped.
					dialog = downloadsListFragment.getDialog();
					if (dialog != null) {
						dialog.setCanceledOnTouchOutside(true);
					}
                }
				break;
			}
			case DIALOG_TRANSFERS: {
				TransferQueueFragment transferQueueFragment = new TransferQueueFragment();
				transferQueueFragment.setCancelable(true);
				transferQueueFragment.show(getSupportFragmentManager(), "transfers_dialog");
				dialog = transferQueueFragment.getDialog();
				if (dialog != null) {
					dialog.setCanceledOnTouchOutside(true);
				}
				break;
			}
			case DIALOG_PROGRESS: {
				dialog = new ProgressDialog(this);
                dialog.setTitle("Downloading document");
                dialog.setCancelable(true);
                // Cancelling the download dialog also stops the loader thread, so no chooser or
                // alert follows a user cancel.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {	
					@Override
					public void onCancel(DialogInterface dialog) {
						if (openEditLoaderThread != null) {
							openEditLoaderThread.cancel();
						}
						dialog.dismiss();
					}
				});
                ((ProgressDialog)dialog).show();
				break;
			}
			case DIALOG_LOGOUT: {
				AlertDialog.Builder builder = new AlertDialog.Builder(DocumentViewerIndexActivity.this);
				builder.setTitle(R.string.logout_title);
				builder.setMessage(R.string.logout_question)
				       .setCancelable(false)
				       .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                Util.doLogoutUser(DocumentViewerIndexActivity.this, null, LoginActivity.class);
				                showLogoutDialog = false;
				                dialog.cancel();
				           }
				       })
				       .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) {
				                showLogoutDialog = false;
				                dialog.cancel();
				           }
				       });
				       AlertDialog alert = builder.create();
				       showLogoutDialog = true;
				       alert.show();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnSelection = true;

		// Handled items return true. Any other item falls through to the superclass.
		switch (item.getItemId()) {
			case R.id.menu_transfers: {
				onCreateDialog(DIALOG_TRANSFERS);
				break;
			}
			case R.id.menu_settings: {
				Intent intent = new Intent(this,ApplicationSettingsActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.menu_logout: {
				onCreateDialog(DIALOG_LOGOUT);
				break;
			}
			default: {
				returnSelection = super.onOptionsItemSelected(item);
				break;
			}
		}

		return returnSelection;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again on every prepare, so repeated preparation does
		// not stack duplicate items.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.viewer_activity_menu, menu);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void update(Observable observable, Object data) {
	}
	
	@Override
	public void setEditFile(String filePath, String fileId)
			throws FileNotFoundException {
	}
	
	@Override
	public void setOpenEditThread(OpenEditLoaderThread loaderThread) {
		openEditLoaderThread = loaderThread;
	}
	
	@Override
	public void setScribbleOpenThread(ScribbleLoaderThread scribbleLoaderThread) {
	}
	
	@Override
    public ScribbleLoaderThread getScribbleLoader() {
		return null;
	}
	
	@Override
    public void onLoadDocumentFinished(ScribbleFragment.ScribbleLoadStatus status) {
		onHideProgressDialog();
		switch (status) {
    		case SUCCESS:
    			runOnUiThread(new Runnable() {
    				public void run() {
    					// The model comes from the thread last stored by setOpenEditThread. The
    					// cached edit file is located by definition id, parent id and filename. If
    					// that file is missing, nothing is opened and no message is shown.
    					MediaModel model = openEditLoaderThread.getModel();
    					File editFile = CacheFileIdentificator.getFileForEditing(model.getDefinitionId(),model.getParentId(),model.getFilename());
    					if (editFile != null && editFile.exists()) {
    						Intent intent = Util.createFilteredChooser(DocumentViewerIndexActivity.this,
    								Intent.ACTION_VIEW, Uri.fromFile(editFile), model.getMimeType(),
    								getString(R.string.dialog_open_with));
    						// A null chooser means no installed app matched the file's mime type,
    						// so the failure is logged and a short toast is shown.
    						if (intent != null) {
    							startActivity(intent);
    						} else {
    							Log.e(LOG_TAG, String.format("Could not create chooser for item: %1$s mimetype: %2$s",editFile.getName(),model.getMimeType()));
    							Toast.makeText(DocumentViewerIndexActivity.this, R.string.info_could_not_find_application, Toast.LENGTH_SHORT).show();
    						}
    					}
    				}
    			});
    			break;
    		default:
    			runOnUiThread(new Runnable() {
    				public void run() {
    					AlertDialog.Builder builder = new AlertDialog.Builder(DocumentViewerIndexActivity.this);
    					builder.setTitle(R.string.scribble_conversion_failed_title)
    					       .setMessage(R.string.scribble_conversion_failed_message)
    					       .setCancelable(false)
    					       .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
    					           public void onClick(DialogInterface dialog, int id) {
    					                dialog.cancel();
    					           }
    					       });
    					AlertDialog dialog = builder.create();
    					dialog.show();
    				}
    			});
    			break;
    	}
	}
	
	@Override
	public void onShowProgressDialog() {
		// The dialog is created on the UI thread, so progressDialog is assigned asynchronously.
		// Progress that arrives earlier is dropped by the null check in onProgressUpdate.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog = (ProgressDialog)onCreateDialog(DIALOG_PROGRESS); 
			}
		});
	}

	@Override
	public void onHideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	@Override
    public void onProgressUpdate(final long percent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					// The long percent is narrowed to int. ProgressDialog's default maximum is
					// 100, so 37 fills 37% of the bar.
					progressDialog.setProgress((int)percent);
				}
			}
		});
	}

	@Override
	public void setEditFile(String path, String fileId, String filename, String parentId)
			throws FileNotFoundException {
	}

	@Override
	public void registerProgressDialog(CustomProgressDialog dialog) {
	}
}

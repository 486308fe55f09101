/*
 * Coordinates opening documents for editing outside the app and for scribble annotation, then
 * uploading the edits when the user returns. A loader thread (OpenEditLoaderThread or
 * ScribbleLoaderThread) is stored in State, attached in onResume and detached in onPause, and
 * reports back through onLoadDocumentFinished, which starts an editor chooser or opens a PDF
 * through the host activity. Before an editor starts, setEditFile records the file's path and MD5
 * hash. On the next onResume, uploadFileIfneeded hashes the file again and either uploads the
 * changed file or releases the lock and drops an unchanged copy. Upload completion arrives as a
 * local broadcast that unlocks the file, refreshes the container list and may reload the scribble
 * pane.
 */
package com.jalranix.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.activities.DocumentEditorActivity;
import com.jalranix.android.activities.DocumentViewerActivity;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.activities.NewScribbleActivity;
import com.jalranix.android.activities.NewScribbleFragment;
import com.jalranix.android.activities.ScribbleActivity;
import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.client.cache.CacheManager;
import com.jalranix.android.client.json.ViewerContext;
import com.jalranix.android.dao.LockDAO;
import com.jalranix.android.dialog.fragments.CustomProgressDialog;
import com.jalranix.android.dialog.fragments.UnlockDialog;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;
import com.jalranix.android.model.MediaModel;
import com.jalranix.android.newscribble.CoreFragmentBase;
import com.jalranix.android.newscribble.helpers.ScribbleHelper;
import com.jalranix.android.tasks.IOpenEditFragment;
import com.jalranix.android.tasks.OpenEditLoaderThread;
import com.jalranix.android.tasks.ScribbleLoaderThread;
import com.jalranix.android.util.LockUtil;
import com.jalranix.android.util.Policies;
import com.jalranix.android.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Retained fragment, so its State, with the running loader thread and the recorded edit file,
 * outlives activity recreation. UI work inside the loader callbacks is posted through
 * runOnUiThread rather than done in place.
 */
public class IOpenEditImpl extends SherlockFragment implements
		IOpenEditFragment, ContainerViewFragment.RefreshVisibleData {

	/**
	 * Values of msg.what sent to Uploadhandler; that handler acts only on FILE_CORRECT_UPLOADED
	 * and FILE_FAIL_UPLOAD and ignores the other codes.
	 */
	public static final int FILE_CORRECT_UPLOADED = 1987;
	public static final int FILE_ERROR_UPLOAD = 1988;
	public static final int FILE_NOT_LOCALY = 1989;
	public static final int FILE_FAIL_UPLOAD = 1990;
	/**
	 * Action that mMessageReceiver listens for; it reads the extras fileId, filename, mimetype,
	 * rcid and parentid from the intent.
	 */
	public static final String UPLOAD_FINISHED_EVENT = "upload-finished-event";

	public static final String TAG = IOpenEditImpl.class.getSimpleName();
	
	/**
	 * Set in onActivityCreated, which runs before onResume, so onResume and the broadcast receiver
	 * can use it.
	 */
	private AndroidApplication app;

	/**
	 * Found again by the "progress_dialog" tag in onResume, because the child fragment manager may
	 * have recreated the dialog.
	 */
	private CustomProgressDialog progressDialog;
	
	private State state;
	
	/**
	 * Receives the upload result for one hidden ".sent" copy and, on success, moves that copy over
	 * the cached original for the file id.
	 */
	class Uploadhandler extends Handler {

		/**
		 * Kept across messages on this handler instance: a FILE_FAIL_UPLOAD received first makes a
		 * later FILE_CORRECT_UPLOADED delete the sent copy instead of installing it.
		 */
		private boolean isFailed = false;
		private String editedpath;
		private String editFileId;

		public Uploadhandler(String editedPath, String editFileId) {
			this.editedpath = editedPath;
			this.editFileId = editFileId;
		}

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case IOpenEditImpl.FILE_CORRECT_UPLOADED:
				Log.w(IOpenEditImpl.TAG, "uloaded");
				// With no file id there is no cached original to replace, so the sent copy is left
				// where it is.
				if(this.editFileId != null){
					CacheFileIdentificator origfi = new CacheFileIdentificator(
										"images", editFileId, ViewerContext.UrlType.CONTENTS);
						File orig = origfi.getFile();
						if(isFailed){
							FileUtils.deleteQuietly(new File(this.editedpath));
							// This break leaves the whole switch, so the cached original stays
							// untouched.
							break;
						}
						// The old file is removed first because FileUtils.moveFile refuses to
						// overwrite an existing destination.
						FileUtils.deleteQuietly(orig);
						try {
							FileUtils.moveFile(new File(this.editedpath), orig);
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				break;
			case IOpenEditImpl.FILE_FAIL_UPLOAD:
				isFailed = true;
				Log.w(IOpenEditImpl.TAG, "uloaded fail");
				break;
			}
		}

	}
	
	/**
	 * Handles the end of an upload: releases the edit lock, reloads the container list, and when a
	 * scribble pane is showing, starts a new ScribbleLoaderThread for the uploaded file.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(IOpenEditImpl.UPLOAD_FINISHED_EVENT)) {	
				String fileId = intent.getStringExtra("fileId");			
				// A LockDAO marked as not edited, so unlockFileIfNeeded can act on it if the file
				// id is in the application's locked list.
				unlockFileIfNeeded(new LockDAO(fileId, false));
				// getContainerFragment returns null outside MainActivity, so the list is only
				// reloaded there.
				if(getContainerFragment() instanceof ContainerViewFragment){
					ContainerViewFragment contanerViewFragment = getContainerFragment();
					if(contanerViewFragment != null){contanerViewFragment.reloadModels();}
				}
				Log.d("receiver", "upload finished: " + fileId);
				Fragment secondPane = getSecondPaneFragment();
				if(secondPane instanceof CoreFragmentBase.ScribbleProvider){
					// Removes the head of the application's edited-files queue; the returned name
					// is not used here.
					app.editedFilesName.poll();
					onShowProgressDialog();
					ScribbleLoaderThread t = new ScribbleLoaderThread(IOpenEditImpl.this,
							intent.getStringExtra("filename"),
							intent.getStringExtra("mimetype"),
							intent.getStringExtra("rcid"),
							fileId,
							intent.getStringExtra("parentid"),
							null); // the uploaded file's own address: the loader reads it from the file
					// Stored in State before start, so onLoadDocumentFinished, which branches on
					// the thread held in State, handles its result, and onPause can detach it.
					setScribbleOpenThread(t);
					t.start();
				}
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and so State and its thread references, when the activity is
		// recreated for a configuration change.
		setRetainInstance(true);		
		state = new State();		
		if (savedInstanceState != null) {
			// Brings back only the edit file record; thread references cannot go into a Bundle.
			state.restoreState(savedInstanceState);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		app = (AndroidApplication)getActivity().getApplication();
	}
	
	@Override
	public void onResume() {
		Log.w(TAG, "onResume");
		// Threads are attached first so their callbacks reach this instance;
		// refreshStateFromThreads then delivers results that came in while detached.
		attachThreads();
		refreshStateFromThreads();
		// Runs when returning from an external editor, comparing the edit file with the hash taken
		// before the editor started.
		uploadFileIfneeded();
		progressDialog = (CustomProgressDialog) getChildFragmentManager().findFragmentByTag(
				"progress_dialog");
		// Paired with the unregister in onPause, so upload broadcasts are only handled while
		// resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,new IntentFilter(UPLOAD_FINISHED_EVENT));	
		// Offers to release any edit locks that are still held; unlockFileIfNeeded removes each
		// qualifying entry from this same list.
		for(LockDAO lockFile: app.getEditLockedFiles()){
			unlockFileIfNeeded(lockFile);
		}
		super.onResume();
	}
		
	@Override
	public void onPause() {
		// Threads are detached while paused and attached again in onResume.
		OpenEditLoaderThread et = state.getOpenEditThread();
		if (et != null) {
			et.detach();
		}
		ScribbleLoaderThread lt = state.getLoaderThread();
		if (lt != null) {
			lt.detach();;
		}
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		state.saveState(outState);
	}
	
	/**
	 * Acts only when the lock is in the application's list and the passed LockDAO is not marked
	 * edited. The entry is removed, then the file is unlocked at once if the "autolock" preference
	 * is on (default off), otherwise an UnlockDialog asks the user.
	 */
	private void unlockFileIfNeeded(LockDAO lockFile) {
		if(getActivity().getApplication() instanceof AndroidApplication){
			AndroidApplication app = (AndroidApplication)getActivity().getApplication();				
			if(app.getEditLockedFiles().contains(lockFile)
					&& lockFile.isEdited() == false){
				app.getEditLockedFiles().remove(lockFile);
				if(PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getBoolean("autolock", false)){				
					LockUtil.unlockFile(lockFile.getDefinitionId(),true,this);
				}else{				
					try{
						DialogFragment unlockDialog = UnlockDialog.newInstance(lockFile.getDefinitionId(), true);
						unlockDialog.show(getChildFragmentManager(), "unlockDialog");
					}catch(IllegalStateException e){						
						LockUtil.unlockFile(lockFile.getDefinitionId(), true, this);
					}
				}
			}
		}
	}
	
	@Override
	public void setOpenEditThread(OpenEditLoaderThread thread) {
		this.state.setOpenEditThread(thread);
	}
	
	/**
	 * Cancels whichever loader thread is running and removes it from State.
	 */
	private DialogInterface.OnCancelListener progressDlgCancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			ScribbleLoaderThread lt = state.getLoaderThread();
			if(lt!=null) {
				lt.cancel();;
				// With the thread gone from State, a later onLoadDocumentFinished finds neither
				// thread and does nothing.
				state.setLoaderThread(null);
			}

			OpenEditLoaderThread et = state.getOpenEditThread();
			if(et!=null) {
				et.cancel();
				state.setOpenEditThread(null);
			}

			dialog.dismiss();
		}
	};

	@Override
	public void onLoadDocumentFinished(ScribbleFragment.ScribbleLoadStatus status) {
		// The branch is chosen by which thread is held in State; the open-edit thread is checked
		// first.
		onHideProgressDialog();
		
		OpenEditLoaderThread et = state.getOpenEditThread();
		if(et != null) {
			switch (status) {
			case SUCCESS:
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						MediaModel model = et.getModel();
						Log.i(TAG, "CR: " + model.getCacheResultType().name() + "NR:"
								+ model.getNetworkResultType().name());

						if (!et.isImage2PDF()) {

							// Guards against launching the editor twice for one thread, for
							// example when the result arrives both by callback and from
							// refreshStateFromThreads.
							if (et.getAlreadyOpened().compareAndSet(false, true)) {
								File editFile = CacheFileIdentificator.getFileForEditing(
										model.getDefinitionId(), model.getParentId(),
										model.getFilename());
								state.setOpenEditThread(null);
								if (editFile != null && editFile.exists()) {
									try {
										// Records path and hash before the editor starts;
										// uploadFileIfneeded compares against this hash on the
										// next onResume.
										setEditFile(editFile.getAbsolutePath(),
												model.getDefinitionId());

										// The in-app editor is offered only when Policies enables
										// it and DocumentEditorActivity supports the MIME type;
										// otherwise a plain chooser is used.
										if (Policies.getInstance()
												.isEnableInternalDocEditor()
												&& DocumentEditorActivity
														.isSupportedMimeType(model
																.getMimeType())) {
											Intent i = new Intent(getActivity(),
													DocumentEditorActivity.class);
											i.setData(Uri.fromFile(editFile));
											i.putExtra("document_parentId",
													model.getParentId());
											i.putExtra("document_rcid",
													model.getRcid());
											i.setAction(Intent.ACTION_EDIT);

											Intent chooser = Util
													.createFilteredChooserInclude(
															getActivity(), Intent.ACTION_EDIT,
															Intent.CATEGORY_DEFAULT,
															Uri.fromFile(editFile),
															model.getMimeType(), i);
											getActivity().startActivity(chooser);
										} else {

											Intent chooserIntent = Util
													.createFilteredChooser(getActivity(),
															Intent.ACTION_EDIT,
															Uri.fromFile(editFile),
															model.getMimeType(),
															getString(R.string.dialog_open_with));
											// When no application can edit this type, a chooser
											// for viewing is tried instead.
											if (chooserIntent == null) {
												chooserIntent = Util
														.createFilteredChooser(getActivity(),
																Intent.ACTION_VIEW,
																Uri.fromFile(editFile),
																model.getMimeType(),
																getString(R.string.dialog_open_with));
											}
											getActivity().startActivity(chooserIntent);
										}
									} catch (ActivityNotFoundException e) {
										Log.e(TAG,
												String.format(
														"Could not create chooser for item: %1$s mimetype: %2$s",
														editFile.getName(),
														model.getMimeType()));
										Log.e(TAG, e.getMessage());
										Toast.makeText(
												getActivity(),
												R.string.info_could_not_find_application,
												Toast.LENGTH_SHORT).show();
									} catch (NullPointerException e) {
										Log.e(TAG,
												String.format(
														"Could not create chooser for item: %1$s mimetype: %2$s",
														editFile.getName(),
														model.getMimeType()));

										Toast.makeText(
												getActivity(),
												R.string.info_could_not_find_application,
												Toast.LENGTH_SHORT).show();
									} catch (FileNotFoundException e) {
										// setEditFile throws this when the file cannot be opened
										// for hashing.
										Log.e(TAG, e.getMessage());
										Toast.makeText(getActivity(),
												R.string.info_no_files_downloaded,
												Toast.LENGTH_SHORT).show();
									}

								}
							}
						} else {
							try {
								// Scribble activity
								File localPdf = null;

								File imageFile = model.getCacheFileIdentificator()
										.getFile();

								// An image is turned into a scribble: an empty PDF from the raw
								// resources is copied into the new-scribbles folder under the
								// annotated name, and the image path is passed in imageList.
								File file = CacheFileIdentificator.getNewScribblesDir();
								if (file != null && imageFile != null) {
									InputStream in = getResources().openRawResource(
											R.raw.emptypdf);

									String mimetype = "application/pdf";
									String filename = ScribbleHelper
											.getAnnotatedFilename(model.getFilename());

									localPdf = new File(file, filename);
									CacheManager.saveToFile(in, localPdf);

									// Recorded with no file id, so a changed file is later
									// uploaded with no rcid under the model's parent id, and an
									// unchanged one is kept.
									setEditFile(localPdf.getAbsolutePath(), null,
											filename, model.getParentId());
									ArrayList<String> imageList = new ArrayList<String>();
									imageList.add(imageFile.getAbsolutePath());

									// Null when the host activity does not implement
									// IOpenEditActivity; the PDF is then written but not opened.
									if (getMainActivity() != null) {
										getMainActivity().openPdfFile(null, localPdf,
												filename, et.getParentId(), null,
												et.getModel().getDefinitionId(),
												et.getRcid(), mimetype, true, true,
												imageList, false);
									}

								}
							} catch (FileNotFoundException e) {
								Log.e("ScribbleActivity", "" + e.getMessage());
							} catch (IOException e) {
								Log.e("ScribbleActivity", "" + e.getMessage());
							}
						}
						state.setOpenEditThread(null);
					}
				});
				break;
			case CANCELLED:
				proccesCancel();
				break;
			default:
				showDefaultDialog(R.string.open_dialog_message);
				break;
			}
		} else if(state.getLoaderThread() != null) {
			// The thread's data is read before it is removed from State, because afterwards it can
			// no longer be reached.
			final MediaModel model = state.getLoaderThread().getMediaModel();
			final String url = state.getLoaderThread().getUrl(); 
			final ItemModel itemModel = state.getLoaderThread().getItemModel();
			state.setLoaderThread(null);
			final Activity activity = getActivity();
			switch (status) {
			case SUCCESS:
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The last argument is true when the item is not already a PDF, i.e. when
						// the file was converted.
						final File localPdf = CacheFileIdentificator.getPdfFileForEditing(itemModel.getDefinitionId(), 
								String.valueOf(itemModel.getItemDefinition().getParentContainerId()),
								ScribbleHelper.getAnnotatedFilename(
										itemModel.getItemDefinition().getLabel()),
										!itemModel.getItemDefinition().getMimeType().equals("application/pdf"));

						try {
							setEditFile(localPdf.getAbsolutePath(), model.getDefinitionId(), localPdf.getName());
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						SherlockFragment fragment = getSecondPaneFragment();
						CoreFragmentBase.ScribbleProvider scribbleProvider = null;
						boolean isSameFile = false;
						// If the scribble pane already shows this file id (its "fileid" argument),
						// it is given the new path and told to open, rather than opening a second
						// viewer.
						if(fragment instanceof CoreFragmentBase.ScribbleProvider) {
							scribbleProvider = (CoreFragmentBase.ScribbleProvider)fragment;
							String openedFileId = fragment.getArguments().getString("fileid");
							if(itemModel.getDefinitionId().equals(openedFileId)){
								isSameFile = true;
							}
						}

						if(isSameFile){
							scribbleProvider.setUrl(localPdf.getAbsolutePath());
							scribbleProvider.onReadyOpen();
						} else if(localPdf != null && getMainActivity() != null){
							getMainActivity().openPdfFile(url, localPdf, model.getFilename(),
									model.getParentId(), null, model.getDefinitionId(),
									model.getRcid(), model.getMimeType(), false,
									itemModel.getItemDefinition().getCanModify(), null, false);
						}
					}
				});
				break;
			case CANCELLED:
				proccesCancel();
				break;
			// A non-cancelable alert whose OK button runs proccesCancel, closing the viewer or the
			// scribble activity.
			case CONVERSION_FAILED:
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(R.string.scribble_conversion_failed_title)
						.setMessage(R.string.scribble_conversion_failed_message)
						.setCancelable(false)
						.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								proccesCancel();
							}
						});		
						builder.create().show();;
					}

				});
				break;
			// Any other status: in MainActivity the viewer is cleared and fullscreen left;
			// elsewhere the host activity is finished.
			default:
				if(isMainActivity()){
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(activity, activity.getString(R.string.error_cannot_open_file), Toast.LENGTH_LONG)
							.show();
							MainActivity mactivity = (MainActivity) activity;
							mactivity.onChangeViewerContent("", "");
							mactivity.setFullscreen(false);
						}
					});
				}else{
					runOnUiThread(new Runnable() {
		
						@Override
						public void run() {
							Toast.makeText(getActivity(), getString(R.string.error_cannot_open_file), Toast.LENGTH_LONG)
							.show();
							getActivity().finish();
						}
							
					});
				}
			}
		}
	}
	
	/**
	 * In MainActivity with a second pane, clears the viewer content; otherwise dismisses the
	 * progress dialog. A ScribbleActivity host is finished as well.
	 */
	private void proccesCancel(){
		if(getActivity() instanceof MainActivity
				&& getSecondPaneFragment() != null){
			((MainActivity)getMainActivity()).onChangeViewerContent("", "");
		}else{
			if(progressDialog != null){
				progressDialog.dismiss();
			}
		}
		if(getActivity() instanceof ScribbleActivity){
			getActivity().finish();
		}
	}
	
	private void showDefaultDialog(final int message){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Removes the open-edit thread so a later result from it is ignored.
				state.setOpenEditThread(null);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.open_dialog_title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});		
				builder.create().show();;
			}
		});
	}
	
	/**
	 * Compares the edit file's current MD5 hash with the one recorded by setEditFile. An unchanged
	 * file is unlocked and deleted unless the item is a favorite; a changed file is renamed to a
	 * hidden copy and uploaded.
	 */
	private void uploadFileIfneeded() {
		String editFilePath = state.editFilePath;
		try {
			if(editFilePath == null){
				return;
			}
			// The stream passed in is opened on the edit file; a missing file throws
			// FileNotFoundException and skips to the reset.
			String hash = Util.getMD5Hash(new FileInputStream(state.editFilePath));
			if(hash.equals(state.editFileHash)){
				if(state.editFileId == null){
					// Returns before resetStateEditFile, so a recorded file with no id keeps its
					// path and hash and is checked again on the next onResume.
					return;
				}
				File f = new File(state.editFilePath);
				// Nothing to upload, so the edit lock can be released right away.
				unlockFileIfNeeded(new LockDAO(state.editFileId,false));
				ItemModel itemModel = ItemModel.getItemModel(InterfaceModel.getInterfaceModel(), state.editFileId);
				if(!itemModel.isLoadedInMemory()){
					itemModel.loadOnlyFromCache();
				}
				// A favorite keeps its local copy; a missing item definition also keeps it.
				if(itemModel.getItemDefinition() != null
						&& !itemModel.getItemDefinition().getFavorite()){
					FileUtils.deleteQuietly(f);
				}
			}else{
				String rcid = null;
				if(state.editFileId != null){
					ItemModel itemModel = ItemModel.getItemModel(InterfaceModel.getInterfaceModel(), state.editFileId);
					if(!itemModel.isLoadedInMemory()){
						itemModel.loadOnlyFromCache();
					}
					// rcid stays null when the item has no result in memory or cache.
					if(itemModel.getItemResult() != null){
						rcid = itemModel.getItemDefinition().getRcid();
					}
					if(state.editParentId == null && itemModel.getItemDefinition() != null){
						// If the parent id was not set at edit time, it is taken from the cached
						// item when there is one. When there is no id at all, String.valueOf turns
						// a null parent into the text "null".
						state.editParentId = String.valueOf(itemModel.getItemDefinition().getParentContainerId());
					}
				}
				File editFile = new File(state.editFilePath);
				String editName = editFile.getName();
				if(editName.equals(state.editFileName)){
					editName = state.editFileName;
				}
				// The copy handed to the upload is hidden, so the main screen's check of the edit
				// folder (Util.uploadEditedFiles skips "." files) does not send it a second time.
				File sent = new File(editFile.getParentFile(), "." + editFile.getName() + ".sent");
				// The rename result is not checked; the upload and the handler both use the hidden
				// name.
				editFile.renameTo(sent);
				// The parent id goes through String.valueOf, so a null id is sent as the text
				// "null".
				Util.uploadFile(this.app,Uri.fromFile(sent),editName,rcid,
						String.valueOf(state.editParentId), false,false,
						new IOpenEditImpl.Uploadhandler(sent.getAbsolutePath(), state.editFileId));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Clears the record whether the file was unchanged, uploaded or missing, so the same edit
		// is not handled twice.
		resetStateEditFile();
	}

	private void resetStateEditFile(){
		state.editFilePath = null;
		state.editFileHash = null;
		state.editFileId = null;
	}
	
	@Override
	public void onShowProgressDialog() {
		runOnUiThread(
				new Runnable() {
				
					@Override
					public void run() {
						CustomProgressDialog prgdialog = new CustomProgressDialog();
						prgdialog.setTitle(getString(R.string.dialog_download_title));
						// Progress is reported in percent, so 100 is the full bar.
						prgdialog.setMax(100);
						prgdialog.setCancelable(true);
						prgdialog.setOnCancelListener(progressDlgCancelListener);
						FragmentManager fm = getChildFragmentManager();
						// The "progress_dialog" tag is what onResume and onHideProgressDialog use
						// to find it again.
						prgdialog.show(fm,"progress_dialog");
						progressDialog = prgdialog;
					}
				});

	}

	@Override
	public void onHideProgressDialog() {
		runOnUiThread(
				new Runnable() {
				
					@Override
					public void run() {
						// Looked up by tag instead of the field, so a dialog restored by the
						// fragment manager is also dismissed.
						CustomProgressDialog dlg = (CustomProgressDialog)getChildFragmentManager()
								.findFragmentByTag("progress_dialog");
						if(dlg != null){
							dlg.dismiss();
						}
					}
				});		
	}

	@Override
	public void onProgressUpdate(final long percent) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(progressDialog != null){
					// Values above the 100 set as maximum are not clamped here.
					progressDialog.setProgress((int) percent);
				}		
			}
		});
	}

	@Override
	public void setEditFile(String path, String fileId) throws FileNotFoundException {
		// The shorter overloads pass null for the file name and parent id.
		setEditFile(path, fileId, null);
	}

	public void setEditFile(String path, String fileId, String filename) throws FileNotFoundException {
		setEditFile(path, fileId, filename, null);
	}

	/**
	 * Overwrites the whole edit record and hashes the file now; that hash is the baseline
	 * uploadFileIfneeded compares with.
	 */
	@Override
	public void setEditFile(String path, String fileId, String mFilename, String mParentId) throws FileNotFoundException {
		state.editFilePath = path;
		state.editFileId = fileId;
		state.editFileName = mFilename;
		state.editParentId = mParentId;
		String hash = Util.getMD5Hash(new FileInputStream(path));
		state.editFileHash = hash;
	}

	@Override
	public void registerProgressDialog(CustomProgressDialog dlg) {
		// Lets a dialog created elsewhere cancel the loader threads in the same way.
		dlg.setOnCancelListener(progressDlgCancelListener);
	}

	@Override
	public void setScribbleOpenThread(ScribbleLoaderThread thread) {
		this.state.setLoaderThread(thread);
	}

	@Override
	public ScribbleLoaderThread getScribbleLoader() {
		return this.state.getLoaderThread();
	}

	private void attachThreads() {
		OpenEditLoaderThread et = state.getOpenEditThread();
		if (et != null) {
			et.attach(this);
		}
		ScribbleLoaderThread lt = state.getLoaderThread();
		if (lt != null) {
			lt.attach(this);
		}
	}

	// delivers results of loader threads that finished while detached
	private void refreshStateFromThreads() {
		// Any status other than LOADING counts as finished, and both threads are checked in turn.
		if (state != null) {
			OpenEditLoaderThread et = state.getOpenEditThread();
			if (et != null && et.getStatus() != ScribbleFragment.ScribbleLoadStatus.LOADING) {
				onLoadDocumentFinished(et.getStatus());
			}
			ScribbleLoaderThread lt = state.getLoaderThread();
			if (lt != null && lt.getStatus() != ScribbleFragment.ScribbleLoadStatus.LOADING) {
				onLoadDocumentFinished(lt.getStatus());
			}
		}
	}
	
	
	/**
	 * Per-fragment data that survives recreation: the edit record is saved to the Bundle, the
	 * thread references only survive through the retained instance.
	 */
	class State {
		private static final String STATE_EDIT_FILEID = "editFileId";
		private static final String STATE_EDIT_FILE_HASH = "editFileHash";
		private static final String STATE_EDIT_FILE = "editFilePath";
		private static final String STATE_EDIT_FILENAME = "editFileName";
		private static final String STATE_EDIT_PARENT_ID = "editParentId";
		private static final String STATE_KEEP_LOCKED = "keepLocked";

		/**
		 * Path of the local file handed to the editor; null means no edit is pending.
		 */
		String editFilePath;			
		String editFileHash, editFileId, editFileName, editParentId;
		private OpenEditLoaderThread openEditThread;
		private ScribbleLoaderThread loaderThread;
		/**
		 * Starts true; refreshContainer records the first locked edit with true and then sets it
		 * to false.
		 */
		private boolean keepLocked = true;		

		public State() {
		}

		/**
		 * The thread accessors are synchronized because loader callbacks and UI code both read and
		 * clear these fields.
		 */
		public synchronized OpenEditLoaderThread getOpenEditThread() {
			return openEditThread;
		}

		public synchronized void setOpenEditThread(OpenEditLoaderThread openEditThread) {
			this.openEditThread = openEditThread;
		}
		
		public synchronized ScribbleLoaderThread getLoaderThread() {
			return loaderThread;
		}

		public synchronized void setLoaderThread(ScribbleLoaderThread loaderThread) {
			this.loaderThread = loaderThread;
		}

		/**
		 * Writes nothing when no edit is pending, which restoreState detects by the missing path.
		 */
		public void saveState(Bundle outState) {
			if(this.editFilePath != null){
				outState.putString(STATE_EDIT_FILE, this.editFilePath);
				outState.putString(STATE_EDIT_FILEID, this.editFileId);
				outState.putString(STATE_EDIT_FILE_HASH, this.editFileHash);
				outState.putString(STATE_EDIT_FILENAME, this.editFileName);
				outState.putString(STATE_EDIT_PARENT_ID, this.editParentId);
				outState.putBoolean(STATE_KEEP_LOCKED, this.keepLocked);
			}
		}

		public void restoreState(Bundle savedState) {
			if(savedState.getString(STATE_EDIT_FILE) != null){
				this.editFilePath = savedState.getString(STATE_EDIT_FILE);
				this.editFileId = savedState.getString(STATE_EDIT_FILEID);
				this.editFileHash = savedState.getString(STATE_EDIT_FILE_HASH);
				this.editFileName = savedState.getString(STATE_EDIT_FILENAME);
				this.editParentId = savedState.getString(STATE_EDIT_PARENT_ID);
				// Read only when a path was saved, and in that case keepLocked was saved along
				// with it.
				this.keepLocked = savedState.getBoolean(STATE_KEEP_LOCKED);
			}
		}
		
		public boolean isKeepLocked() {
			return keepLocked;
		}

		public void setKeepLocked(boolean keepLocked) {
			this.keepLocked = keepLocked;
		}
		
	}
	
	/**
	 * Called with a lock or unlock result: records a locked file being edited, shows a toast,
	 * reloads the container list and refreshes the document menu.
	 */
	@Override
	public void refreshContainer(final String itemId, final boolean locked,final boolean editing) {
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				SherlockFragment secondFragment = getContainerFragment();
				if(locked && editing){
					if(getActivity().getApplication() instanceof AndroidApplication){
						AndroidApplication app = (AndroidApplication)getActivity().getApplication();
						app.addLockedFile(new LockDAO(itemId, state.isKeepLocked()));
						// Only the first locked edit is stored with keepLocked true; later ones
						// are stored with false.
						if(state.isKeepLocked() && locked){
							state.setKeepLocked(false);
						}
					}
				}
				int i = (locked) ? R.string.toast_lock_locked : R.string.toast_lock_unlocked;
				Toast.makeText(getActivity(), i, Toast.LENGTH_LONG).show();
				if(secondFragment instanceof ContainerViewFragment){
					ContainerViewFragment f = (ContainerViewFragment) secondFragment;
					f.reloadModels();
				}
				// A document viewer needs its cached model invalidated and its options menu
				// rebuilt to show the new lock state.
				if(getSecondPaneFragment() instanceof DocumentViewerFragment
						|| getSecondPaneFragment() instanceof NewScribbleFragment
						|| getActivity() instanceof DocumentViewerActivity){
					ItemModel.getItemModel(InterfaceModel.getInterfaceModel(), itemId).invalidateModel(false);
					app.addMenuToPreload(itemId);
					getSherlockActivity().supportInvalidateOptionsMenu();
				}
			}
		});
	}
	
	@Override
	public void showInformationUnlockFile(){
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getActivity(), R.string.toast_lock_unable_ulock, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Returns null when the host is none of the three known activity types.
	 */
	public SherlockFragment getSecondPaneFragment(){
		SherlockFragment secondPaneFragment = null;
		if(getActivity() instanceof MainActivity){
			MainActivity m = (MainActivity) getActivity();
			secondPaneFragment = m.getSecondPaneFragment();
		}else if(getActivity() instanceof ScribbleActivity){
			ScribbleActivity s = (ScribbleActivity) getActivity();
			secondPaneFragment = s.getScribbleFragment();
		}else if(getActivity() instanceof NewScribbleActivity){
			NewScribbleActivity s = (NewScribbleActivity) getActivity();
			secondPaneFragment = s.getFragment();
		}
		return secondPaneFragment;
	}
	
	/**
	 * Only MainActivity has a container list; any other host gives null.
	 */
	private ContainerViewFragment getContainerFragment(){
		ContainerViewFragment containerFragment = null;
		if(getActivity() instanceof MainActivity){
			MainActivity m = (MainActivity) getActivity();
			containerFragment = m.getContainerFragment();
		}
		return containerFragment;
	}
		
	/**
	 * Any host implementing IOpenEditActivity qualifies, not only MainActivity.
	 */
	private IOpenEditActivity getMainActivity(){
		return (getActivity() instanceof IOpenEditActivity) ? (IOpenEditActivity) getActivity() : null;
	}
	
	private boolean isMainActivity(){
		return (getActivity() instanceof MainActivity);
	}
	
	/**
	 * When detached, getActivity is null and the runnable is dropped without running.
	 */
	private void runOnUiThread(Runnable r){
		if(getActivity() != null){
			getActivity().runOnUiThread(r);
		}
	}
	
	/**
	 * Returns null while the fragment is detached.
	 */
	@Override
	public Context getContext() {
		return getActivity();
	}
	
	/**
	 * Implemented by host activities that can open a local PDF for viewing or scribbling; newFile
	 * and imageList are used when a scribble is built from an image.
	 */
	public interface IOpenEditActivity {
		void openPdfFile(String url, File localPdf, String mFilename, String mParentId,
				String title, String mDefinitionId, String mRcid,
				String mMimeType, boolean newFile, boolean canModify,
				ArrayList<String> imageList, boolean useSavedFragment);
		IOpenEditFragment getIOpenEditActivityImpl();
	}
}

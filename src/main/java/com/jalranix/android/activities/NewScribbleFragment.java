package com.jalranix.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.newscribble.Component;
import com.jalranix.android.newscribble.CoreFragmentBase;
import com.jalranix.android.newscribble.SettingsState;
import com.jalranix.android.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The scribble screen's fragment: hosts the scribble library (CoreFragmentBase) as its child,
 * opens the local PDF, owns the menu, and on save writes the PDF back and queues its upload.
 */
public class NewScribbleFragment extends SherlockFragment implements CoreFragmentBase.ScribbleProvider {

	private static final String LOG_TAG = NewScribbleFragment.class.getSimpleName();
	private static final int CORE_CONTAINER = R.id.scribble_core;

	private String url;

	public NewScribbleFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		url = args.getString(CoreFragmentBase.EXTRA_URL);
		if (savedInstanceState == null) {
			String local = args.getString(CoreFragmentBase.EXTRA_LOCAL_URI);
			CoreFragmentBase core = CoreFragmentBase.Builder.create().canModify(args.getBoolean(CoreFragmentBase.EXTRA_CAN_MODIFY))
					.newScribble(args.getBoolean(CoreFragmentBase.EXTRA_NEW_SCRIBBLE))
					.fileName(args.getString(CoreFragmentBase.EXTRA_FILENAME)).localThumsUri(local).serverUrl(url)
					.scannedImages(args.getStringArray(CoreFragmentBase.EXTRA_SCANNED_IMAGES)).build();
			getChildFragmentManager().beginTransaction().add(CORE_CONTAINER, core).commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(getActivity());
		frame.setId(CORE_CONTAINER);
		return frame;
	}

	private CoreFragmentBase core() {
		return (CoreFragmentBase) getChildFragmentManager().findFragmentById(CORE_CONTAINER);
	}

	public Component getComponent() {
		return core().getComponent();
	}

	public String getFileId() {
		return getArguments().getString("fileid");
	}

	@Override
	public void onReadyOpen() {
		String path = url != null && new File(url).exists() ? url : getArguments().getString(CoreFragmentBase.EXTRA_LOCAL_URI);
		try {
			getComponent().openPDF(new FileInputStream(path));
		} catch (IOException e) {
			Log.e(LOG_TAG, "cannot open " + path, e);
			Toast.makeText(getActivity(), R.string.error_cannot_open_file, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public String onSaveTempDoc(byte[] doc) {
		try {
			File f = File.createTempFile("scribble", ".pdf", getActivity().getCacheDir());
			FileOutputStream out = new FileOutputStream(f);
			out.write(doc);
			out.close();
			return f.getAbsolutePath();
		} catch (IOException e) {
			Log.e(LOG_TAG, "cannot keep the document", e);
			return null;
		}
	}

	@Override
	public boolean onLoadTempDoc(byte[] doc, String tempDocPath) {
		try {
			RandomAccessFile f = new RandomAccessFile(tempDocPath, "r");
			f.readFully(doc);
			f.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The document was changed: after the user agrees it is saved into the local file and queued
	 * for upload as a new version of the file (or a new file), then the screen closes.
	 */
	@Override
	public void onSave() {
		new AlertDialog.Builder(getActivity()).setMessage(R.string.scribble_document_edited_question)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveAndUpload();
					}
				}).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				}).show();
	}

	private void saveAndUpload() {
		Bundle args = getArguments();
		File local = new File(args.getString(CoreFragmentBase.EXTRA_LOCAL_URI));
		try {
			FileOutputStream out = new FileOutputStream(local);
			core().save(out);
			out.close();
			AndroidApplication app = (AndroidApplication) getActivity().getApplication();
			Util.uploadFile(app, Uri.fromFile(local), args.getString("rcid"), args.getString("parentid"), false, getFileId());
			// the upload has its own copy; without the working copy the host that opened it does
			// not send it again when it resumes
			local.delete();
			Toast.makeText(getActivity(), R.string.scribble_file_was_added_to_upload_queue, Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Log.e(LOG_TAG, "cannot save " + local, e);
			Toast.makeText(getActivity(), R.string.info_could_not_save, Toast.LENGTH_LONG).show();
		}
		getActivity().finish();
	}

	@Override
	public boolean upButtonOnTabletPressed() {
		return false;
	}

	@Override
	public void setScribbleFullscreen(boolean fullscreen) {
		setPresentationModeFullscreen(fullscreen);
	}

	@Override
	public void setPresentationModeFullscreen(boolean fullscreen) {
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).setFullscreen(fullscreen);
		} else if (fullscreen) {
			getSherlockActivity().getSupportActionBar().hide();
		} else {
			getSherlockActivity().getSupportActionBar().show();
		}
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.scribble_menu, menu);
		menu.add(0, R.id.menu_share, 0, R.string.menu_share);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (core() != null && core().isReady()) {
			getComponent().onPrepareOption(menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		CoreFragmentBase core = core();
		switch (item.getItemId()) {
		case R.id.menu_scribble:
			core.addDecorations(true, SettingsState.Decorators.Scribble, SettingsState.Decorators.Undo);
			return true;
		case R.id.menu_share:
			try {
				core.share(new CoreFragmentBase.ShareThis() {
					public void sharePdfFile(Uri pdfFile) {
						Intent chooser = Util.createFilteredChooser(getActivity(), Intent.ACTION_SEND, pdfFile, "application/pdf",
								getString(R.string.dialog_share_with));
						if (chooser != null) {
							startActivity(chooser);
						}
					}
				});
			} catch (IOException e) {
				Log.e(LOG_TAG, "cannot share", e);
			}
			return true;
		default:
			return core.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
		}
	}
}

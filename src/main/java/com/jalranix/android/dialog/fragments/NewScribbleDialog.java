/*
 * Shows a dialog that asks for the name of a new scribble and, on OK, creates it as a PDF copied
 * from an empty PDF bundled as a raw resource. newInstance stores the parent id and label, rcid,
 * mimetype and an optional scanned images list in the arguments. onCreateView copies them into
 * fields before building the view. Once the name passes the empty and forbidden-character checks,
 * the PDF is written into the scribbles cache directory and passed, with those fields, to the host
 * activity's openPdfFile.
 */
package com.jalranix.android.dialog.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalranix.android.R;
import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.client.cache.CacheManager;
import com.jalranix.android.fragments.IOpenEditImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Create it through newInstance, since onCreateView reads every argument from the Bundle it sets.
 */
public class NewScribbleDialog extends DialogFragment {

	/**
	 * Keys under which newInstance stores each argument.
	 */
	public static final String EXTRA_PARENT_ID = "parentId";
	public static final String EXTRA_PARENT_LABEL = "parentLabel";
	public static final String EXTRA_RCID = "rcid";
	public static final String EXTRA_MIMETYPE = "mimetype";
	public static final String EXTRA_IMAGES_LIST = "imagesList";

	TextView newFileMessage;
	EditText scribbleNameText;
	Button btnOk;
	Button btnCancel;
	/**
	 * Set in onAttach. The host activity must implement IOpenEditImpl.IOpenEditActivity, because
	 * the new PDF is handed to it.
	 */
	IOpenEditImpl.IOpenEditActivity activity;

	private String parentId;
	private String parentLabel;
	private String rcid;
	private String mimetype;
	/**
	 * Stays null when no list was given to newInstance, and is then passed to openPdfFile as null.
	 */
	private ArrayList<String> scannedImages;

	public static NewScribbleDialog newInstance(String parentId,
			String parentLabel, String rcid, String mimetype,
			ArrayList<String> scannedImages) {
		NewScribbleDialog dialog = new NewScribbleDialog();

		Bundle args = new Bundle();
		args.putString(EXTRA_PARENT_ID, parentId);
		args.putString(EXTRA_RCID, rcid);
		args.putString(EXTRA_MIMETYPE, mimetype);
		args.putString(EXTRA_PARENT_LABEL, parentLabel);
		// A null list is not stored, so the key's presence in the Bundle tells onCreateView
		// whether a list exists.
		if (null != scannedImages) {
			args.putStringArrayList(EXTRA_IMAGES_LIST, scannedImages);
		}
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (IOpenEditImpl.IOpenEditActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Arguments are reread into fields each time the view is created, so the values come back
		// after recreation through the Bundle.
		parentId = getArguments().getString(EXTRA_PARENT_ID);
		rcid = getArguments().getString(EXTRA_RCID);
		mimetype = getArguments().getString(EXTRA_MIMETYPE);
		parentLabel = getArguments().getString(EXTRA_PARENT_LABEL);
		if (getArguments().containsKey(EXTRA_IMAGES_LIST)) {
			scannedImages = getArguments().getStringArrayList(EXTRA_IMAGES_LIST);
		}
		View view = inflater.inflate(R.layout.scribble_new_file, null);
		newFileMessage = (TextView) view.findViewById(R.id.new_file_message);
		scribbleNameText = (EditText) view.findViewById(R.id.scribble_name);
		btnOk = (Button) view.findViewById(R.id.button_ok);
		btnCancel = (Button) view.findViewById(R.id.button_cancel);

		final Dialog dlg = getDialog();
		// A touch outside the dialog does not cancel it.
		dlg.setCanceledOnTouchOutside(false);
		newFileMessage.setText(getString(R.string.scribble_enter_name));

		dlg.setTitle(R.string.create_file_dialog_title);

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// validate the filename first
				String filename = scribbleNameText.getEditableText().toString();
				// An empty name shows an error and keeps the dialog open.
				if (filename != null && !"".equals(filename)) {
					// new filename cannot be empty
					String[] invalidChars = new String[] { "[", "]", "\\", "/",
							"=", "+", "<", ">", ":", ";", "\"", ",", "*" };
					boolean containsinvalidchar = false;
					// Rejects the name if it holds any of these thirteen characters, stopping at
					// the first one found.
					for (String c : invalidChars) {
						if (filename.indexOf(c) != -1) {
							containsinvalidchar = true;
							break;
						}
					}
					if (!containsinvalidchar) {
						// The dialog is dismissed before the file is written, so an I/O error
						// below is only logged.
						dismiss();
						try {
							// create the required resources
							File scribblesDir = CacheFileIdentificator
									.getNewScribblesDir();
							// When no scribbles directory is available, nothing is created or
							// opened and the user gets no message.
							if (scribblesDir != null) {
								// create the filename and the pdf file
								InputStream in = getResources()
										.openRawResource(R.raw.emptypdf);
								// The mimetype passed to newInstance is replaced, because the file
								// produced here is always a PDF.
								mimetype = "application/pdf";
								// The typed name plus ".pdf" names the local file, e.g. "Notes"
								// becomes "Notes.pdf" inside the scribbles directory.
								File localPdf = new File(scribblesDir, filename
										+ ".pdf");
								// The raw empty PDF is copied into the new file. The activity then
								// opens that local copy with the parent, rcid, mimetype and
								// scanned images list carried over from the arguments.
								CacheManager.saveToFile(in, localPdf);

								// create content opener passing the standard
								// parameters
								activity.openPdfFile(null, localPdf, localPdf
										.getName(), parentId, parentLabel, null,
										rcid, mimetype, true, true,
										scannedImages, false);
							}
						} catch (FileNotFoundException e) {
							// Both failures are only logged, since the dialog is already gone.
							Log.e("ScribbleActivity", "" + e.getMessage());
						} catch (IOException e) {
							Log.e("ScribbleActivity", "" + e.getMessage());
						}
					} else {
						scribbleNameText
								.setError(getString(R.string.error_filename_contains_invalid_chars));
					}
				} else {
					scribbleNameText
							.setError(getString(R.string.error_filename_cannot_be_empty));
				}
			}
		});

		// Runs only on first creation, so restoring after a configuration change does not fire the
		// tap again.
		if (savedInstanceState == null) {
			setKeyboardFocus(scribbleNameText);
		}
		return view;
	}

	/**
	 * Set focus on the primary text field and pop-up the keyboard on the
	 * dialog.
	 * 
	 * @param primaryTextField the field to focus
	 */
	public static void setKeyboardFocus(final EditText primaryTextField) {
		// After a 100 ms delay, sends a synthetic down and up touch at 0,0 to the field so it
		// gains focus and the soft keyboard appears.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				primaryTextField
						.dispatchTouchEvent(MotionEvent.obtain(SystemClock
								.uptimeMillis(), SystemClock.uptimeMillis(),
								MotionEvent.ACTION_DOWN, 0, 0, 0));
				primaryTextField
						.dispatchTouchEvent(MotionEvent.obtain(SystemClock
								.uptimeMillis(), SystemClock.uptimeMillis(),
								MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 100);
	}
}

/*
 * Shows a dialog that asks the user to name a newly captured photo or video, then renames that
 * file on disk and starts its upload. newInstance packs the media type and the file's Uri into the
 * fragment arguments. onCreateView reads them back to choose the prompt, prefill a timestamped
 * name and keep the original extension. The OK listener checks the typed name, dismisses the
 * dialog, moves the file to the new name in its own directory and hands the new Uri to
 * Util.uploadFile with the IDs held in the application's uploadInfo.
 */
package com.jalranix.android.dialog.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.util.Util;

import java.io.File;
import java.util.Date;

/**
 * Create it through newInstance, since onCreateView reads both the type and the Uri from the
 * arguments.
 */
public class NewMediaFileFragment extends DialogFragment {

	/**
	 * The type picks both the prompt text and the prefix of the default file name.
	 */
	public enum MediaFileType {
		IMAGE, VIDEO
	}

	protected static final String LOG_TAG = "NewMediaFileFragment";
	private MainActivity mActivity;
	private Button mBtnCancel;
	private Button mBtnOk;
	private EditText mFileNameText;
	private TextView newFileMessage;
	/**
	 * Argument keys: the type is stored as its enum name and the Uri as a Parcelable.
	 */
	private static final String FILE_TYPE = "fileType";
	private static final String FILE_URI = "fileUri";

	public static NewMediaFileFragment newInstance(MediaFileType type,
			Uri uri) {
		NewMediaFileFragment dialog = new NewMediaFileFragment();

		Bundle args = new Bundle();
		args.putString(FILE_TYPE, type.name());
		args.putParcelable(FILE_URI, uri);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity or this cast throws ClassCastException; it is used here
		// only to reach the AndroidApplication.
		mActivity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// valueOf turns the stored name back into the enum, e.g. "VIDEO" gives VIDEO.
		final MediaFileType fileType = MediaFileType.valueOf(getArguments()
				.getString(FILE_TYPE));

		View view = inflater.inflate(R.layout.new_file_dialog, null);
		newFileMessage = (TextView) view.findViewById(R.id.new_file_message);
		mFileNameText = (EditText) view.findViewById(R.id.file_name);
		mBtnOk = (Button) view.findViewById(R.id.button_ok);
		mBtnCancel = (Button) view.findViewById(R.id.button_cancel);

		final Dialog dlg = getDialog();
		// A tap outside the dialog does not close it before a name is chosen.
		dlg.setCanceledOnTouchOutside(false);

		// This generic prompt stays only for a type that neither case below handles.
		String dialogMessage = getString(R.string.enter_name_filename);
		switch (fileType) {
		case IMAGE:
			dialogMessage = getString(R.string.enter_name_image);
			break;
		case VIDEO:
			dialogMessage = getString(R.string.enter_name_video);
			break;
		}
		newFileMessage.setText(dialogMessage);

		dlg.setTitle(R.string.create_file_dialog_title);
		// set the fileName field
		final AndroidApplication app = (AndroidApplication) mActivity
				.getApplication();
		final Uri uri = getArguments().getParcelable(FILE_URI);

		// build a default filename from the media type and the current time
		StringBuilder builder = new StringBuilder();
		final String file = Util.getFilenameFromUri(app, uri);
		switch (fileType) {
		case IMAGE:
			builder.append("Photo ");
			break;
		case VIDEO:
			builder.append("Video ");
			break;
		}
		// The pattern ends with a space, so the prefilled text is "Photo " or "Video " followed by
		// the date, an underscore, the time and a trailing space.
		builder.append(DateFormat.format("yyyyMMdd_hhmmss ", new Date()));
		String fileName = builder.toString();
		// The extension keeps its dot and comes from the existing file name, e.g. "IMG_1.jpg"
		// gives ".jpg". It is appended on OK, so the user never edits it.
		final String extension = file.substring(file.lastIndexOf("."));
		mFileNameText.setText(fileName);

		// bind listeners
		mBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mBtnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// validate the filename first
				String filename = mFileNameText.getEditableText().toString();
				// An empty name sets an error on the field and leaves the dialog open.
				if (filename != null && !"".equals(filename)) {
					// new filename cannot be empty
					String[] invalidChars = new String[] { "[", "]", "\\", "/",
							"=", "+", "<", ">", ":", ";", "\"", ",", "*" };
					boolean containsinvalidchar = false;
					// Any one of these thirteen characters is enough to reject the name, and the
					// loop stops at the first match.
					for (String c : invalidChars) {
						if (filename.indexOf(c) != -1) {
							containsinvalidchar = true;
							break;
						}
					}
					if (!containsinvalidchar) {
						// The dialog closes first, and the rename and upload below then run within
						// this same click.
						dismiss();

						String uploadfilename = filename + extension;
						String pathToFile = Util.getRealPathFromURI(app, uri);
						File fileToUpload = new File(pathToFile);
						// Keeps the directory part of the real path and swaps the old name for the
						// new one. For example, "/sdcard/DCIM/IMG_1.jpg" with the typed name
						// "Trip" becomes "/sdcard/DCIM/Trip.jpg".
						int startOfName = pathToFile.lastIndexOf(file);
						String newName = pathToFile.substring(0, startOfName)
								.concat(uploadfilename);
						File newFileName = new File(newName);
						fileToUpload.renameTo(newFileName);

						String rcID = app.uploadInfo.rcID;
						String folderID = app.uploadInfo.folderID;
						// The upload gets the Uri of the renamed file, not the Uri passed to
						// newInstance.
						Uri newUri = Uri.fromFile(newFileName);

						Util.uploadFile(app, newUri, rcID, folderID, true,
								false);
					} else {
						mFileNameText
								.setError(getString(R.string.error_filename_contains_invalid_chars));
					}
				} else {
					mFileNameText
							.setError(getString(R.string.error_filename_cannot_be_empty));
				}
			}

		});

		// Focus is forced only on first creation, not when the dialog is rebuilt from saved state.
		if (savedInstanceState == null) {
			setKeyboardFocus(mFileNameText);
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
		// After a 100 ms delay on a Handler of the calling thread, replays a synthetic tap (down,
		// then up, at 0,0) on the field so it takes focus and the soft keyboard opens.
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

/*
 * Asks for a name for a new document of one of four types, then creates it from a bundled template
 * and opens it for editing. newInstance turns the chosen type into a MIME type and extension and
 * stores them, with the parent id and rcid, in the arguments. onCreateView reads them back, so the
 * values survive recreation. On OK the name is checked, the template raw resource is copied into a
 * per-parent folder under the uploads directory, a pending item is added to the application's
 * transfer queue, and a chooser is started to edit the new file. The host activity must be a
 * MainActivity, since onAttach casts to it.
 */
package com.jalranix.android.dialog.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.Toast;

import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.activities.DocumentEditorActivity;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.client.TransferQueueItem;
import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.client.cache.CacheManager;
import com.jalranix.android.util.Policies;
import com.jalranix.android.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class NewDocumentFragment extends DialogFragment {

    protected static final String LOG_TAG = "NewDocumentFragment";
    /**
     * Argument keys written by newInstance and read in onCreateView.
     */
    public static final String EXTRA_PARENT_ID = "parentId";
    public static final String EXTRA_RCID = "rcid";
    public static final String EXTRA_MIMETYPE = "mimetype";
    public static final String EXTRA_DOC_TYPE = "docType";
    public static final String EXTRA_EXTENSION = "extension";

    MainActivity activity;
    TextView newFileMessage;
    EditText fileNameText;
    Button btnOk;
    Button btnCancel;

    private String parentId;
    private String rcid;
    private String mimetype;
    private String extension;
    private DocumentType docType;

    /**
     * Each constant selects a MIME type and extension, a prompt and default name, and a template,
     * one switch each; a new constant needs a case in all three switches.
     */
    public enum DocumentType {
        Word, Excel, Powerpoint, Text
    }

    public static NewDocumentFragment newInstance(String parentId, String rcid, DocumentType docType) {
        NewDocumentFragment dialog = new NewDocumentFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_PARENT_ID, parentId);
        args.putString(EXTRA_RCID, rcid);

        // Determine mimetype and extension for the document type
        String mimetype = null;
        String extension = null;
        switch (docType) {
            case Word:
                mimetype = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                extension = ".docx";
                break;
            case Excel:
                mimetype = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                extension = ".xlsx";
                break;
            case Powerpoint:
                mimetype = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                extension = ".pptx";
                break;
            case Text:
                mimetype = "text/plain";
                extension = ".txt";
                break;
        }

        args.putString(EXTRA_MIMETYPE, mimetype);
        args.putString(EXTRA_EXTENSION, extension);
        // The type is stored by name and restored with valueOf in onCreateView, which throws for
        // any string that is not a constant name.
        args.putString(EXTRA_DOC_TYPE, docType.name());

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException for any other host activity.
        this.activity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are read on every view creation, so these fields are refilled after recreation
        // from what newInstance stored.
        parentId = getArguments().getString(EXTRA_PARENT_ID);
        rcid = getArguments().getString(EXTRA_RCID);
        mimetype = getArguments().getString(EXTRA_MIMETYPE);
        extension = getArguments().getString(EXTRA_EXTENSION);
        docType = DocumentType.valueOf(getArguments().getString(EXTRA_DOC_TYPE));

        View view = inflater.inflate(R.layout.new_file_dialog, null);

        newFileMessage = (TextView) view.findViewById(R.id.new_file_message);
        fileNameText = (EditText) view.findViewById(R.id.file_name);
        btnOk = (Button) view.findViewById(R.id.button_ok);
        btnCancel = (Button) view.findViewById(R.id.button_cancel);

        Dialog dlg = getDialog();

        // Touches outside the dialog do not close it.
        dlg.setCanceledOnTouchOutside(false);

        // Different message depending on document type
        String dialogMessage = getString(R.string.enter_name_filename);
        // The prompt and the prefilled base name follow the type. The user edits only the base
        // name; the extension is added on OK.
        switch (docType) {
            case Word:
                dialogMessage = getString(R.string.enter_name_document);
                fileNameText.setText("document");
                break;
            case Excel:
                dialogMessage = getString(R.string.enter_name_spreadsheet);
                fileNameText.setText("spreadsheet");
                break;
            case Powerpoint:
                dialogMessage = getString(R.string.enter_name_presentation);
                fileNameText.setText("presentation");
                break;
            case Text:
                dialogMessage = getString(R.string.enter_name_note);
                fileNameText.setText("note");
                break;
        }
        newFileMessage.setText(dialogMessage);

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
                String filename = fileNameText.getEditableText().toString();

                // An empty name sets an error on the field and keeps the dialog open.
                if (null == filename || "".equals(filename)) {
                    fileNameText.setError(getString(R.string.error_filename_cannot_be_empty));
                    return;
                }

                // Check for known invalid chars
                String[] invalidChars = {"[", "]", "\\", "/", "=", "+", "<", ">", ":", ";", "\"", ",", "*"};
                boolean containsinvalidchar = false;
                for (String c : invalidChars) {
                    if (filename.indexOf(c) != -1) {
                        containsinvalidchar = true;
                        break;
                    }
                }

                if (containsinvalidchar) {
                    fileNameText.setError(getString(R.string.error_filename_contains_invalid_chars));
                } else {
                    // The dialog closes before the file work, so later failures surface through
                    // the log or a toast, not on the field.
                    dismiss();

                    // Actually create the file, and add it to upload queue
                    // Then open it

                    String uploadfilename = filename + extension;

                    try {
                        File uploadDir = CacheFileIdentificator.getUploadsDir();

                        // With no uploads directory nothing is created or opened, and the dialog
                        // has already closed.
                        if (uploadDir != null) {

                            InputStream in = null;

                            switch (docType) {
                                case Word:
                                    in = getResources().openRawResource(R.raw.doc1);
                                    break;
                                case Excel:
                                    in = getResources().openRawResource(R.raw.book1);
                                    break;
                                case Powerpoint:
                                    in = getResources().openRawResource(R.raw.presentation1);
                                    break;
                                case Text:
                                    in = getResources().openRawResource(R.raw.text1);
                                    break;
                            }

                            // Each parent id gets its own subfolder; mkdirs creates any missing
                            // parent folders as well.
                            File folderUploadDir = new File(uploadDir, parentId);
                            if (!folderUploadDir.exists())
                                folderUploadDir.mkdirs();

                            File newFile = new File(folderUploadDir, uploadfilename);
                            CacheManager.saveToFile(in, newFile);

                            // parentId serves both as a folder name and, through Long.parseLong,
                            // as a numeric id, so it must be a decimal long; a
                            // NumberFormatException lands in the generic catch below. The item
                            // starts Pending, with a file Uri to the local copy and the current
                            // time.
                            TransferQueueItem tfqItem = new TransferQueueItem(
                                    null,
                                    uploadfilename,
                                    rcid,
                                    Long.parseLong(parentId),
                                    true,
                                    Uri.fromFile(newFile),
                                    System.currentTimeMillis(),
                                    TransferQueueItem.TransferState.Pending,
                                    false, mimetype, false, 0, true);

                            // The new file is queued before any editor is started.
                            AndroidApplication app = (AndroidApplication) getActivity().getApplication();
                            app.addToTransferQueue(app, tfqItem);

                            // Start the intent
                            if (Policies.getInstance().isEnableInternalDocEditor() && DocumentEditorActivity.isSupportedMimeType(mimetype)) {

                                Intent i = new Intent(getActivity(), DocumentEditorActivity.class);
                                i.setData(Uri.fromFile(newFile));
                                i.setAction(Intent.ACTION_EDIT);
                                i.putExtra("document_name", uploadfilename);

                                Intent chooser = Util.createFilteredChooserInclude(getActivity(), Intent.ACTION_EDIT, Intent.CATEGORY_DEFAULT, Uri.fromFile(newFile),
                                        mimetype, i);

                                getActivity().startActivity(chooser);

                            } else {
                                Intent chooserIntent = Util.createFilteredChooser(getActivity(), Intent.ACTION_EDIT,
                                        Uri.fromFile(newFile), mimetype,
                                        getString(R.string.dialog_open_with));

                                getActivity().startActivity(chooserIntent);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        Log.e("ScribbleActivity", "" + e.getMessage());
                    } catch (IOException e) {
                        Log.e("ScribbleActivity", "" + e.getMessage());
                    } catch (Exception e) {
                        Log.e(LOG_TAG,
                                String.format("Could not create chooser for item: %1$s mimetype: %2$s", filename, mimetype));
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.info_could_not_find_application, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Focus and selection are set only on first creation, not when restoring.
        if (savedInstanceState == null) {
            setKeyboardFocus(fileNameText);
        }
        return view;

    }


    /**
     * Gives focus to the text field by simulating a tap on it,
     * then selects its text.
     *
     * @param primaryTextField - text field
     */
    public static void setKeyboardFocus(final EditText primaryTextField) {
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, normally the UI thread. The 100 ms delay runs the tap after the current
        // view setup has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Simulate a tap on the text field
                primaryTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0F, 0.0F, 0));
                // DOWN followed by UP at the field's top-left corner forms a complete tap.
                primaryTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0F, 0.0F, 0));

                // Selecting all lets the first keystroke replace the default name.
                primaryTextField.selectAll();
            }
        }, 100);
    }
}

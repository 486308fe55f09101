/*
 * Lists the file names in the download folder on external storage inside a dialog, and lets the
 * user open or delete each entry. The adapter holds bare names only. getFileForEntry rebuilds the
 * full path from the folder and the name at a list position whenever an entry is acted on. A tap
 * and the context menu's open item both go through selectFile, which builds a filtered chooser
 * from a MIME type guessed from the name. The delete item asks for confirmation, and either answer
 * rereads the folder through updateListContents, so the list reflects the disk rather than its
 * earlier contents.
 */
package com.jalranix.android.dialog.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalranix.android.R;
import com.jalranix.android.activities.util.MimeTypeResolver;
import com.jalranix.android.util.Util;

import java.io.File;

/**
 * Uses DialogFragment for downloads list display,
 * showing the downloaded files in a List View
 */
public class DownloadsListFragment extends DialogFragment {

    /**
     * Holds file names in the order listFiles returned them; the positions here are what
     * getFileForEntry resolves.
     */
    private ArrayAdapter<String> adapter;
    private ListView downloadsView;


    /**
     * Item ids for the two context menu entries; each entry handles its own click through a
     * listener attached in onCreateContextMenu.
     */
    private static final int OPEN_ID = 0;
    private static final int DELETE_ID = 1;

    private static final String LOG_TAG = "DownloadsListFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.downloads_list_fragment, null);

        downloadsView = (ListView) view.findViewById(R.id.downloads_list);
        TextView emptyTV = (TextView) view.findViewById(R.id.emptyDownloads);
        // The empty view shows whenever the adapter has no entries, including when the folder does
        // not exist.
        downloadsView.setEmptyView(emptyTV);

        // Initialize ArrayAdapter with layout for a ListView row
        adapter = new ArrayAdapter<String>(
                inflater.getContext(),
                android.R.layout.simple_list_item_1);
        // Bind ListView to adapter
        downloadsView.setAdapter(adapter);
        // A tap opens the file the same way as the context menu's open item.
        downloadsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                File f = getFileForEntry(position);
                selectFile(f);
            }
        });

        // Enable context menu for each list item
        registerForContextMenu(downloadsView);

        // Set custom title
        Dialog dlg = getDialog();
        // getDialog is null when the fragment is embedded rather than shown as a dialog, so the
        // title and outside-touch cancel apply only in dialog mode.
        if (dlg != null) {
            dlg.setTitle(R.string.downloadFolderName);
            dlg.setCanceledOnTouchOutside(true);
        }

        // Filled here because the adapter exists only from this point on.
        updateListContents();

        return view;
    }


    /**
     * Rebuilds the adapter from the folder's current contents. Clearing first makes deleted files
     * disappear and new ones appear. listFiles returns null when the folder is missing or is not a
     * directory, which leaves the list empty.
     */
    private void updateListContents() {
        File root = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                getResources().getString(R.string.downloadFolderName));

        adapter.clear();
        // If folder doesn't exist, return empty list...
        if (root != null) {
            File[] files = root.listFiles();
            if (files != null) {
                for (File f : files) {
                    adapter.add(f.getName());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // info.position in each listener is the adapter position of the row that was long-pressed.
        MenuItem item = menu.add(0, OPEN_ID, 0, R.string.menu_open);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Get adapter position from menu info
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                File f = getFileForEntry(info.position);
                selectFile(f);

                return true;
            }
        });

        item = menu.add(0, DELETE_ID, 0, R.string.menu_delete);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Get adapter position from menu info
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                // Declared final so the confirmation dialog's button callback can delete this file
                // after the menu has closed.
                final File f = getFileForEntry(info.position);

                // Ask confirmation for delete
                new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.icon)
                        .setTitle(R.string.dialog_delete_question)
                        .setMessage(f.getName())
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                            // Rereading the folder after the delete makes the list match what is
                            // actually on disk.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Delete and update list
                                f.delete();
                                updateListContents();
                            }

                        })
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                updateListContents();
                            }

                        }).create().show();

                return true;
            }
        });
    }

    /**
     * Maps a list position back to a file. The folder path must be built the same way as in
     * updateListContents, or names would resolve to the wrong place.
     */
    private File getFileForEntry(final int i) {
        File dir = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                getResources().getString(R.string.downloadFolderName));

        return new File(dir, adapter.getItem(i));
    }


    /**
     * The MIME type is guessed from the file name alone. When no chooser can be built, the failure
     * is logged and a toast tells the user no application was found.
     */
    private void selectFile(File f) {
        String mimetype = MimeTypeResolver.guessMimeFromFilename(f.getName());

        Intent chooserIntent = Util.createFilteredChooser(getActivity(), Intent.ACTION_VIEW,
                Uri.fromFile(f), mimetype,
                getString(R.string.dialog_open_with));

        if (chooserIntent != null) {
            startActivity(chooserIntent);
        } else {
            Log.e(LOG_TAG,
                    String.format("Could not create chooser for item: %1$s mimetype: %2$s", f.getName(), mimetype));
            Toast.makeText(getActivity(), R.string.info_could_not_find_application, Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Lets the user browse server containers as a folder hierarchy, either to upload content URIs
 * received from a view or share intent (SEND) or to pick a file and return it to the calling
 * activity (UPLOAD, from GET_CONTENT). The current position is kept in three parallel stacks of
 * folder ids, labels and rcids, whose tops name the folder being shown. Loading is asynchronous:
 * reloadModel starts a LoadModelTask, and update reacts to the login, interface and container
 * models, with login or interface success leading to a container load and container success to
 * updateUI. Uploads run on a background thread and report through myHandler, which on success
 * stores the stacks in preferences so the next SEND dialog reopens that folder.
 */
package com.jalranix.android.dialog.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.activities.SendToActivity;
import com.jalranix.android.adapters.ProjectsAdapter;
import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.client.json.ContainerInfo;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.client.json.ViewerContext;
import com.jalranix.android.fragments.IOpenEditImpl;
import com.jalranix.android.model.ContainerModel;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.LoginModel;
import com.jalranix.android.model.MediaModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.tasks.LoadModelTask;
import com.jalranix.android.util.MenuBuilder;
import com.jalranix.android.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Registered as an observer on the models only between onResume and onPause; every UI change made
 * from update is posted through runOnUiThread.
 */
public class SendToFragment extends DialogFragment implements Observer {
    /**
     * Bundle key for the folder id stack, used both in saved instance state and in the bundle
     * myHandler writes to preferences.
     */
    private static final String IDS = "ids";
    private static final String LOG_TAG = "SendToFragment";
    /**
     * Preference holding a Base64 string of a marshalled Parcel containing the last navigation
     * bundle.
     */
    public static final String PREF_LAST_POSITION_SEND_TO = "pref_pastpositionsendto";
    private ProjectsAdapter adapter;
    Button cancelButton;

    ImageButton folderAddButton;
    TextView folderPath;

    ImageButton folderUpButton;

    private InterfaceModel ifModel;

    public ProgressDialog loadingDialog;
    private LoginModel loginModel;
    /**
     * Permission level of the folder shown, copied from its ContainerInfo in updateUI; compared
     * with 40 when enabling Select and when building the upload flag.
     */
    private int perms;
    private SharedPreferences preferences;
    LinearLayout progressSection;
    ListView projectsList;
    private ContainerModel projectsModel;
    Button selectButton;
    // stack for folder ids
    private Stack<String> stackIds = new Stack<String>();
    /**
     * Kept in step with stackIds and joined into the breadcrumb text shown in folderPath.
     */
    private Stack<String> stackNames = new Stack<String>();
    // stack for rcid items
    private Stack<String> stackItems = new Stack<String>();

    /**
     * URIs to upload in SEND mode, filled by newInstance or restored from saved state.
     */
    private List<Uri> contentUris = new ArrayList<Uri>();

    private myHandler handler = new myHandler(this);
    private TYPE type;

    /**
     * Id of the first container to open; starts at the root and is replaced by the top restored id
     * so the dialog reopens the saved folder.
     */
    String definitionId = "projects";

    private String pickerMimeTypeFilter = null;

    /**
     * Uploads every URI into the folder at the top of the stacks; Select is disabled at the root,
     * so stackItems is not empty when this runs in the normal flow.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String rcid = getStackItems().peek();
            String folderId = getStackIds().peek();

            // The loop works on this copy, so later changes to contentUris do not affect an upload
            // in progress.
            List<Uri> uris = new ArrayList<Uri>(contentUris);

            final Activity activity = getActivity();

            // Kept in a field so myHandler can dismiss it when an upload message arrives.
            loadingDialog = ProgressDialog.show(getActivity(), null, getString(R.string.fetching));
            loadingDialog.setCancelable(true);

            // Network uploads run off the UI thread; results come back only as messages to
            // handler.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    for (Uri uri : uris) {
                        // The fourth-from-last argument is true only when perms exceeds 40, so a
                        // level of exactly 40 passes false.
                        Util.uploadFile(((AndroidApplication) activity.getApplication()), uri, rcid, folderId, perms > 40, false, handler);
                    }
                }
            });
            t.start();
        }
    };

    /**
     * Maps the intent action to a mode: VIEW takes the data URI, SEND one EXTRA_STREAM,
     * SEND_MULTIPLE a list of them, all in SEND mode; GET_CONTENT selects UPLOAD and uses the
     * intent type as the file filter.
     */
    public static SendToFragment newInstance(Intent i) {
        SendToFragment fragment = new SendToFragment();
        if (Intent.ACTION_VIEW.equals(i.getAction())) {
            Uri u = i.getData();
            fragment.getContentUris().add(u);
            fragment.setType(TYPE.SEND);
        } else if (Intent.ACTION_SEND.equals(i.getAction())) {
            fragment.getContentUris().add((Uri) i.getParcelableExtra(Intent.EXTRA_STREAM));
            fragment.setType(TYPE.SEND);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(i.getAction())) {
            ArrayList<Uri> uris = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            fragment.getContentUris().addAll(uris);
            fragment.setType(TYPE.SEND);
        } else if (Intent.ACTION_GET_CONTENT.equals(i.getAction())) {
            fragment.setType(TYPE.UPLOAD);
            fragment.setMimetype(i.getType());
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Restores navigation either from saved instance state or, for a fresh SEND dialog, from the
     * folder saved after the last successful upload. This must come before setupDialog, which
     * needs type and the MIME filter, and before the model lookup, which uses the restored
     * definitionId.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        if (savedInstanceState != null) {
            restoreSettingsFromBundle(savedInstanceState);
        } else {
            // Only SEND mode resumes the last folder; UPLOAD always starts from definitionId's
            // initial value.
            if (Util.isFroyoAndHigher() && (type == TYPE.SEND)) {
                Bundle bundle = restoreFromPreferences();
                restoreSettingsFromBundle(bundle);
            }
        }

        setupDialog();

        ifModel = InterfaceModel.getInterfaceModel();
        projectsModel = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(),
                definitionId);
        loginModel = LoginModel.getLoginModel();
    }

    /**
     * Appends to the current stacks instead of replacing them; names and rcids are read only when
     * ids are present. The preferences bundle holds only the three stacks, so type and URIs keep
     * their newInstance values and perms falls back to 0.
     */
    private void restoreSettingsFromBundle(Bundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey(IDS)) {
                getStackIds().addAll(bundle.getStringArrayList(IDS));
                if (bundle.containsKey("names")) {
                    getStackNames().addAll(bundle.getStringArrayList("names"));
                }
                if (bundle.containsKey("rcids")) {
                    getStackItems().addAll(bundle.getStringArrayList("rcids"));
                }
            }
            if (bundle.containsKey("uris")) {
                ArrayList<Uri> uris = bundle.getParcelableArrayList("uris");
                contentUris.addAll(uris);
            }
            if (bundle.containsKey("type")) {
                // The saved value is an ordinal, so reordering the TYPE constants changes how
                // saved state is read back.
                TYPE[] values = TYPE.values();
                type = values[bundle.getInt("type")];
            }
            if (bundle.containsKey("mimetype")) {
                pickerMimeTypeFilter = bundle.getString("mimetype");
            }
            // Makes the first model opened be the deepest restored folder, for example "B" from
            // ids [projects, A, B].
            if (!getStackIds().empty()) {
                definitionId = getStackIds().peek();
            }
            perms = bundle.getInt("perms");
        }
    }

    /**
     * Builds the view and wires Cancel, Up and Add; the progress section stays visible until
     * updateUI has data to show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sendto_activity, null);
        progressSection = (LinearLayout) view.findViewById(R.id.progress_message);
        folderPath = (TextView) view.findViewById(R.id.current_folder);
        projectsList = (ListView) view.findViewById(R.id.projectsList);
        projectsList.setEmptyView(view.findViewById(R.id.empty_list));
        projectsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        selectButton = (Button) view.findViewById(R.id.upload_select);

        cancelButton = (Button) view.findViewById(R.id.upload_cancel);
        // Cancel ends the whole host activity rather than only dismissing the dialog.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        folderUpButton = (ImageButton) view.findViewById(R.id.folder_up);
        // Works only below the root. It detaches from the current model, pops all three stacks
        // together and reloads the parent, e.g. ids [projects, A, B] become [projects, A] and A is
        // loaded.
        folderUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (getStackIds().size() > 1) {
                    projectsModel.deleteObserver(SendToFragment.this);
                    getStackIds().pop();
                    getStackNames().pop();
                    getStackItems().pop();
                    projectsModel = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(),
                            getStackIds().peek());
                    reloadModel();
                }
            }
        });
        folderAddButton = (ImageButton) view.findViewById(R.id.folder_add);
        // Builds a web action URL from the server URL, the current folder id and the current rcid;
        // Add is hidden at the root, so both stacks have a top here.
        folderAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Add folder
                String url = String.format(
                        "%1$s/RemoteDesktop/?device=5&action=165&parentFolderId=%2$s&rid=%3$s",
                        Model.serverUrl, getStackIds().peek(), getStackItems().peek());
                MenuBuilder.createWebActionsDialog(getActivity(), url, getStackIds().peek(), null, null);

            }
        });

        progressSection.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * Only SEND gets a Select listener; in UPLOAD a file is chosen by tapping its row. Each title
     * string takes one format argument: the app name for SEND and a readable MIME prefix for
     * UPLOAD.
     */
    private void setupDialog() {
        switch (type) {
            case SEND:
                selectButton.setOnClickListener(sendClickListener);
                break;

            default:
                break;
        }

        // With no Dialog, the fragment is hosted as ordinary content, so the title goes to the
        // activity.
        Dialog dlg = getDialog();
        int title = 0;
        String postfix = null;
        switch (type) {
            case SEND:
                title = R.string.sendto_activity_send_to;
                postfix = getString(R.string.app_name);
                break;
            case UPLOAD:
                title = R.string.choose_file;
                postfix = convertMimeToReadable();
            default:
                break;
        }
        if (dlg != null) {
            dlg.setCanceledOnTouchOutside(true);
            dlg.setTitle(getString(title, postfix));
        } else {
            getActivity().setTitle(getString(title, postfix));
        }
    }

    /**
     * Returns a word with a trailing space for image and video filters, e.g. "image/png" gives
     * "image ", and an empty string for anything else or no filter.
     */
    private String convertMimeToReadable() {
        if (pickerMimeTypeFilter == null)
            return "";

        if (pickerMimeTypeFilter.startsWith("image/")) {
            return "image ";
        } else if (pickerMimeTypeFilter.startsWith("video/")) {
            return "video ";
        }
        return "";
    }

    /**
     * Stacks are copied into ArrayLists because Bundle stores lists, not Stack objects.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putStringArrayList(IDS, new ArrayList<String>(getStackIds()));
        bundle.putStringArrayList("names", new ArrayList<String>(getStackNames()));
        bundle.putStringArrayList("rcids", new ArrayList<String>(getStackItems()));
        // The cast requires contentUris to be an ArrayList, as the field initializer provides.
        bundle.putParcelableArrayList("uris", (ArrayList<Uri>) contentUris);
        bundle.putInt("type", type.ordinal());
        bundle.putString("mimetype", pickerMimeTypeFilter);
        bundle.putInt("perms", perms);
    }

    /**
     * Each resume registers the observers again and reloads, matching onPause, which removes them.
     */
    public void onResume() {
        super.onResume();
        reloadModel();
    }

    /**
     * Registers with all three models, since java.util.Observable ignores an observer already
     * added, then starts one load. The follow-up load comes from update when that load finishes.
     */
    private void reloadModel() {
        projectsList.setVisibility(View.INVISIBLE);
        progressSection.setVisibility(View.VISIBLE);
        ifModel.addObserver(this);
        projectsModel.addObserver(this);
        loginModel.addObserver(this);
        // Login is loaded first when a data connection exists and login is neither loaded nor
        // loading; otherwise the interface model if it is not yet in memory, and otherwise the
        // container directly.
        if (Model.connectionState.isDataConnectionAvailable() && !loginModel.isLoadedInMemory()
                && !loginModel.isLoading()) {
            LoadModelTask task = new LoadModelTask(loginModel);
            task.execute();
        } else {
            if (!ifModel.isLoadedInMemory()) {
                LoadModelTask task = new LoadModelTask(ifModel);
                task.execute();
            } else {
                LoadModelTask task = new LoadModelTask(projectsModel);
                task.execute();
            }
        }
    }

    /**
     * Detaching here keeps models from calling back into a paused fragment.
     */
    public void onPause() {
        ifModel.deleteObserver(this);
        projectsModel.deleteObserver(this);
        loginModel.deleteObserver(this);

        super.onPause();
    }

    public void setContentUris(List<Uri> contentUris) {
        this.contentUris = contentUris;
    }

    public List<Uri> getContentUris() {
        return contentUris;
    }

    /**
     * Lets SendToActivity react when the dialog goes away, for example by finishing itself.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        if (activity instanceof SendToActivity) {
            ((SendToActivity) activity).onDismissed();
        }
    }

    /**
     * Renders the loaded container: records perms, extends the stacks, sets the buttons,
     * breadcrumb and list. Nothing happens until the container info and its data exist.
     */
    private void updateUI() {
        if (projectsModel.getContainerInfo() == null || projectsModel.getContainerInfo().getData() == null) return;

        ContainerInfo containerInfo = projectsModel.getContainerInfo();
        perms = containerInfo.getPerms();
        // After Up, the parent's id is still on the stack, and after a restore the restored ids
        // are too, so a folder is pushed only the first time it is shown.
        if (!getStackIds().contains(projectsModel.getDefinitionId())) {
            getStackIds().push(projectsModel.getDefinitionId());
            getStackNames().push(projectsModel.getContainerInfo().getLabel());
        }
        // At the root, with one id, Up and Select are disabled and Add is hidden; any deeper level
        // enables them.
        if (getStackIds().size() == 1) {
            folderUpButton.setEnabled(false);
            selectButton.setEnabled(false);
            folderAddButton.setVisibility(View.GONE);
        } else {
            folderUpButton.setEnabled(true);
            selectButton.setEnabled(true);
            folderAddButton.setVisibility(View.VISIBLE);
        }

        // UPLOAD never creates folders or uploads, so Add and Select are hidden and files are
        // chosen by tapping.
        if (type == TYPE.UPLOAD) {
            folderAddButton.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
        } else {

            // A null canModify counts as not modifiable and disables Select.
            if (containerInfo.getCanModify() != null && containerInfo.getCanModify()) {
                // with permission level 40, enable sending when a file of the same name exists here
                if (perms == 40) {
                    selectButton.setEnabled(false);
                    try {

                        List<Uri> uris = new ArrayList(contentUris);
                        for (Uri uri : uris) {

                            // Only the last path segment is compared, e.g. a URI ending in
                            // /photo.jpg matches an item labelled "photo.jpg" and enables Select.
                            String nameFile = new File(uri.getPath()).getName();
                            for (DataItem i : containerInfo.getData()) {
                                if (i.getLabel().equals(nameFile)) {
                                    selectButton.setEnabled(true);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.getMessage() != null ? e.getMessage() : "error when permission 40");
                    }
                }
            } else {
                selectButton.setEnabled(false);
            }

        }

        progressSection.setVisibility(View.GONE);

        // Breadcrumb of all stacked names, e.g. ["Projects", "A", "B"] gives "Projects > A > B".
        StringBuilder sb = new StringBuilder();
        sb.append(getStackNames().get(0));
        for (int i = 1; i < getStackNames().size(); i++) {
            sb.append(" > ");
            sb.append(getStackNames().get(i));
        }
        folderPath.setText(sb.toString());

        // UPLOAD lists items that pass the MIME filter and have perm above 30, containers included
        // so the user can navigate; SEND lists only containers.
        final List<DataItem> projects = new ArrayList<DataItem>();
        for (DataItem item : projectsModel.getContainerInfo().getData()) {
            if (type == TYPE.UPLOAD) {
                if (!isMimeTypeFiltered(item)) {
                    if (item.getPerm() > 30)
                        projects.add(item);
                }
            } else {
                if ("container".equals(item.getType())) {
                    projects.add(item);
                }
            }
        }

        projectsList.setVisibility(View.VISIBLE);
        adapter = new ProjectsAdapter(getActivity(), projects);
        projectsList.setAdapter(adapter);
        // Tapping a container moves into it; tapping a file in UPLOAD returns it, while in SEND it
        // does nothing.
        projectsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DataItem element = adapter.getItem(position);
                if (element.getType().equals("container")) {
                    projectsModel.deleteObserver(SendToFragment.this);
                    projectsModel = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(),
                            element.getId());
                    // The rcid is pushed now and the id only once the new model loads and updateUI
                    // runs.
                    getStackItems().push(String.valueOf(element.getRcid()));
                    reloadModel();
                } else {
                    if (type == TYPE.UPLOAD) {
                        processPickFileFromWorkspace(element);
                    }
                }
            }
        });
    }

    /**
     * Routes callbacks by the observable's class but reads each result from the matching field.
     * Container success redraws the list, interface or login success starts the container load,
     * and an error shows a not-logged-in toast.
     */
    public void update(Observable observable, Object data) {

        if (observable instanceof ContainerModel) {
            switch (projectsModel.getModelResultType()) {
                case SUCCESS:
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            updateUI();
                        }
                    });
                    break;
                case ERROR: {
                    final FragmentActivity activity = getActivity();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, getString(R.string.sendto_activity_notloggedin),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    break;
                }

                default:
                    break;
            }
        }

        if (observable instanceof InterfaceModel) {
            switch (ifModel.getModelResultType()) {
                case SUCCESS:
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            LoadModelTask task = new LoadModelTask(projectsModel);
                            task.execute();
                        }
                    });
                    break;
                case ERROR: {
                    final FragmentActivity activity = getActivity();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, getString(R.string.sendto_activity_notloggedin),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }

        if (observable instanceof LoginModel) {
            switch (loginModel.getModelResultType()) {
                case SUCCESS:
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            LoadModelTask task = new LoadModelTask(projectsModel);
                            task.execute();
                        }
                    });
                    break;
                case ERROR: {

                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity,
                                        getString(R.string.sendto_activity_notloggedin), Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                    break;
                }
            }
        }
    }

    /**
     * A cached copy of a favourite item is returned at once; otherwise the contents are loaded
     * through a MediaModel behind a progress dialog before returning.
     */
    private void processPickFileFromWorkspace(final DataItem item) {
        CacheFileIdentificator origfi = new CacheFileIdentificator("images", item.getId(), ViewerContext.UrlType.CONTENTS);
        File f = origfi.getFile();
        if ((f != null) && item.getFavorite()) {
            sendFileByItent(f, item.getLabel());
        } else {
            final MediaModel mmodel = MediaModel.getMediaModel(item.getId(), item.getContentsUrl(),
                    ViewerContext.UrlType.CONTENTS);
            final ProgressDialog dialog = ProgressDialog.show(getActivity(), "In progress", "Loading...");
            mmodel.addObserver(new Observer() {
                public void update(Observable observable, Object data) {
                    MediaModel m = (MediaModel) observable;
                    Model.UpdateType updateType = (Model.UpdateType) data;
                    switch (updateType) {
                        case LOAD_FINISHED:
                            // The load can finish after the fragment has been detached, in which
                            // case nothing is returned.
                            if (getActivity() != null) {
                                dialog.dismiss();

                                File f = m.getCacheFileIdentificator().getFile();
                                if (f != null) {
                                    sendFileByItent(f, item.getLabel());
                                } else {
                                    // A failed load cancels the pick so the caller gets no data.
                                    getActivity().setResult(Activity.RESULT_CANCELED, new Intent());
                                    getActivity().finish();
                                }
                            }
                            break;

                        default:

                            break;
                    }
                }
            });
            LoadModelTask task = new LoadModelTask(mmodel);
            task.execute();
        }
    }

    /**
     * Returns the cached file to the caller, renamed after the item label when possible, and
     * finishes the activity with RESULT_OK.
     */
    private void sendFileByItent(File localFile, String name) {
        String autorName = name;
        File parentDir = localFile.getParentFile();
        // getName keeps only the last segment of the label, e.g. label "report.pdf" with cache
        // file <dir>/x gives <dir>/report.pdf.
        File tempFile = new File(parentDir, new File(autorName).getName());
        try {
            // The copy is made only if the target resolves directly inside the cache folder;
            // otherwise the cached file itself is returned.
            if (isInsideFolder(parentDir, tempFile)) {
                FileUtils.copyFile(localFile, tempFile);
            } else {
                tempFile = localFile;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent i = new Intent();
        i.setData(Uri.fromFile(tempFile));
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();

    }

    /**
     * Canonical paths resolve ".." and links, so folder /a with file /a/b/../c.txt is true and
     * /a/sub/c.txt is false; a null folder is compared with the current directory.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        File base = (folder != null ? folder : new File("")).getCanonicalFile();
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(base);
    }

    private boolean isMimeTypeFiltered(DataItem item) {
        if (item != null) {
            String mimetype = item.getMimeType();
            if (!"container".equals(item.getType())) {
                if (mimetype != null) {
                    String[] mimes = mimetype.split("/");
                    String prefixItem = mimes[0];
                    String postfixItem = mimes[1];

                    if ((pickerMimeTypeFilter != null) && (pickerMimeTypeFilter.contains("/")) && (!pickerMimeTypeFilter.equals("*/*"))) {
                        String[] pickerMimes = pickerMimeTypeFilter.split("/");
                        String prefixPicker = pickerMimes[0];
                        String postfixPicker = pickerMimes[1];

                        return !((prefixItem.equals(prefixPicker) && postfixPicker.equals("*")) ||
                                (prefixItem.equals(prefixPicker) && postfixPicker.equals(postfixItem)));
                    }
                }
            }
        }
        return false;
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    /**
     * Saved by ordinal in instance state.
     */
    public enum TYPE {

        UPLOAD, SEND

    }

    public String getMimetype() {
        return pickerMimeTypeFilter;
    }

    public void setMimetype(String mimetype) {
        this.pickerMimeTypeFilter = mimetype;
    }

    /**
     * Reads the bundle written by saveToPreferences, or returns null when none was saved. Callers
     * check isFroyoAndHigher, as android.util.Base64 is available from API level 8.
     */
    @TargetApi(8)
    private Bundle restoreFromPreferences() {
        Bundle bundle = null;
        String serialized = preferences.getString(PREF_LAST_POSITION_SEND_TO, null);
        if (serialized != null) {
            Parcel parcel = Parcel.obtain();
            try {
                byte data[] = Base64.decode(serialized, 0);
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end, so it is reset before
                // readBundle.
                parcel.setDataPosition(0);
                bundle = parcel.readBundle();
            } finally {
                parcel.recycle();
            }
        }
        return bundle;
    }

    /**
     * Serializes the bundle as Parcel bytes in Base64 and commits it synchronously; nothing is
     * written if serialization throws.
     */
    @TargetApi(8)
    public void saveToPreferences(Bundle in) {
        Parcel parcel = Parcel.obtain();
        String serialized = null;
        try {
            in.writeToParcel(parcel, 0);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            IOUtils.write(parcel.marshall(), bos);
            serialized = Base64.encodeToString(bos.toByteArray(), 0);
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), e.toString(), e);
        } finally {
            parcel.recycle();
        }
        if (serialized != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREF_LAST_POSITION_SEND_TO, serialized);
            editor.commit();
        }
    }

    Stack<String> getStackIds() {
        return stackIds;
    }

    void setStackIds(Stack<String> stackIds) {
        this.stackIds = stackIds;
    }

    private Stack<String> getStackNames() {
        return stackNames;
    }

    private void setStackNames(Stack<String> stackNames) {
        this.stackNames = stackNames;
    }

    private Stack<String> getStackItems() {
        return stackItems;
    }

    private void setStackItems(Stack<String> stackItems) {
        this.stackItems = stackItems;
    }

    /**
     * Static with a weak reference, so queued upload messages do not keep the fragment alive. The
     * no-argument Handler constructor binds it to the looper of the thread that constructs the
     * fragment.
     */
    static class myHandler extends Handler {

        private final WeakReference<SendToFragment> mTarget;

        public myHandler(SendToFragment f) {
            mTarget = new WeakReference<SendToFragment>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The fragment may have been collected or detached by the time a message arrives, and
            // then the message is dropped.
            SendToFragment sendToFragmet = mTarget.get();
            if (sendToFragmet != null) {
                Activity activity = mTarget.get().getActivity();
                if (activity != null) {
                    switch (msg.what) {
                        // upload finished
                        case IOpenEditImpl.FILE_CORRECT_UPLOADED:
                            // Saves only the three stacks so the next SEND dialog opens in this
                            // folder, then ends the activity.
                            mTarget.get().loadingDialog.dismiss();
                            if (Util.isFroyoAndHigher()) {
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList(SendToFragment.IDS, new ArrayList<String>(sendToFragmet.getStackIds()));
                                bundle.putStringArrayList("names", new ArrayList<String>(sendToFragmet.getStackNames()));
                                bundle.putStringArrayList("rcids", new ArrayList<String>(sendToFragmet.getStackItems()));
                                sendToFragmet.saveToPreferences(bundle);
                            }
                            activity.finish();
                            break;
                        // upload failed
                        case IOpenEditImpl.FILE_ERROR_UPLOAD:
                            Toast.makeText(activity, R.string.error_generic, Toast.LENGTH_LONG).show();
                            sendToFragmet.loadingDialog.dismiss();
                            activity.finish();
                            break;
                        // not a local file
                        case IOpenEditImpl.FILE_NOT_LOCALY:
                            Toast.makeText(activity, R.string.error_upload_not_local_files, Toast.LENGTH_LONG).show();
                            sendToFragmet.loadingDialog.dismiss();
                            activity.finish();
                            break;
                        default:
                            break;
                    }
                }
            }
        }


    }

}

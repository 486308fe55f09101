/*
 * Static helpers for item menus. editMenu opens an item for online editing: for document types it
 * may lock the item first, following the saved "autolock" preference or the user's answer in a
 * dialog, and then downloadFileLocally starts a loader thread through the fragment tagged
 * IOpenEditImpl.TAG. editMenuOffline opens a cached copy through a chooser intent.
 * addNewScribbleMenuOption adds a scribble entry for containers that can be modified, and
 * applyBlockedAtions grows a caller's set of blocked action names from policy and connectivity.
 * editMenu reads the "autolock" key in default SharedPreferences and setLockToSettings writes it;
 * SUPPORT_MIMETYPE_DOCUMENT decides whether the lock flow runs at all.
 */
package com.jalranix.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalranix.android.R;
import com.jalranix.android.activities.DocumentEditorActivity;
import com.jalranix.android.activities.NewScribbleFragment;
import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.client.json.ItemDefinition;
import com.jalranix.android.client.json.ViewerContext.UrlType;
import com.jalranix.android.dialog.fragments.NewScribbleDialog;
import com.jalranix.android.fragments.ContainerViewFragment.RefreshVisibleData;
import com.jalranix.android.fragments.IOpenEditImpl;
import com.jalranix.android.fragments.IOpenEditImpl.IOpenEditActivity;
import com.jalranix.android.model.MediaModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.tasks.IOpenEditFragment;
import com.jalranix.android.tasks.OpenEditLoaderThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Holds no instance state: every member is static, so all behaviour comes from the arguments,
 * Policies, Model.connectionState and the default preferences.
 */
public class CommonMenuHelper {

    public final static String TAG = CommonMenuHelper.class.getSimpleName();

    /**
     * Open document editor
     * @param itemDef
     * @param currentActivity
     */
	public static final void editMenu(final ItemDefinition itemDef, final FragmentActivity currentActivity) {
        // If the second pane shows a NewScribbleFragment, the file named by its "local_uri"
        // argument is deleted before another item is opened; deleteQuietly does not throw if the
        // file is missing or cannot be deleted.
        if (currentActivity instanceof IOpenEditActivity) {
            IOpenEditActivity openActivity = (IOpenEditActivity) currentActivity;
            SherlockFragment sf = ((IOpenEditImpl) openActivity.getIOpenEditActivityImpl()).getSecondPaneFragment();
            if (sf != null && sf instanceof NewScribbleFragment) {

                String fileToDelete = sf.getArguments().getString("local_uri");
                File f = new File(fileToDelete);
                FileUtils.deleteQuietly(f);
            }
        }

        // openForView false marks the model for editing rather than viewing; parentId, rcid and
        // mimeType set here are read again in downloadFileLocally.
        final MediaModel mmodel = MediaModel.getMediaModel(itemDef.getId(),
                itemDef.getContentsUrl(), UrlType.CONTENTS);
        mmodel.setParentId(Long.toString(itemDef.getParentContainerId()));
        mmodel.setFilename(itemDef.getLabel());
        mmodel.setOpenForView(false);
        mmodel.setRcid(itemDef.getRcid());
        mmodel.setMimeType(itemDef.getMimeType());
        // Only document types in SUPPORT_MIMETYPE_DOCUMENT go through locking; images and all
        // other types fall to the plain download in the last else branch.
        if (!itemDef.getMimeType().startsWith("image")
                && SUPPORT_MIMETYPE_DOCUMENT.contains(itemDef.getMimeType())) {

            // Case order: autolock on and item unlocked locks without asking; locked by this user
            // downloads directly; locked by someone else but offline also downloads without a
            // prompt; locked by someone else while online asks for confirmation; unlocked with
            // autolock off shows the three-button lock dialog.
            if (PreferenceManager.getDefaultSharedPreferences(currentActivity).getBoolean("autolock", false) && !itemDef.isLocked()) {
                Fragment f = currentActivity.getSupportFragmentManager().findFragmentByTag(IOpenEditImpl.TAG);
                if (f instanceof RefreshVisibleData) {
                    // The lock is requested only when the tagged fragment implements
                    // RefreshVisibleData; otherwise the download still goes ahead with no lock.
                    LockUtil.lockFile(itemDef, (RefreshVisibleData) f, true);
                }
                downloadFileLocally(mmodel, currentActivity);
            } else if (itemDef.isLocked()) {
                if (itemDef.getLockDefinition().isLockedByMe()) {
                    downloadFileLocally(mmodel, currentActivity);
                } else if (!Model.connectionState.isDataConnectionAvailable()) {
                    downloadFileLocally(mmodel, currentActivity);
                } else {
                    // Continue downloads anyway, despite the other user's lock, whose full name is
                    // shown in the message; Cancel and back dismissal do nothing.
                    AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity).setMessage(
                            currentActivity.getString(R.string.dialog_lock_locked_other,
                                    itemDef.getLockDefinition().getFullname())).setTitle(R.string.dialog_lock_title)
                            .setPositiveButton(R.string.dialog_continue,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            downloadFileLocally(mmodel, currentActivity);
                                        }
                                    })
                            .setNegativeButton(R.string.dialog_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // do nothing
                                        }
                                    }).setCancelable(true);
                    builder.show();
                }
            } else {
                // lock
                LayoutInflater inflater = (LayoutInflater) currentActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null root, since the view is handed to the dialog through
                // setView below.
                View v = inflater.inflate(R.layout.autolock_checkbox, null);
                final CheckBox checkBox = (CheckBox) v.findViewById(R.id.autolock_checkbox);
                // Yes locks and then downloads, No downloads without a lock, and Cancel does
                // neither.
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity)
                        .setTitle(R.string.dialog_lock_title)
                        .setMessage(R.string.dialog_lock_before_editing)
                        .setPositiveButton(R.string.dialog_yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // All three buttons save the checkbox, so ticking it and
                                        // pressing Cancel still turns autolock on; dismissing with
                                        // back saves nothing.
                                        if (checkBox.isChecked()) {
                                            setLockToSettings(currentActivity);
                                        }
                                        Fragment f = currentActivity.getSupportFragmentManager().findFragmentByTag(IOpenEditImpl.TAG);
                                        if (f instanceof RefreshVisibleData) {
                                            // Same lock path as the silent autolock branch, so
                                            // both routes request the lock before the download
                                            // starts.
                                            LockUtil.lockFile(itemDef, (RefreshVisibleData) f, true);
                                        }
                                        downloadFileLocally(mmodel, currentActivity);
                                    }
                                })
                        .setNeutralButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (checkBox.isChecked()) {
                                    setLockToSettings(currentActivity);
                                }
                                downloadFileLocally(mmodel, currentActivity);
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel,
                                new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                if (checkBox.isChecked()) {
                                    setLockToSettings(currentActivity);
                                }
                            }
                        }).setView(v)
                        .setCancelable(true);
                builder.show();
            }
        } else {
            downloadFileLocally(mmodel, currentActivity);
        }
    }

    /**
     * Only ever writes true; nothing in this class turns autolock off again. commit writes
     * synchronously, so the next editMenu call sees the new value.
     */
    private static final void setLockToSettings(Activity currentActivity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(currentActivity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("autolock", true);
        editor.commit();
    }

    /**
     * Does nothing, and shows nothing, when no fragment with IOpenEditImpl.TAG exists or when it
     * does not implement IOpenEditFragment.
     */
    private static final void downloadFileLocally(final MediaModel mmodel, final FragmentActivity currentActivity) {
        FragmentManager fm = currentActivity.getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(IOpenEditImpl.TAG);
        if (f != null && f instanceof IOpenEditFragment) {
            final IOpenEditFragment openActivity = (IOpenEditFragment) f;
            final OpenEditLoaderThread thread = new OpenEditLoaderThread(openActivity, mmodel);
            // Image-to-PDF fields are set only for image types that have both rcid and parentId.
            // From editMenu parentId is always a number string, so for an image this depends on
            // rcid alone.
            if (mmodel.getRcid() != null && mmodel.getParentId() != null && mmodel.getMimeType().startsWith("image")) {
                thread.setImage2PDFFields(mmodel.getParentId(), mmodel.getRcid());
            }
            // The thread is registered with the fragment before it starts, so the fragment already
            // holds it when loading begins.
            openActivity.setOpenEditThread(thread);
            // start is posted to the UI thread; if the caller is already on it, runOnUiThread runs
            // it at once.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    thread.start();
                }
            });
        }
    }

    /**
     * Open document editor (offline mode)
     * @param itemDef
     * @param currentActivity
     */
    public static final void editMenuOffline(ItemDefinition itemDef, final Activity currentActivity) {
        // The cached file is looked up by item id, parent id as a string and label; if it is
        // missing or absent on disk the method returns without any message.
        File editFile = CacheFileIdentificator.getFileForEditing(itemDef.getId(),
                Long.toString(itemDef.getParentContainerId()), itemDef.getLabel());
        if (editFile != null && editFile.exists()) {
            // Registers the edit path with the activity's IOpenEditImpl; a FileNotFoundException
            // is only printed, and the editor is still launched.
            if (currentActivity instanceof IOpenEditActivity) {
                try {
                    ((IOpenEditActivity) currentActivity).getIOpenEditActivityImpl().setEditFile(
                            editFile.getAbsolutePath(), itemDef.getId());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            try {
                // The chooser includes the internal DocumentEditorActivity only when policy
                // enables it and the mime type is one it supports; otherwise a plain ACTION_EDIT
                // chooser is built.
                if (Policies.getInstance().isEnableInternalDocEditor() && DocumentEditorActivity.isSupportedMimeType(itemDef.getMimeType())) {
                    Intent i = new Intent(currentActivity, DocumentEditorActivity.class);
                    i.setData(Uri.fromFile(editFile));
                    i.setAction(Intent.ACTION_EDIT);

                    // Create our chooser intent filtering the apps list to those supporting Intent.ACTION_EDIT
                    Intent chooser = Util.createFilteredChooserInclude(currentActivity, Intent.ACTION_EDIT,
                            Intent.CATEGORY_DEFAULT, Uri.fromFile(editFile), itemDef.getMimeType(), i);
                    currentActivity.startActivity(chooser);
                } else {
                    Intent chooserIntent = Util.createFilteredChooser(currentActivity, Intent.ACTION_EDIT,
                            Uri.fromFile(editFile), itemDef.getMimeType(),
                            currentActivity.getString(R.string.dialog_open_with));
                    currentActivity.startActivity(chooserIntent);
                }
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, String.format("Could not create chooser for item: %1$s mimetype: %2$s",
                        editFile.getName(), itemDef.getMimeType()));
                Toast.makeText(currentActivity, R.string.info_could_not_find_application, Toast.LENGTH_SHORT).show();
            } catch (NullPointerException e) {
                Log.e(TAG, String.format("Could not create chooser for item: %1$s mimetype: %2$s",
                        editFile.getName(), itemDef.getMimeType()));
                Toast.makeText(currentActivity, R.string.info_could_not_find_application, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static final void addNewScribbleMenuOption(final ItemDefinition item, boolean isScribblingEnabled, ContextMenu menu, final FragmentActivity act) {
        // canModify is checked for null before it is unboxed, so a null value hides the entry
        // instead of throwing. All six conditions must hold, including type "container" and the
        // mobile adding/creating policy not being disabled.
        if (item != null && item.getCanModify() != null && item.getCanModify() && item.getRcid() != null
                && "container".equals(item.getType()) && isScribblingEnabled && !Policies.getInstance().isDisabledMobileAddingAndCreating()) {
            MenuItem menuItem = menu.add(R.string.menu_new_scribble);
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem mitem) {
                    // The new scribble is created as "application/pdf" in the container itself:
                    // the item's id and rcid are passed, and its label is parsed by
                    // Util.parseParentLabel.
                    NewScribbleDialog scribbleDlg = NewScribbleDialog.newInstance(item.getId(), Util.parseParentLabel(item), item.getRcid(), "application/pdf", null);
                    scribbleDlg.show(act.getSupportFragmentManager(), "new_scribble");
                    // Returning true consumes the click, so no other handler for this menu item
                    // runs.
                    return true;
                }
            });
        }
    }    
	
    /**
     * Public and mutable; editMenu reads it with contains, so an exact string match decides the
     * lock flow. It is filled by the static block below when the class is initialised, before any
     * method can run.
     */
    public static Set<String> SUPPORT_MIMETYPE_DOCUMENT = new HashSet<String>();

    static {
        // Legacy and OOXML Word and Excel document types.
        SUPPORT_MIMETYPE_DOCUMENT.add("application/msword");
        SUPPORT_MIMETYPE_DOCUMENT.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        SUPPORT_MIMETYPE_DOCUMENT.add("application/vnd.ms-excel");
        SUPPORT_MIMETYPE_DOCUMENT.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

        // OOXML templates, PowerPoint and slideshow types, then plain text; no image type is
        // listed.
        SUPPORT_MIMETYPE_DOCUMENT.add("application/vnd.openxmlformats-officedocument.presentationml.template");
        SUPPORT_MIMETYPE_DOCUMENT.add("application/vnd.openxmlformats-officedocument.wordprocessingml.template");
        SUPPORT_MIMETYPE_DOCUMENT.add("application/vnd.openxmlformats-officedocument.spreadsheetml.template");
        SUPPORT_MIMETYPE_DOCUMENT.add("application/vnd.ms-powerpoint");
        SUPPORT_MIMETYPE_DOCUMENT.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        SUPPORT_MIMETYPE_DOCUMENT.add("application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        SUPPORT_MIMETYPE_DOCUMENT.add("text/plain");
    }

	/**
	 * Optionally add additional actions to the blocked actions set, based on user policy info.
	 * 
	 * @param blockedActions
	 *			Set of actions to be removed.
	 */
	public static final void applyBlockedAtions(Set<String> blockedActions, boolean applyPlusFilter) {
        // Only adds names to the caller's set and never removes them, so earlier entries stay; the
        // Set collapses names that several blocks add.
        if (applyPlusFilter) {
            blockedActions.add("add_project");
            blockedActions.add("add_folder");
            blockedActions.add("upload_camera");
            blockedActions.add("upload_library");
        }

        // Export policy blocks every action that sends the file out of the app, upload included.
        if (Policies.getInstance().isDisableExport()) {
			blockedActions.add("print");
			blockedActions.add("fax");
			blockedActions.add("email");
			blockedActions.add("send_file");
			blockedActions.add("download");
			blockedActions.add("download_image");
			blockedActions.add("upload");
		}
		// Overlaps the plus filter on four names, so one of the two conditions is enough to block
		// adding and uploading.
		if(Policies.getInstance().isDisabledMobileAddingAndCreating()) {
			blockedActions.add("upload_camera");
			blockedActions.add("upload_library");
			blockedActions.add("copy_to_project");
			blockedActions.add("add_project");
			blockedActions.add("add_folder");
		}
		// Editing policy blocks only delete, rename and annotate; other editing actions are left
		// to the remaining checks.
		if(Policies.getInstance().isDisableEditing()) {
			blockedActions.add("delete");
			blockedActions.add("rename");
			blockedActions.add("annotate");
		}		
		// Offline adds 16 names for actions that need the server. Example: offline with
		// applyPlusFilter true and no policy limits gives 16 plus add_project, add_folder and
		// upload_library, which is 19 distinct entries, because upload_camera is already present.
		if(!Model.connectionState.isDataConnectionAvailable()) {
			blockedActions.add("comments");
			blockedActions.add("email");
			blockedActions.add("upload_camera");
			blockedActions.add("create_public_link");
			blockedActions.add("copy_to_project");
			blockedActions.add("fax");
			blockedActions.add("send_file");
			blockedActions.add("send_public_link");
			blockedActions.add("send_team_link");
			blockedActions.add("manage_public_link");
			blockedActions.add("print");
			blockedActions.add("link");
			blockedActions.add("rename");
			blockedActions.add("delete");
			blockedActions.add("lock");
			blockedActions.add("unlock");
		}
	}


}

/*
 * Builds Android option or context menus for one server item and wires every entry to the work it
 * starts: opening, editing, scribbling, link sharing, uploads, downloads, locking and leaving a
 * project. buildMenu reads the item from an ItemDefinitionResult and first refreshes the shared
 * Policies singleton with the item's permissions, so every later check reflects that item;
 * buildOfflineMenu serves cached items using only the current policies and the local cache.
 * Entries are usually keyed by the hashCode of their label, so findItem can reuse an entry that is
 * already in the menu. Click listeners capture the item and action as final locals and run later
 * on the UI thread. They start activities for results with request codes 0, 1 and 2 for photo,
 * video and library uploads, after writing the upload target into the application-wide uploadInfo.
 * createWebActionsDialog and createErrorDialog are the shared ways to show web actions and
 * failures.
 */
package com.jalranix.android.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.activities.DocumentEditorActivity;
import com.jalranix.android.activities.FilePicker;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.activities.PasscodeBaseActivity;
import com.jalranix.android.activities.ScribbleActivity;
import com.jalranix.android.activities.WebPageActivity;
import com.jalranix.android.client.NetworkUtilities;
import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.client.cache.CacheManager;
import com.jalranix.android.client.json.ActionDefinition;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.client.json.ItemDefinition;
import com.jalranix.android.client.json.ItemDefinitionResult;
import com.jalranix.android.client.json.LockDefinition;
import com.jalranix.android.client.json.ViewerContext;
import com.jalranix.android.dialog.fragments.WebPageFragment;
import com.jalranix.android.fragments.ContainerViewFragment;
import com.jalranix.android.fragments.IOpenEditImpl;
import com.jalranix.android.model.Model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * utility class for building contextual menus
 */
public class ContextMenuBuilder {
    private static final String TAG = ContextMenuBuilder.class.getSimpleName();

    /**
     * Convenience overload that starts from an empty, mutable set of blocked action ids. The set
     * is handed on so the full overload can pass it to CommonMenuHelper.applyBlockedAtions and
     * then filter against it.
     */
    public static void buildMenu(final Context context, Menu menu, final String containerId, String itemId,
            final ItemDefinitionResult result, final boolean applyPlusFilter, final boolean isScribbleAvailable) {
        final Set<String> blockedActions = new HashSet<String>();
        buildMenu(context, menu, containerId, itemId, result, applyPlusFilter, isScribbleAvailable, blockedActions);
    }

    /**
     * Looks the item up by itemId in the result's item map and adds nothing if the result, its map
     * or the item is missing. Entries are added in a fixed order: open, edit, image scribble, the
     * link submenu, then one entry per remaining action, each skipped when its id is in
     * blockedActions. Passing a menu that already holds entries keyed by the same labels makes the
     * code reuse those entries and replace their listeners.
     */
    public static void buildMenu(final Context context, Menu menu, final String containerId, final String itemId,
            final ItemDefinitionResult result, final boolean applyPlusFilter, final boolean isScribbleAvailable,
            final Set<String> blockedActions) {

        // Every listener below needs a FragmentActivity to start activities and find fragments;
        // any other Context makes this cast throw ClassCastException before anything is added.
        final FragmentActivity currentActivity = (FragmentActivity) context;

        // get the ItemDefinition by itemId
        if (result != null && result.getItems() != null) {
            final ItemDefinition itemDef = result.getItems().get(itemId);

            if (itemDef != null) {

                // Policies is a process-wide singleton, so updating it with this item's
                // permissions also changes what any later reader of Policies sees.
                Policies policies = Policies.getInstance();
                // This must run before the policy flags are read below, or they would still
                // describe the previously processed item.
                policies.updateLocalPolicyByPerm(itemDef.getPerms());
                // apply blocked action ids
                CommonMenuHelper.applyBlockedAtions(blockedActions, applyPlusFilter);

                // Both flags are read once here, after the update. The scribble-type action
                // further down reads isDisableEditing again live instead of using this value.
                boolean permDisableEdits = policies.isDisableEditing();
                boolean permDisableAdd = policies.isDisabledMobileAddingAndCreating();

                if (itemDef != null) {
                    // An Open entry is added only when exporting is disabled, for anything that is
                    // not a container and has a MIME type. Opening then goes through MainActivity
                    // rather than a plain external viewer.
                    if (!"container".equals(itemDef.getType()) && itemDef.getMimeType() != null
                        && Policies.getInstance().isDisableExport()) {
                        // The VIEW intent is built from the bare label as a relative file path and
                        // serves only as a probe for verifyIntent. The real open happens in the
                        // listener with the converted DataItem.
                        final File file = new File(itemDef.getLabel());
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.fromFile(file), itemDef.getMimeType());
                        if (Util.verifyIntent(currentActivity, i)) {
                            // Group 1, id 0, order 1. Because the id is 0, later findItem lookups
                            // by hash never match this entry.
                            MenuItem menuItem = menu.add(1, 0, 1, R.string.menu_open);
                            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem mitem) {
                                    // Outside MainActivity the click is consumed but does nothing.
                                    if (currentActivity instanceof MainActivity) {
                                        Util.openFileInExternalApp(currentActivity,
                                            ((MainActivity) currentActivity).getIOpenEditActivityImpl(),
                                            DataItem.covertItemDefinition(itemDef));
                                    }
                                    return true;
                                }
                            });
                        }
                    }

                    // for edit
                    // check if the file can be modified
                    if ((("item".equals(itemDef.getType()))) && (itemDef.getCanModify() != null) && (itemDef.getCanModify()) && (!permDisableEdits)) {
                        // Editing is offered only if exporting is allowed or the internal document
                        // editor is enabled. Otherwise no edit or image scribble entry is added
                        // even for modifiable items.
                        if ((!Policies.getInstance().isDisableExport()) ||  Policies.getInstance().isEnableInternalDocEditor()) {
                            final File file = new File(itemDef.getLabel());
                            Intent i2 = new Intent(Intent.ACTION_EDIT);
                            i2.setDataAndType(Uri.fromFile(file), itemDef.getMimeType());
                            // The entry appears if some installed app accepts ACTION_EDIT for this
                            // MIME type, or if the internal editor is on and
                            // DocumentEditorActivity supports the type.
                            if (Util.verifyIntent(currentActivity, i2) || (Policies.getInstance().isEnableInternalDocEditor() && DocumentEditorActivity.isSupportedMimeType(itemDef.getMimeType()))) {
                                MenuItem menuItem = menu.add(1, 0, 1, R.string.menu_edit);
                                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // check if device is online
                                        if (!Model.connectionState.isDataConnectionAvailable()) {
                                            CommonMenuHelper.editMenuOffline(itemDef, currentActivity);
                                        } else {
                                            CommonMenuHelper.editMenu(itemDef, currentActivity);
                                        }
                                        return true;
                                    }
                                });
                            }

                            //scribbling
                            boolean isAlreadyScribbled = itemDef.getLabel().contains("(scribbled)");
                            // Accepts "image/jpeg" and "image/png" but not, for example,
                            // "image/gif". A label without "(scribbled)" needs adding and creating
                            // to be allowed; a label that already contains it needs editing to be
                            // allowed. This sits inside the edit checks, so canModify and the
                            // export rule apply as well.
                            if (itemDef.getMimeType() != null && (itemDef.getMimeType().startsWith("image/")) && (itemDef.getMimeType().endsWith("jpeg") || itemDef.getMimeType().endsWith("png")) && 
                            	((!isAlreadyScribbled && !permDisableAdd) || (isAlreadyScribbled && !permDisableEdits))) {
                                MenuItem menuItem = null;
                                // scribble
                                int scribblehash = context.getString(R.string.menu_scribble).hashCode();
                                menuItem = menu.findItem(scribblehash);
                                if (menuItem == null) {
                                    menuItem = menu.add(1, 0, 1, R.string.menu_scribble);
                                }

                                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // Image scribbling reuses the online edit helper and does
                                        // not check the connection state.
                                        CommonMenuHelper.editMenu(itemDef, currentActivity);

                                        return true;
                                    }
                                });

                            }
                        }
                    }
                }
                //now do stuff with the actions
                // links
                if (!blockedActions.contains("link") && itemDef.getLinkActions() != null && itemDef.getLinkActions().size() > 0) {
                    SubMenu sub = null;
                    // The submenu is looked up by the hashCode of the link actions label so that a
                    // rebuild can reuse it.
                    int linkmenuhash = itemDef.getLinkActionsLabel().hashCode();
                    MenuItem mitem = menu.findItem(linkmenuhash);
                    if (mitem == null) {
                        sub = menu.addSubMenu(1, 0, 1, itemDef.getLinkActionsLabel());
                        sub.setIcon(R.drawable.ic_menu_publiclink);
                    } else {
                        sub = (SubMenu) mitem;
                    }

                    for (final ActionDefinition action : itemDef.getLinkActions()) {
                        if (!blockedActions.contains(action.getId())) {
                            // Entries are keyed by label hashCode. Two link actions with the same
                            // label share one entry, and the listener set last wins.
                            int menuhash = action.getLabel().hashCode();
                            MenuItem menuItem = sub.findItem(menuhash);
                            if (menuItem == null) {
                                menuItem = sub.add(1, menuhash, 1, action.getLabel());
                            }
                            // openweb url (caution webURL is on android open internal dialog)
                            if ("webURL".equals(action.getType())) {
                                // The server base URL is prefixed to the action's web URL, or to
                                // its download URL when the web URL is null. For example,
                                // serverUrl "S" and webUrl "/w" give "S/w". If both are null,
                                // String.format yields "Snull".
                                final String url = String.format("%1$s%2$s",
                                        Model.serverUrl, action.getWebUrl() != null ? action.getWebUrl() : action
                                                .getDownloadUrl());
                                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        ContextMenuBuilder.createWebActionsDialog(context, url, containerId, itemDef.getId(), itemDef.getViewerContextId());
                                        return true;
                                    }
                                });
                                // copy public link to clipboard
                            } else if ("copyToClipboard".equals(action.getType())) {
                                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // Uses the legacy android.text.ClipboardManager. It copies
                                        // the action's raw web URL, without the server prefix used
                                        // for webURL links.
                                        ClipboardManager clipboard = (ClipboardManager) context
                                                .getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setText(action.getWebUrl());
                                        Toast.makeText(context, R.string.info_clipboard_link, Toast.LENGTH_SHORT)
                                                .show();
                                        return true;
                                    }
                                });
                            }
                        }
                    }
                }
                // all other actions
                for (final ActionDefinition action : itemDef.getActions()) {
                    // Unlike link actions, ordinary actions are filtered only by their own id;
                    // there is no group-wide block.
                    if (!blockedActions.contains(action.getId())) {
                        // special camera action
                        if ("camera".equals(action.getSource())) {
                            SubMenu submenu = null;
                            int camerahash = action.getLabel().hashCode();
                            MenuItem mitem = menu.findItem(camerahash);
                            // An existing entry with the same label hash is reused only if it
                            // already carries a submenu; a plain item with that id leads to a new
                            // submenu being added.
                            if (mitem == null || !mitem.hasSubMenu()) {
                                submenu = menu.addSubMenu(1, camerahash, 1, action.getLabel());
                                submenu.setIcon(R.drawable.ic_menu_camera);
                            } else {
                                submenu = mitem.getSubMenu();
                            }
                            // photo
                            int photohash = context.getString(R.string.menu_photo).hashCode();
                            MenuItem submitem = submenu.findItem(photohash);
                            if (submitem == null) {
                                submitem = submenu.add(1, photohash, 1, R.string.menu_photo);
                            }
                            submitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // The camera target (rcID, folderID) is written to the shared
                                    // upload info when photo or video is clicked.
                                    AndroidApplication app = (AndroidApplication) currentActivity.getApplication();
                                    app.uploadInfo.rcID = action.getRcid();
                                    app.uploadInfo.folderID = action.getFolderId();
                                    // Without a camera feature, the click only shows a toast. The
                                    // upload target set just above stays written anyway.
                                    if (currentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                                        // create a camera intent
                                        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // name of file returned
                                        File file = new File(Environment.getExternalStorageDirectory(), "image_capture.jpg");
                                        // The output file has a fixed name in the external storage
                                        // root, so each capture replaces the previous one. Request
                                        // code 0 marks this result as a photo.
                                        Uri outputFileUri = Uri.fromFile(file);
                                        camera.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                                        // start the camera
                                        currentActivity.startActivityForResult(camera, 0);
                                    } else {
                                        Toast.makeText(currentActivity, R.string.camera_unavailable,
                                                Toast.LENGTH_LONG).show();
                                    }
                                    return true;
                                }
                            });
                            // video
                            int videohash = context.getString(R.string.menu_video).hashCode();
                            submitem = submenu.findItem(videohash);
                            if (submitem == null) {
                                submitem = submenu.add(1, videohash, 1, R.string.menu_video);
                            }
                            submitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    AndroidApplication app = (AndroidApplication) currentActivity.getApplication();
                                    app.uploadInfo.rcID = action.getRcid();
                                    app.uploadInfo.folderID = action.getFolderId();
                                    // create a video capture intent
                                    Intent camera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                    // Request code 1 marks a video result. No output location is
                                    // given and no camera-feature check is made, unlike the photo
                                    // entry.
                                    currentActivity.startActivityForResult(camera, 1);
                                    return true;
                                }
                            });
                        } else {
                            MenuItem menuItem = null;
                            // Generic actions are keyed by label hashCode, so duplicate labels
                            // collapse into one entry.
                            int menuhash = action.getLabel().hashCode();
                            menuItem = menu.findItem(menuhash);
                            if (menuItem == null) {
                                menuItem = menu.add(1, menuhash, 1, action.getLabel());
                            }
                            // set specific icons
                            if ("add_project".equals(action.getId()))
                                menuItem.setIcon(R.drawable.ic_menu_add_project);
                            else if ("comments".equals(action.getId()))
                                menuItem.setIcon(R.drawable.ic_menu_comment);
                            else if ("unshare".equals(action.getId()))
                                menuItem.setIcon(R.drawable.ic_menu_unshare);
                            else if ("upload_library".equals(action.getId()))
                                menuItem.setIcon(R.drawable.ic_menu_upload);
                            else if ("create_public_link".equals(action.getId()))
                                menuItem.setIcon(R.drawable.ic_menu_publiclink);
                            else if ("send_team_link".equals(action.getId()))
                                menuItem.setIcon(R.drawable.ic_menu_teamlink);
                            else if ("lock".equals(action.getId()))
                                menuItem.setIcon(R.drawable.ic_menu_lock);
                            else if ("unlock".equals(action.getId()))
                                menuItem.setIcon(R.drawable.ic_menu_unlock);
                            else if ("download_image".equals(action.getId()) || "download".equals(action.getId()))
                                menuItem.setIcon(R.drawable.ic_menu_downloaded_files);
                            else if ("add_folder".equals(action.getId()))
                                menuItem.setIcon(R.drawable.ic_menu_add_folder);
                            else if ("rename".equals(action.getId()))
                                menuItem.setIcon(R.drawable.ic_menu_rename);
                            else if ("send_file".equals(action.getId()))
                                menuItem.setIcon(R.drawable.ic_menu_send);
                            else if ("delete".equals(action.getId()))
                                menuItem.setIcon(R.drawable.ic_menu_delete);
                            else if ("copy_to_project".equals(action.getId()))
                                menuItem.setIcon(R.drawable.ic_menu_copy_to_project);
                            else if ("remove_share".equals(action.getId()))
                                menuItem.setIcon(R.drawable.ic_menu_remove_share);
                            else if ("fax".equals(action.getId()))
                            	menuItem.setIcon(R.drawable.ic_menu_fax);
                            else if (action.getId() == null) { // no action id
                                // Only a null id gets the share icon. A non-null id that matches
                                // none of the names above leaves the entry without an icon set
                                // here.
                                menuItem.setIcon(R.drawable.ic_menu_share);
                            }
                            // Behaviour is chosen in order: library source first, then the action
                            // type, then special ids. The first matching branch wins, and anything
                            // unmatched falls through to the web actions dialog at the end.
                            if ("library".equals(action.getSource())) {
                                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // create a file upload intent
                                        AndroidApplication app = (AndroidApplication) currentActivity
                                                .getApplication();
                                        // As the camera entries do, the library entry sets the
                                        // upload target only when it is clicked.
                                        app.uploadInfo.rcID = action.getRcid();
                                        app.uploadInfo.folderID = action.getFolderId();
                                        // setup path of start
                                        File sdcardFile = Environment.getExternalStorageDirectory();
                                        // The picker starts at the external storage root and
                                        // accepts any MIME type.
                                        Uri startDir = Uri.fromFile(sdcardFile);
                                        // create the file picker intent
                                        Intent intent = new Intent(currentActivity, FilePicker.class);
                                        intent.setAction(Intent.ACTION_GET_CONTENT);
                                        intent.setDataAndType(startDir, "*/*");
                                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                                        // external file picker app
                                        Intent i = Util.createFilteredChooserInclude(currentActivity,
                                                Intent.ACTION_GET_CONTENT, Intent.CATEGORY_OPENABLE, startDir, "*/*",
                                                intent);
                                        // A null chooser means nothing is started, although the
                                        // upload target has already been written.
                                        if (i != null) {
                                            currentActivity.startActivityForResult(i, 2);
                                        }
                                        return false;
                                    }
                                });
                            } else if ("email".equals(action.getType())) {
                                // The email icon replaces any icon chosen from the action id
                                // above.
                                menuItem.setIcon(R.drawable.ic_menu_email_upload);
                                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // The action's web URL is used as the mailto recipient
                                        // part. The label serves both as the subject and as the
                                        // chooser title.
                                        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri
                                                .fromParts("mailto", action.getWebUrl(), null));
                                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, action.getLabel());
                                        context.startActivity(Intent.createChooser(intent, action.getLabel()));
                                        return true;
                                    }
                                });
                            } else if (action.getType().equals("download")
                                    || action.getType().equals("download-image")) {
                                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // The download URL is built at click time from
                                        // Model.serverUrl. The item's MIME type and label are
                                        // passed on as the file type and name.
                                        final String url = String.format("%1$s%2$s", Model.serverUrl,
                                                action.getDownloadUrl());

                                        NetworkUtilities.downloadFileAsync(currentActivity, url, itemDef.getMimeType(),
                                                itemDef.getLabel());
                                        return true;
                                    }
                                });
                            }else if (action.getType().equals("scribble")){
                            		// A scribble entry is kept only if the item is modifiable,
                            		// scribbling is available and editing is allowed by the
                            		// current policies. Otherwise the entry found or added above
                            		// is removed again, so the menu shows no inert scribble item.
                            		if(itemDef.getCanModify()!=null
                                			&&itemDef.getCanModify()
                                			&&isScribbleAvailable
                                            &&!policies.isDisableEditing()){
                            			
                                        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem item) {
                                                    String url;
                                                    // A PDF is opened from its own contents URL; any
                                                    // other type uses its PDF rendition URL.
                                                    if ("application/pdf".equals(itemDef.getMimeType())) {
                                                        url = itemDef.getContentsUrl();
                                                    } else {
                                                        url = itemDef.getPdfUrl();
                                                    }
                                                    String filename = itemDef.getLabel();
                                                    String parentId = Long.toString(itemDef.getParentContainerId());
                                                    // The rcid comes from the "rcID" query parameter of
                                                    // the PDF conversion status URL.
                                                    String rcid = Util.getUrlParams(itemDef.getPdfConversionStatusUrl()).get("rcID");
                                                    // Everything ScribbleActivity receives is passed as
                                                    // intent extras. canModify is passed on as is, which
                                                    // the check above guarantees is true here.
                                                    Intent i = new Intent(context, ScribbleActivity.class);
                                                    i.putExtra("url", url);
                                                    i.putExtra("filename", filename);
                                                    i.putExtra("parentid", parentId);
                                                    i.putExtra("fileid", itemDef.getId());
                                                    i.putExtra("rcid", rcid);
                                                    i.putExtra("mimetype", itemDef.getMimeType());
                                                    i.putExtra("scribbleMode", true);
                                                    i.putExtra("canModify", itemDef.getCanModify());
                                                    i.putExtra("scribbleEnabled", isScribbleAvailable);

                                                    context.startActivity(i);
                                                return true;
                                            }
                                        });
                            		} else {
                            			menu.removeItem(menuItem.getItemId());
                            		}
                            } else if (action != null && "lock".equals(action.getId()) && "jsonURL".equals(action.getType())) {                                
                                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        Fragment f = currentActivity.getSupportFragmentManager()
                                                        .findFragmentByTag(IOpenEditImpl.TAG);
                                        if (f instanceof ContainerViewFragment.RefreshVisibleData) {
                                            LockUtil.lockFile(itemDef, (ContainerViewFragment.RefreshVisibleData) f);
                                        }
                                        return true;
                                    }
                                });
                            } else if (action != null && "unlock".equals(action.getId()) && "jsonURL".equals(action.getType())) {
                                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // The lock definition supplies whether the current user
                                        // holds the lock and the holder's full name, both of which
                                        // LockUtil.unlockFile needs.
                                        LockDefinition lockDef = itemDef.getLockDefinition();
                                        Fragment f = currentActivity.getSupportFragmentManager()
                                                        .findFragmentByTag(IOpenEditImpl.TAG);
                                        if (f instanceof ContainerViewFragment.RefreshVisibleData) {
                                            LockUtil.unlockFile(itemDef.getId(), lockDef.isLockedByMe(), lockDef
                                                            .getFullname(), (ContainerViewFragment.RefreshVisibleData) f);
                                        }
                                        return true;
                                    }
                                });
                            } else if (action != null && "remove_share".equals(action.getId())
                                        && action.getJsonUrl() != null) {
                                // A remove_share action with a JSON URL leaves the project through
                                // an asynchronous client API call. The outcome is reported to the
                                // user in the callback.
                                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // The callback may arrive on a background thread, so every
                                    // toast, dialog and view reload inside it is posted to the UI
                                    // thread.
                                    NetworkUtilities.ClientApiCallAsyncCallback callback = new NetworkUtilities.ClientApiCallAsyncCallback()
                                    {
                                        @Override
                                        public void clientApiCallAsyncCallback(JSONObject json, final Exception e)
                                        {
                                            // on UI thread
                                            currentActivity.runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    if (e != null) {
                                                        // Server errors are told apart by text within the
                                                        // exception message. Errors other than these two,
                                                        // or without a message, show nothing.
                                                        String message = e.getMessage();
                                                        // A "leaveProjectNotAllowed" failure shows a dialog
                                                        // that names the item label; an "operationFailed"
                                                        // failure shows a generic dialog.
                                                        if (message != null && message.contains("leaveProjectNotAllowed")) {
                                                            createErrorDialog( 
                                                                    currentActivity,
                                                                    currentActivity.getString(
                                                                            R.string.action_leave_project_leaveProjectNotAllowed,
                                                                            itemDef.getLabel()));                                                            
                                                        } else if (message != null && message.contains("operationFailed")) {
                                                            createErrorDialog( 
                                                                    currentActivity,
                                                                    currentActivity.getString(
                                                                            R.string.action_leave_project_operationFailed));
                                                        }
                                                    } else {
                                                        // On success the view is refreshed through the
                                                        // fragment in R.id.main_container. That fragment
                                                        // must be a ContainerViewFragment or the cast
                                                        // throws; when the container is empty, nothing is
                                                        // reloaded.
                                                        Toast.makeText(currentActivity, 
                                                                R.string.action_leave_project_success, 
                                                                Toast.LENGTH_LONG).show();
                                                        //refresh current view
                                                        ContainerViewFragment cvf =
                                                                (ContainerViewFragment) currentActivity.getSupportFragmentManager()
                                                                .findFragmentById(R.id.main_container);                               
                                                        if (cvf != null) {
                                                            cvf.reloadModels();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    };
                                    // leave the Project
                                    NetworkUtilities.clientApiCallAsync(action.getJsonUrl(), null, callback);
                                    return true;
                                }
                                });
                            } else {
                                // Fallback for every other action: the server-prefixed web URL, or
                                // the download URL when the web URL is null, is opened in the web
                                // actions dialog.
                                final String url = String.format("%1$s%2$s",
                                        Model.serverUrl, action.getWebUrl() != null ? action.getWebUrl() : action
                                                .getDownloadUrl());
                                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem that) {
                                        ContextMenuBuilder.createWebActionsDialog(context, url, containerId, itemDef.getId(), itemDef.getViewerContextId());
                                        return true;
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the menu for an item available offline, using only the current Policies without
     * updating them. Nothing is added unless the item is of type "item" and
     * Util.isUsableOfflineContent accepts it; a null favorite flag counts as false. The context
     * must be a FragmentActivity for the cast below.
     */
    public static void buildOfflineMenu(final Context context, Menu menu, final ItemDefinition ditem, final boolean isScribbleAvailable) {
        final FragmentActivity currentActivity = (FragmentActivity) context;

        if (ditem != null && "item".equals(ditem.getType()) && Util.isUsableOfflineContent(ditem.getFavorite() == null
                                        ? false : ditem.getFavorite(), ditem.getId())) {
            // for edit
            // check if the file can be modified
            if ((!Policies.getInstance().isDisableEditing()) && ((!Policies.getInstance().isDisableExport()) || Policies.getInstance().isEnableInternalDocEditor()) && (ditem.getCanModify() != null)
                    && (ditem.getCanModify())) {
                final File file = new File(ditem.getLabel());
                Intent i2 = new Intent(Intent.ACTION_EDIT);
                i2.setDataAndType(Uri.fromFile(file), ditem.getMimeType());
                if (Util.verifyIntent(currentActivity, i2) || (Policies.getInstance().isEnableInternalDocEditor() && DocumentEditorActivity.isSupportedMimeType(ditem.getMimeType()))) {
                    // menu.add with only a title uses group 0, id 0 and no order, unlike the
                    // online entries.
                    MenuItem menuItem = menu.add(R.string.menu_edit);
                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            CommonMenuHelper.editMenuOffline(ditem, currentActivity);

                            return true;
                        }
                    });
                    
                    // Download is offered only when exporting is allowed. Because it sits inside
                    // the edit branch, items that cannot be edited get no offline download entry.
                    if (!Policies.getInstance().isDisableExport()) {
                        MenuItem downloadMenuItem = menu.add(R.string.menu_download);
                        downloadMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The cache key is the "images" category, the item id and the
                                // CONTENTS URL type. If that cached file exists, its absolute path
                                // is used instead of the server download URL.
                                CacheFileIdentificator ident = new CacheFileIdentificator("images",
                                                ditem.getId(), ViewerContext.UrlType.CONTENTS);
                                String url = null;
                                if (ident.getFile().exists()) {
                                    url = ident.getFile().getAbsolutePath();
                                } else {
                                    url = String.format("%1$s%2$s",
                                            Model.serverUrl, ditem.getDownloadUrl());
                                }                
                                 
                                NetworkUtilities.downloadFileAsync(currentActivity, url, ditem.getMimeType(),
                                        ditem.getLabel());
                                
                                return true;
                            }
                        });
                    }
                }
            }
            // Items without an action list get no scribble entries at all, even image scribbles
            // that do not use the actions.
            if (ditem.getActions() != null) {
                // check for scribble mode
                if (ditem.getMimeType() != null && (ditem.getMimeType().startsWith("image/")) && (ditem.getMimeType().endsWith("jpeg") || ditem.getMimeType().endsWith("png"))
                        && (isScribbleAvailable) && (!Policies.getInstance().isDisableEditing()) && (Util.isUsableOffline(ditem))) {
                    MenuItem menuItem = menu.add(1, 0, 1, R.string.menu_scribble);
                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            CacheFileIdentificator ident = new CacheFileIdentificator("images",
                                            ditem.getId(), ViewerContext.UrlType.CONTENTS);
                            String url = null;
                            // If the cached image is missing, url stays null and the guard below
                            // skips all work; the click still reports success.
                            if (ident.getFile().exists()) {
                                url = ident.getFile().getAbsolutePath();
                            }
                            //here url is local url
                            try {
                                File scribblesDir = CacheFileIdentificator.getNewScribblesDir();
                                if (scribblesDir != null && url != null) {
                                    //create pdf
                                    InputStream in = currentActivity.getResources().openRawResource(R.raw.emptypdf);
                                    String mimetype = "application/pdf";
                                    File localPdf = new File(scribblesDir, ditem.getLabel() + ".pdf");
                                    CacheManager.saveToFile(in, localPdf);
                                     
                                    ArrayList<String> imageList = new ArrayList<String>();
                                    imageList.add(url);
                                    
                                    if (currentActivity instanceof MainActivity) {
                                        ((MainActivity) currentActivity).openPdfFile(null, localPdf, localPdf.getName(),
                                                String.valueOf(ditem.getParentContainerId()), ditem.getRootLabel(),
                                                ditem.getId(), ditem.getRcid(), mimetype, true, true, imageList, false);
                                    }
                                }
                            } catch (FileNotFoundException e) {
                                // File and I/O failures are only logged, under the tag
                                // "ScribbleActivity", and the click still returns true.
                                Log.e("ScribbleActivity", "" + e.getMessage());
                            } catch (IOException e) {
                                Log.e("ScribbleActivity", "" + e.getMessage());
                            }

                            ditem.getLabel();
                            return true;
                        }
                    });
                }

                // for pdf scribble
                for (final ActionDefinition adef : ditem.getActions()) {
                    // Only the first scribble action that passes the availability and editing
                    // checks is considered. The break below ends the loop whether or not the
                    // canModify and offline-PDF checks then add an entry.
                    if ("scribble".equals(adef.getType()) && isScribbleAvailable && !Policies.getInstance().isDisableEditing()) {
                        if ((ditem.getCanModify() != null) && (ditem.getCanModify()) && Util.isUsableOfflinePdf(ditem.getFavorite(), ditem.getId())) {
                            MenuItem menuItem = menu.add(1, 0, 1, adef.getLabel());
                            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                        String url;
                                        if ("application/pdf".equals(ditem.getMimeType())) {
                                            url = ditem.getContentsUrl();
                                        } else {
                                            url = ditem.getPdfUrl();
                                        }
                                        String filename = ditem.getLabel();
                                        String parentId = Long.toString(ditem.getParentContainerId());
                                        String rcid = Util.getUrlParams(ditem.getPdfConversionStatusUrl()).get("rcID");
                                        Intent i = new Intent(context, ScribbleActivity.class);
                                        i.putExtra("url", url);
                                        i.putExtra("filename", filename);
                                        i.putExtra("parentid", parentId);
                                        i.putExtra("fileid", ditem.getId());
                                        i.putExtra("rcid", rcid);
                                        i.putExtra("mimetype", ditem.getMimeType());
                                        i.putExtra("scribbleMode", true);
                                        // canModify is sent as the constant true because the
                                        // surrounding condition already requires it.
                                        i.putExtra("canModify", true);
                                        i.putExtra("scribbleEnabled", isScribbleAvailable);

                                        context.startActivity(i);
                                    return true;
                                }
                            });
                        }
                        break;
                    }
                }
            }

        }
    }

    /**
     * On a Honeycomb tablet the web page is shown as a cancelable WebPageFragment dialog tagged
     * "webactions_dialog", and the context must then be a FragmentActivity. Everywhere else
     * WebPageActivity is started. Both routes get the same four values: url, containerId, fileId
     * and viewerContextId.
     */
    public static void createWebActionsDialog(Context context, String url, String containerId, String fileId, String viewerContextId) {
        if (Util.isHoneycombTablet(context)) {
            Bundle b = new Bundle();
            b.putString("url", url);
            b.putString("containerId", containerId);
            b.putString("fileId", fileId);
            b.putString("viewerContextId", viewerContextId);
            WebPageFragment containerFragment = WebPageFragment.newInstance(b);
            containerFragment.setCancelable(true);
            FragmentActivity activity = (FragmentActivity) context;
            containerFragment.show(activity.getSupportFragmentManager(), "webactions_dialog");
        } else {
            Intent in = new Intent().setClass(context, WebPageActivity.class);
            in.putExtra("url", url);
            in.putExtra("containerId", containerId);
            in.putExtra("fileId", fileId);
            in.putExtra("viewerContextId", viewerContextId);
            if (context instanceof PasscodeBaseActivity) {
                PasscodeBaseActivity activity = (PasscodeBaseActivity) context;
                // Only when called from a PasscodeBaseActivity, the shared protectedActivity is
                // marked as passcode-checked before the web page activity starts.
                PasscodeBaseActivity.protectedActivity.setPasscodeChecked(true);
            }
            context.startActivity(in);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void createErrorDialog(Context context, String msg) {
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(android.R.string.dialog_alert_title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, 
                            new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            if (Util.isHoneycombAndHigher()) {
                builder.setIconAttribute(android.R.attr.alertDialogIcon);
            }
            builder.show();           
        }
    }
}

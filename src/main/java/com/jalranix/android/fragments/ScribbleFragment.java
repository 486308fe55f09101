/*
 * Shows a PDF in a viewer that can switch into a scribble mode, hosted either in ScribbleActivity
 * or in MainActivity's viewer pane, and builds on ScribbleFragmentBase, which holds the view, UI
 * state and file fields used here. loadPdf picks how the document arrives: a document already set,
 * a new blank page, a file handed back for reopening, or a background loader thread coordinated
 * through a progress fragment found by tag, after which openLoadedScribbleDoc opens the editable
 * copy. An item model for the shown file loads in the background, and update copies its id, name
 * and parent into the shared fields and the action bar subtitle. saveChanges asks whether to save,
 * discard or cancel, saving asynchronously and queuing an upload, then either leaves the host or
 * returns to view mode.
 */
package com.jalranix.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.activities.DocumentEditorActivity;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.activities.ScribbleActivity;
import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.observers.SlowPreparationActionMenuObserver;
import com.jalranix.android.scribble.AfterSaveAction;
import com.jalranix.android.scribble.ScribbleFragmentBase;
import com.jalranix.android.scribble.ScribbleUIState;
import com.jalranix.android.tasks.IOpenEditFragment;
import com.jalranix.android.tasks.LoadModelTask;
import com.jalranix.android.tasks.ScribbleLoaderThread;
import com.jalranix.android.util.MenuBuilder;
import com.jalranix.android.util.Policies;
import com.jalranix.android.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.io.FileUtils;

import soldebex.Common.PDFNetException;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.Page;
import soldebex.PDF.Rect;

public class ScribbleFragment extends ScribbleFragmentBase implements Observer {

    public static final String LOG_TAG = "ScribbleFragment";
    /**
     * Holds the result of the last delete of the local working copy, set on the quit paths of
     * saveChanges.
     */
    boolean deleteresult;
    /**
     * Model of the file currently shown; it backs the item menu in VIEW mode and, once loaded,
     * feeds update with the file's id, label and parent.
     */
    private ItemModel itemModel;

    /**
     * Packs every value into the arguments bundle through the base helper, so they survive
     * fragment re-creation; loadPdf later reads the "fileToReopen" entry back from these
     * arguments.
     */
    public static ScribbleFragment newInstance(String url, String rcid, String fileid, String mimetype, String parentid, String parentLabel, String filename, boolean newScribble, boolean startScribbleOnLounch, boolean canModify, String fileTobeReopen, boolean scribbleEnabled, ArrayList<String> scannedImages) {

        ScribbleFragment pdfViewerFragment = new ScribbleFragment();

        Bundle args = ScribbleFragmentBase.createArgsBundle(url, rcid, fileid, mimetype, parentid, parentLabel, filename, newScribble, startScribbleOnLounch, canModify, fileTobeReopen, scribbleEnabled, scannedImages);//createbundle

        pdfViewerFragment.setArguments(args);

        return pdfViewerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Thumbnail and share folders come from the cache layout and are set before the view is
        // built, so thumbnail generation and sharing have their base paths ready.
        pdfThumbsBaseDir = CacheFileIdentificator.getPdfThumbFolder().getAbsolutePath();
        pdfShareBaseDir = CacheFileIdentificator.getPdfShareFolder();

        // A policy that disables editing switches scribbling off for this fragment regardless of
        // the scribbleEnabled argument.
        if(Policies.getInstance().isDisableEditing()) {
            scribleEnable = false;
        }
        // Without this call the menu callbacks below would not run for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the item model is reloaded and the observer registered again
        // each time the fragment becomes visible.
        loadItemModel();
    }

    /** The item menu acts on the file shown: another file loaded (the saved copy) brings its own item model. */
    @Override
    public void setLoadedFile(String fileId, String filename, String url) {
        // The comparison must happen before the super call, which replaces this.fileId; afterwards
        // the old and new ids could no longer be told apart. A null id never counts as another
        // file.
        boolean other = fileId != null && !fileId.equals(this.fileId);
        super.setLoadedFile(fileId, filename, url);
        if (other) {
            if (itemModel != null) {
                itemModel.deleteObserver(this); // its late load would give back the original's id and name
            }
            loadItemModel();
            // Rebuilds the menu so onPrepareOptionsMenu uses the new item model rather than the
            // one for the original file.
            getSherlockActivity().supportInvalidateOptionsMenu();
        }
    }

    private void loadItemModel() {
        // With no file id there is no item to look up, so the menu stays without item actions and
        // the subtitle is left alone.
        if (fileId != null) {

            //Load itemModel (used for the menu when in VIEW mode)
            itemModel = ItemModel.getItemModel(InterfaceModel.getInterfaceModel(), fileId);
            // When a cached definition is available the subtitle is set at once; the background
            // load below refreshes it later through update.
            if (itemModel.loadOnlyFromCache()) {
                parentLabel = Util.parseParentLabel(itemModel.getItemDefinition());
                // The subtitle is cleared when it would repeat the title; for example a parent
                // label equal to the title shows no subtitle at all.
                if (!parentLabel.equals(getSherlockActivity().getSupportActionBar().getTitle())) {
                    getSherlockActivity().getSupportActionBar().setSubtitle(parentLabel);
                } else {
                    getSherlockActivity().getSupportActionBar().setSubtitle(null);
                }
            }

            final LoadModelTask menuTask = new LoadModelTask(itemModel);
            // The observer is added before the task starts so the LOAD_FINISHED notification
            // cannot arrive before this fragment is listening.
            itemModel.addObserver(this);
            menuTask.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    @Override
    protected void loadPdf() {
        try {
            Bundle arguments = getArguments();
            String fileToReopen = arguments.getString("fileToReopen");
            // A document already in the view (for example one restored from the temporary copy) is
            // kept as is, and its existing thumbnails are reused instead of regenerated.
            if (mPDFView.getDoc() != null) {
                forceThumbsCreation = false;
            } else {
                Log.e(LOG_TAG, "uiState doc not initialized");

                if (newScribble) {
                    openNewScribble();
                } else {
                    // Reopening a file handed back after discarding edits: its old thumbnails are
                    // deleted first so they are rebuilt from the reopened document rather than
                    // shown stale.
                    if (fileToReopen != null) {
                        File thumbFolder = CacheFileIdentificator.getPdfThumbFolderForFile(parentId, fileId);
                        if (thumbFolder != null && thumbFolder.exists()) {
                            try {
                                FileUtils.deleteDirectory(thumbFolder);
                            } catch (IOException e) {
                                Log.e(LOG_TAG, "" + e.getMessage());
                                e.printStackTrace();
                            }
                        }

                        localPdf = new File(fileToReopen);
                        mPDFView.setDoc(new PDFDoc(localPdf.getAbsolutePath()));

                        initializeUIState();
                    } else {
                        // A file whose name already contains "(scribbled" is edited in place; any
                        // other name asks for a new version. For example "plan.pdf" gives true and
                        // "plan (scribbled).pdf" gives false; the value is used later by
                        // openLoadedScribbleDoc.
                        createNewVersion = !filename.contains("(scribbled");
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        Fragment fragment = fm.findFragmentByTag(IOpenEditImpl.TAG);

                        if (fragment != null && fragment instanceof IOpenEditFragment) {
                            IOpenEditFragment loadActivity = (IOpenEditFragment) fragment;

                            // Only one loader thread is started per progress fragment; if one is
                            // already registered (for example after a re-creation during loading)
                            // nothing new is started.
                            if (loadActivity.getScribbleLoader() == null) {
                                loadActivity.onShowProgressDialog();
                                //create ScribbleLoaderThread and provide information:
                                ScribbleLoaderThread loaderThread = new ScribbleLoaderThread(loadActivity, filename, mimetype, rcId, fileId, parentId, url);
                                // The thread is registered with the progress fragment before it
                                // starts, so the progress fragment already holds it when the
                                // thread begins reporting.
                                loadActivity.setScribbleOpenThread(loaderThread);
                                //start the thread to load the pdf
                                loaderThread.start();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while choosing or opening the document is only logged; the view is then
            // left without a document.
            e.printStackTrace();
            Log.e(LOG_TAG, "" + e.getMessage());
        }
    }

    /**
     * Reloads the original file after it was edited elsewhere: thumbnails are forced and their
     * cache folder wiped, then a new loader thread is started without checking for an existing
     * one.
     */
    public void reloadPdfAfterEditOriginal() {
        forceThumbsCreation = true;

        File thumbFolder = CacheFileIdentificator.getPdfThumbFolderForFile(parentId, fileId);
        if (thumbFolder != null && thumbFolder.exists()) {
            try {
                FileUtils.deleteDirectory(thumbFolder);
            } catch (IOException e) {
                Log.e(LOG_TAG, "" + e.getMessage());
                e.printStackTrace();
            }
        }

        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(IOpenEditImpl.TAG);

        if (fragment != null && fragment instanceof IOpenEditFragment) {
            IOpenEditFragment openActivity = (IOpenEditFragment) fragment;

            openActivity.onShowProgressDialog();
            //create ScribbleLoaderThread and provide information:
            ScribbleLoaderThread loaderThread = new ScribbleLoaderThread(openActivity, filename, mimetype, rcId, fileId, parentId, url);
            openActivity.setScribbleOpenThread(loaderThread);
            //start the thread to load the pdf
            loaderThread.start();
        }

        // Clears any pending message and hides its banner so nothing from the previous document
        // stays on screen.
        messageId = null;
        messageToast.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        // While MainActivity reports its menu as disabled, this fragment contributes no items at
        // all.
        if (getActivity() instanceof MainActivity) {
            MainActivity ma = (MainActivity) getActivity();
            if (!ma.isMenuEnabled()) {
                return;
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }//end of onCreateOptionsMenu()...

    @Override
    public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        if (getActivity() instanceof MainActivity) {
            MainActivity ma = (MainActivity) getActivity();
            if (!ma.isMenuEnabled()) {
                return;
            }
        }
        super.onPrepareOptionsMenu(menu);

        applyPolicies(menu);

        // Item actions are offered only in VIEW mode and only once an item model exists; in
        // scribble mode the base class menu alone is used.
        if ((mPDFView != null) && uiState.getViewMode() == ViewMode.VIEW && itemModel != null) {
            // If the model is not in memory yet, a separate observer is attached and the load is
            // started again; that observer takes care of the menu once loading finishes, so
            // nothing is built here this time.
            if (!itemModel.isLoadedInMemory()) {
                SlowPreparationActionMenuObserver observer = new SlowPreparationActionMenuObserver(getSherlockActivity());
                itemModel.addObserver(observer);
                final LoadModelTask task = new LoadModelTask(itemModel);
                task.execute();

            } else {
                MenuBuilder.buildMenu(getActivity(), menu, parentId, fileId, itemModel.getItemDefinition());
            }
        }
    }//end of onPrepareOptionMenu()........

    /**
     * Hides menu items according to the policies and to whether the file can be edited at all;
     * items missing from the menu are skipped through the null checks.
     */
    private void applyPolicies(Menu menu) {
        Policies policies = Policies.getInstance();

        if (policies.isDisableEditing()) {  // Disable SCRIBBLE if disable Editing is enabled from Policies
            MenuItem scribbleMenu = menu.findItem(R.id.menu_scribble);
            if (scribbleMenu != null) {
                scribbleMenu.setVisible(false);
            }
        }

        if (policies.isDisableEditing()) {    // Disable EDIT Menu if disable Editing is enable from Policies
            MenuItem editMenu = menu.findItem(R.id.menu_edit);
            if (editMenu != null) {
                editMenu.setVisible(false);
            }
        }

        // With export disabled the file cannot go to an outside editor, so editing is only
        // possible through the internal document editor.
        if (policies.isDisableExport() && !policies.isEnableInternalDocEditor()) {  // export disabled and no internal doc editor
            MenuItem editMenu = menu.findItem(R.id.menu_edit);
            if (editMenu != null) {
                editMenu.setVisible(false);
            }
        }


        // Builds an edit intent only to ask whether any installed app can handle this file type;
        // the intent itself is never started here.
        File file = new File(filename);

        Intent intent = new Intent(Intent.ACTION_EDIT);

        intent.setDataAndType(Uri.fromFile(file), mimetype);

        // Edit is hidden when no app accepts the intent and the internal editor cannot take over,
        // either because it is disabled or because it does not support the mime type. For example,
        // with no matching app and the internal editor enabled for an unsupported type, the item
        // is hidden.
        if (!Util.verifyIntent(getActivity(), intent) && (!policies.isEnableInternalDocEditor() || (policies.isEnableInternalDocEditor() && !DocumentEditorActivity.isSupportedMimeType(mimetype)))) {
            MenuItem editMenu = menu.findItem(R.id.menu_edit);
            if (editMenu != null) {
                editMenu.setVisible(false);
            }
        }

        if (policies.isDisableExport()) { // Disable Share(Export) if Disable export is enable from Policies
            MenuItem shareMenu = menu.findItem(R.id.menu_share);
            if (shareMenu != null) {
                shareMenu.setVisible(false);
            }
        }

    }//end of applyPolicies()

    @Override
    protected void openNewScribble() throws PDFNetException { //creates a new one-page doc if the file does not exist yet
        // The url argument serves as the local path of the new scribble; an existing file there is
        // opened as is and no blank page is created.
        localPdf = new File(url);
        PDFDoc doc = null;
        boolean docCreated = localPdf.exists();
        if (!docCreated) {
            try {
                doc = new PDFDoc(); // creates doc
                // The document is locked while pages are added and saved, and the finally block
                // unlocks it on both success and failure.
                doc.lock();
                Locale dLocale = Locale.getDefault();
                Page firstPage = null;
                // US and Canadian locales get a 612 by 792 point page, which is 8.5 by 11 inches
                // at 72 points per inch; every other locale gets 595 by 842 points, which is 210
                // by 297 mm.
                if (Locale.US.getCountry().equals(dLocale.getCountry()) || Locale.CANADA.getCountry().equals(dLocale.getCountry())) {
                    firstPage = doc.pageCreate(new Rect(0, 0, 612, 792)); // add first page to doc.
                } else {
                    firstPage = doc.pageCreate(new Rect(0, 0, 595, 842));
                }
                doc.pagePushFront(firstPage);
                doc.save(localPdf.getAbsolutePath(), 0, null); // saves the doc in local dir
                docCreated = true;
                // Marks the new blank document as changed, so saveChanges asks to save it even
                // when no strokes were drawn.
                documentChanged = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ScribbleActivity", "" + e.getMessage());

                // A failed creation leaves docCreated false, so the view gets no document; a
                // ScribbleActivity host is closed, while a MainActivity host stays as it is.
                FragmentActivity activity = getSherlockActivity();
                if (activity != null && activity instanceof ScribbleActivity) {
                    activity.finish();
                }
            } finally {
                if (doc != null) {
                    doc.unlock();
                }
            }
        }

        if (docCreated) {
            // The view opens a fresh document from the saved path rather than reusing the object
            // that was just saved and unlocked.
            mPDFView.setDoc(new PDFDoc(localPdf.getAbsolutePath()));

            // Scanned images passed in with the arguments are placed into the new document before
            // the UI state is initialized.
            if (newScannedImages != null) {
                for (String image : newScannedImages) {
                    processImageScan(image, true);
                }
            }
            initializeUIState();
        }
    }

    /**
     * Forwards loader progress to the progress fragment found by tag; nothing happens once the
     * fragment is detached from its activity or when no such fragment is present.
     */
    public void onProgressUpdate(long progress) {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(IOpenEditImpl.TAG);

            if (fragment instanceof IOpenEditFragment) {
                ((IOpenEditFragment) fragment).onProgressUpdate((int) progress);
            }
        }
    }

    @Override
    public void saveChanges(final boolean backPressed, final boolean quit) {
        final FragmentActivity activity = getSherlockActivity();

        // With no document open there is nothing to save, so the host activity is closed directly.
        if (mPDFView.getDoc() == null) {
            activity.finish();
        } else {
            // Pending scribbles are applied first so the modification check below also sees
            // strokes not yet written into the document.
            applyNotSavedScribbles();

            boolean changed = false;
            try {
                changed = mPDFView.getDoc().isModified();
            } catch (PDFNetException e) {
                e.printStackTrace();
            }

            // Any one of three signals counts as a change: the flag set by this class, the
            // document's own modified state, or a non-empty undo stack.
            if (documentChanged || changed || (getUndos().size() > 0)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.scribble_document_edited_question).setCancelable(false).setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // The save runs asynchronously on the local copy; all follow-up work
                        // happens in onSave, after the file is written.
                        saveAsync(new AfterSaveAction() {
                            @Override
                            public void onSave(final File file) {
                                documentChanged = false;

                                // The saved file is queued for upload to the same parent and file
                                // id, after which the remaining UI steps run on the UI thread.
                                Util.uploadFile((AndroidApplication) activity.getApplication(), Uri.fromFile(file), rcId, parentId, false, fileId);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Only a new scribble saved without a data connection
                                        // tells the user that it waits in the upload queue.
                                        if (newScribble && !Model.connectionState.isDataConnectionAvailable()) {
                                            Toast.makeText(activity, R.string.scribble_file_was_added_to_upload_queue, Toast.LENGTH_LONG).show();
                                        }

                                        if (backPressed) {
                                            uiState.setViewMode(ViewMode.VIEW);
                                        }

                                        // After a save with quit the local copy is deleted; a
                                        // ScribbleActivity host closes, while MainActivity clears
                                        // its viewer and leaves full screen. Any host other than
                                        // ScribbleActivity is taken to be MainActivity.
                                        if (quit) {
                                            deleteresult = localPdf.delete();
                                            if (activity instanceof ScribbleActivity) {
                                                activity.finish();
                                            } else {
                                                MainActivity mactivity = (MainActivity) activity;
                                                mactivity.onChangeViewerContent("", "");
                                                mactivity.setFullscreen(false);
                                            }
                                        }
                                    }
                                });
                            }
                        }, localPdf, true);
                    }
                }).setNeutralButton(getString(R.string.scribble_discard_edits), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Discarding drops the cached thumbnails so pages are redrawn from the
                        // unedited file.
                        adapter.discardOldThumbnails(true);
                        if (quit) {
                            if (activity instanceof ScribbleActivity) {
                                deleteresult = localPdf.delete();
                                activity.finish();
                            } else {
                                MainActivity mactivity = (MainActivity) activity;
                                mactivity.onChangeViewerContent("", "");
                                mactivity.setFullscreen(false);
                            }

                        } else {
                            // Without quit, the document is closed and the local file is reopened
                            // from disk, which drops edits held only in memory.
                            mPDFView.closeDoc();
                            reopenPdfFile();
                        }
                    }
                }).setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }

                });

                AlertDialog alert = builder.create();
                alert.show();
            } else {// doc is not changed then simple go to back...
                // Nothing to save, so the view returns to VIEW mode; with quit the local copy is
                // deleted and the host is left as in the save path.
                uiState.setViewMode(ViewMode.VIEW);
                if (quit && localPdf != null) {
                    deleteresult = localPdf.delete();
                    if (getActivity() instanceof ScribbleActivity) {
                        getActivity().finish();
                    } else {
                        MainActivity mactivity = (MainActivity) activity;
                        mactivity.onChangeViewerContent("", "");
                        mactivity.setFullscreen(false);
                    }
                }
            }
        }
    }//end of saveChanges()...

    /**
     * Reopens the local copy with a fresh fragment or activity, passing it as the file to reopen
     * so loadPdf takes its reopen branch; scanned images are not passed again, so they are not
     * reinserted.
     */
    private void reopenPdfFile() {
        if (getActivity() instanceof MainActivity) {
            FragmentManager fragmentManager = getSherlockActivity().getSupportFragmentManager();

            ScribbleFragment scribble = ScribbleFragment.newInstance(url, rcId, fileId, mimetype, parentId, parentLabel, filename, newScribble, false, canModify, localPdf.getAbsolutePath(), scribleEnable, null);

            // Replacing the viewer fragment discards this instance together with its document and
            // UI state.
            fragmentManager.beginTransaction().replace(R.id.viewer_fragment, scribble).commit();
        } else {
            // A ScribbleActivity host is finished and started again with extras carrying the same
            // values the fragment branch passes to newInstance.
            getActivity().finish();
            Intent intent = new Intent(getActivity(), ScribbleActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("filename", filename);
            intent.putExtra("parentid", parentId);
            intent.putExtra("fileid", fileId);
            intent.putExtra("rcid", rcId);
            intent.putExtra("mimetype", mimetype);
            intent.putExtra("newScribble", newScribble);
            intent.putExtra("canModify", canModify);
            intent.putExtra("fileToReopen", localPdf.getAbsolutePath());
            intent.putExtra("scribbleEnabled", scribleEnable);
            startActivity(intent);
        }
    }//end of reopenPdfFile()

    @Override
    public File getLocalPdf() {
        return localPdf;
    }

    @Override
    public void setLocalPdf(File localPdf) {
        this.localPdf = localPdf;
    }

    @Override
    public void invalidateThumb(int pageNum) {
        if (adapter != null) {
            adapter.invalidatePage(pageNum);
        }
    }

    @Override
    public boolean isNewScribble() {
        return this.newScribble;
    }

    @Override
    public ScribbleUIState getUiState() {
        return uiState;
    }

    @Override
    public void setUiState(ScribbleUIState uiState) {
        // A null UI state is rejected at once, since other methods here call into uiState without
        // checking it.
        if (uiState == null)
            throw new IllegalArgumentException("uiState cannot be null");

        this.uiState = uiState;
    }

    @Override
    protected void sharePdfFile(Uri uri) {
        // Offers apps that accept a PDF through a send intent; when no chooser can be built, the
        // failure is logged and a short toast tells the user.
        final Intent chooserIntent = Util.createFilteredChooser(getSherlockActivity(), Intent.ACTION_SEND, uri, "application/pdf", this.getString(R.string.dialog_share_with));
        if (chooserIntent != null) {
            startActivity(chooserIntent);
        } else {
            Log.e(LOG_TAG, String.format("Could not create chooser for item: %1$s mimetype: %2$s", uri.getLastPathSegment(), "application/pdf"));
            Toast toastMessage = Toast.makeText(getSherlockActivity(), R.string.info_could_not_find_application, Toast.LENGTH_SHORT);
            toastMessage.show();
        }
    }

    @Override
    protected void saveTempPdfFile(Bundle outState, PDFDoc doc) throws PDFNetException {
        // The temporary copy always goes to one fixed file named "pdf" in the cache root, so a
        // later save overwrites the previous one. Without a cache root nothing is saved and the
        // "pdffile" flag stays unset.
        File root = CacheFileIdentificator.getRootCacheDir();

        if (root != null) {
            File pdf = new File(root, "pdf");
            doc.save(pdf.getAbsolutePath(), 0, null);
            outState.putBoolean("pdffile", true);
        }
    }

    @Override
    protected void loadTempPdfFile() throws PDFNetException {
        // Reads back the fixed temporary file written by saveTempPdfFile; if it is absent the view
        // keeps whatever document it had.
        File root = CacheFileIdentificator.getRootCacheDir();

        if (root != null) {
            File pdf = new File(root, "pdf");
            if (pdf.exists()) {
                mPDFView.setDoc(new PDFDoc(pdf.getAbsolutePath()));
            }
        }
    }

    public void openLoadedScribbleDoc() {

        SherlockFragmentActivity activity = getSherlockActivity();
        try {
            // A document already open is closed and its local copy deleted before the newly loaded
            // one takes its place, and the menu is rebuilt for the new state.
            if (mPDFView.getDoc() != null) {
                mPDFView.closeDoc();
                if (localPdf != null) {
                    FileUtils.deleteQuietly(localPdf);
                }

                activity.supportInvalidateOptionsMenu();
            }

            // The editable copy is looked up from the file and parent ids and the annotated name,
            // with createNewVersion taken from the name check in loadPdf.
            localPdf = CacheFileIdentificator.getPdfFileForEditing(fileId, parentId, getAnnotatedFilename(filename), createNewVersion);
            mPDFView.setDoc(new PDFDoc(localPdf.getAbsolutePath()));

            initializeUIState();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ScribbleActivity", "" + e.getMessage());

            // On failure the user sees a toast; a ScribbleActivity host closes, while MainActivity
            // gets its grid adapter cleared and its viewer reset.
            Toast.makeText(activity, activity.getString(R.string.error_cannot_open_file), Toast.LENGTH_LONG).show();
            if (activity instanceof ScribbleActivity) {
                activity.finish();
            } else {
                pdfThumbsGridView.setAdapter(null);
                MainActivity mactivity = (MainActivity) activity;
                mactivity.onChangeViewerContent("", "");
                mactivity.setFullscreen(false);
            }
        }
    }

    public String getParentId() {
        return this.parentId;
    }

    public String getParentLabel() {
        return this.parentLabel;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof ItemModel) {
            final ItemModel iModel = (ItemModel) observable;

            // Only a successful LOAD_FINISHED with an item definition updates the fields; other
            // updates are ignored and keep the observer registered.
            if (iModel.getModelResultType() == Model.ModelResult.SUCCESS) {
                Model.UpdateType type = (Model.UpdateType) data;
                if (type == Model.UpdateType.LOAD_FINISHED) {

                    if (iModel.getItemDefinition() != null) {
                        filename = iModel.getItemDefinition().getLabel();
                        fileId = iModel.getItemDefinition().getId();
                        // Concatenation with an empty string turns the container id into text, as
                        // parentId is kept as a String.
                        parentId = "" + iModel.getItemDefinition().getParentContainerId();

                        parentLabel = Util.parseParentLabel(iModel.getItemDefinition());
                        rcId = iModel.getItemDefinition().getRcid();
                        final SherlockFragmentActivity act = getSherlockActivity();
                        if(act !=null) {
                            // The action bar is changed on the UI thread, and the activity is
                            // looked up again inside the runnable because the fragment may be
                            // detached by the time it runs.
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    SherlockFragmentActivity activity = ScribbleFragment.this.getSherlockActivity();
                                    if (activity != null) {
                                        if (!parentLabel.equals(activity.getSupportActionBar().getTitle())) {
                                            activity.getSupportActionBar().setSubtitle(parentLabel);
                                        } else {
                                            activity.getSupportActionBar().setSubtitle(null);
                                        }
                                    }
                                }
                            });
                        }
                        // Deregisters after the first finished load, so later reloads of this
                        // model do not overwrite the fields again.
                        iModel.deleteObserver(this);
                    }
                }// end updateType if
            }
        }
    }


    /**
     * Possible outcomes of loading a scribble document, from loading in progress to success,
     * failure, failed conversion or cancellation.
     */
    public enum ScribbleLoadStatus {
        LOADING, ERROR, CONVERSION_FAILED, SUCCESS, CANCELLED
    }

}

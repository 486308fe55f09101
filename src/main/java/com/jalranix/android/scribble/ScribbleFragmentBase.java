package com.jalranix.android.scribble;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalranix.android.newscribble.CoreFragmentBase;
import com.jalranix.android.newscribble.SettingsState;
import com.jalranix.android.newscribble.SettingsState.Decorators;
import com.jalranix.android.newscribble.ThumbDecorator;
import com.jalranix.android.newscribble.helpers.ScribbleHelper;
import com.jalranix.android.scribble.thumbs.PdfThumbsAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Stack;

import soldebex.Common.PDFNetException;
import soldebex.PDF.MyTools.MyTool;
import soldebex.PDF.ElementBuilder;
import soldebex.PDF.ElementWriter;
import soldebex.PDF.Image;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.Page;
import soldebex.PDF.Rect;
import soldebex.PDF.PDFViewCtrl;

/**
 * Base of the first-generation scribble screen: the document's arguments and state, the options
 * menu and saving in the background. The viewer, its tools and undo are those of a child
 * CoreFragmentBase, whose Scribble, Undo and ImageProcessing decorators follow the view mode. The
 * document itself is opened by the subclass (loadPdf), which also keeps the temporary copy across
 * re-creation, with the view mode and whether anything changed.
 */
public abstract class ScribbleFragmentBase extends SherlockFragment implements ScribbleUIState.ScribbleUIStateChangeListener,
		CoreFragmentBase.ScribbleProvider {

	public enum ViewMode {VIEW, SCRIBBLE}

	public enum PageMode {SINGLE, CONTINUOUS}

	public enum PdfThumbsViewMode {HIDDEN, VISIBLE}

	private static final String LOG_TAG = ScribbleFragmentBase.class.getSimpleName();

	protected String pdfThumbsBaseDir;
	protected File pdfShareBaseDir;
	protected boolean scribleEnable;
	protected String fileId, parentId, parentLabel, filename, mimetype, rcId, url;
	protected PDFViewCtrl mPDFView;
	protected boolean forceThumbsCreation, newScribble, createNewVersion, canModify, documentChanged;
	protected File localPdf;
	protected Integer messageId;
	protected View messageToast;
	protected ScribbleUIState uiState;
	protected ArrayList<String> newScannedImages;
	protected PdfThumbsAdapter adapter;
	protected GridView pdfThumbsGridView;
	private boolean restored;

	public static Bundle createArgsBundle(String url, String rcid, String fileid, String mimetype, String parentid,
			String parentLabel, String filename, boolean newScribble, boolean startScribbleOnLounch, boolean canModify,
			String fileTobeReopen, boolean scribbleEnabled, ArrayList<String> scannedImages) {
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("rcid", rcid);
		args.putString("fileid", fileid);
		args.putString("mimetype", mimetype);
		args.putString("parentid", parentid);
		args.putString("parentLabel", parentLabel);
		args.putString("filename", filename);
		args.putBoolean("newScribble", newScribble);
		args.putBoolean("scribbleMode", startScribbleOnLounch);
		args.putBoolean("canModify", canModify);
		args.putString("fileToReopen", fileTobeReopen);
		args.putBoolean("scribbleEnabled", scribbleEnabled);
		args.putStringArrayList("extra_scanned_images", scannedImages);
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		url = args.getString("url");
		rcId = args.getString("rcid");
		fileId = args.getString("fileid");
		mimetype = args.getString("mimetype");
		parentId = args.getString("parentid");
		parentLabel = args.getString("parentLabel");
		filename = args.getString("filename");
		newScribble = args.getBoolean("newScribble");
		canModify = args.getBoolean("canModify");
		scribleEnable = args.getBoolean("scribbleEnabled", canModify);
		newScannedImages = args.getStringArrayList("extra_scanned_images");
		ScribbleUIState state = new ScribbleUIState();
		try {
			state.onCreate(savedInstanceState);
		} catch (PDFNetException e) {
			Log.e(LOG_TAG, "" + e.getMessage());
		}
		if (savedInstanceState == null ? args.getBoolean("scribbleMode") && scribleEnable : savedInstanceState.getBoolean("scribbling")) {
			state.setViewMode(ViewMode.SCRIBBLE);
		}
		documentChanged = savedInstanceState != null && savedInstanceState.getBoolean("documentChanged"); // the copy reloaded after re-creation is not modified
		state.setListener(this);
		setUiState(state);
		restored = savedInstanceState != null;
		if (restored && savedInstanceState.getString("localPdf") != null) {
			localPdf = new File(savedInstanceState.getString("localPdf"));
		} else if (!restored) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.scribble_core, CoreFragmentBase.Builder.create().canModify(canModify).fileName(filename).build()).commit();
		}
	}

	public CoreFragmentBase core() {
		return (CoreFragmentBase) getChildFragmentManager().findFragmentById(R.id.scribble_core);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout v = new FrameLayout(getActivity());
		v.setId(R.id.scribble_core);
		messageToast = inflater.inflate(R.layout.toast_mesage, v, false);
		v.addView(messageToast);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		mPDFView = core().getPDFViewCtrl();
		if (mPDFView.getDoc() == null && restored) {
			try {
				loadTempPdfFile();
			} catch (PDFNetException e) {
				Log.e(LOG_TAG, "" + e.getMessage());
			}
			if (mPDFView.getDoc() != null) {
				initializeUIState();
			}
		}
		loadPdf();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			uiState.onSaveInstanceState(outState);
			outState.putBoolean("scribbling", uiState.getViewMode() == ViewMode.SCRIBBLE);
			if (localPdf != null) {
				outState.putString("localPdf", localPdf.getAbsolutePath()); // where the changes are saved
			}
			if (mPDFView != null && mPDFView.getDoc() != null) {
				applyNotSavedScribbles();
				outState.putBoolean("documentChanged", documentChanged || mPDFView.getDoc().isModified() || !getUndos().isEmpty());
				saveTempPdfFile(outState, mPDFView.getDoc());
			}
		} catch (PDFNetException e) {
			Log.e(LOG_TAG, "" + e.getMessage());
		}
	}

	/** Opens the document when the viewer has none yet. */
	protected abstract void loadPdf();

	/**
	 * Adds a scanned picture as a page of its own, fitted and centred on an A4 page turned like
	 * the picture; the first scan replaces the blank page of a new document.
	 */
	protected void processImageScan(String imagePath, boolean isFirstPage) {
		PDFDoc doc = mPDFView.getDoc();
		try {
			mPDFView.docLock(true);
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, bounds);
			boolean portrait = bounds.outHeight > bounds.outWidth;
			Page page = doc.pageCreate(portrait ? new Rect(0, 0, 595, 842) : new Rect(0, 0, 842, 595));
			Image image = Image.create(doc.getSDFDoc(), imagePath);
			double zoom = Math.max(image.getImageWidth() / page.getPageWidth(), image.getImageHeight() / page.getPageHeight());
			double w = image.getImageWidth() / zoom, h = image.getImageHeight() / zoom;
			ElementWriter writer = new ElementWriter();
			writer.begin(page);
			writer.writePlacedElement(new ElementBuilder().createImage(image, (page.getPageWidth() - w) / 2, (page.getPageHeight() - h) / 2, w, h));
			writer.end();
			if (isFirstPage && doc.getPageCount() > 0) {
				doc.pageRemove(doc.getPageIterator(1));
			}
			doc.pagePushBack(page);
			mPDFView.updatePageLayout();
			documentChanged = true;
		} catch (PDFNetException e) {
			Log.e(LOG_TAG, "cannot add the scan " + imagePath + ": " + e.getMessage());
		} finally {
			mPDFView.docUnlock();
		}
	}

	/** Opens a new scribble document; the subclass knows where it lives. */
	protected void openNewScribble() throws PDFNetException {
	}

	/** Shows the restored or first page and mode of a freshly set document, whose file the viewer's Pages read. */
	protected void initializeUIState() {
		new CoreFragmentBase.Builder(core().getArguments()).localThumsUri(localPdf.getAbsolutePath());
		try { // the thumbnails of this file that the core's Pages grid (ThumbDecorator) shows
			adapter = new PdfThumbsAdapter(getActivity(), mPDFView.getDoc(), ScribbleHelper.getSHA1Hash(new FileInputStream(localPdf)),
					new File(Environment.getExternalStorageDirectory(), ThumbDecorator.PDF_THUMBS_FOLDER).getAbsolutePath());
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "" + e.getMessage());
		}
		mPDFView.setPagePresentationMode(core().getUState().getPageMode() == SettingsState.PageMode.single ? 1 : 2); // the core toggles it
		if (uiState.getCurrentPage() > 0) {
			mPDFView.setCurrentPage(uiState.getCurrentPage());
		}
		onPropertyChanged(ScribbleUIState.PropertyNames.VIEWMODE);
	}

	/** Drawing is on in SCRIBBLE mode: the pen, shape, highlighter and arrow tools with undo. */
	@Override
	public void onPropertyChanged(ScribbleUIState.PropertyNames name) {
		CoreFragmentBase core = core();
		if (name == ScribbleUIState.PropertyNames.VIEWMODE && mPDFView != null && mPDFView.getDoc() != null) {
			boolean scribbling = core.getUState().hasDecorator(Decorators.Scribble);
			if (uiState.getViewMode() == ViewMode.SCRIBBLE && !scribbling) {
				core.addDecorations(false, Decorators.Scribble, Decorators.Undo, Decorators.ImageProcessing);
			} else if (uiState.getViewMode() == ViewMode.VIEW && scribbling) {
				applyNotSavedScribbles();
				core.removeDecorations(Decorators.Scribble, Decorators.Undo, Decorators.ImageProcessing);
			}
		}
		if (getSherlockActivity() != null) {
			getSherlockActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.scribble_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem scribble = menu.findItem(R.id.menu_scribble);
		if (scribble != null) {
			scribble.setVisible(scribleEnable && uiState.getViewMode() == ViewMode.VIEW);
		}
		if (mPDFView != null && mPDFView.getDoc() != null) {
			core().getComponent().onPrepareOption(menu);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_scribble) {
			uiState.setViewMode(ViewMode.SCRIBBLE);
			return true;
		}
		return core().onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	/** Asks whether to keep the changes and acts on the answer. */
	public abstract void saveChanges(boolean backPressed, boolean quit);

	/** Commits the strokes the current tool still holds. */
	public void applyNotSavedScribbles() {
		if (mPDFView != null && mPDFView.getTool() instanceof MyTool.ApplyChanges) {
			((MyTool.ApplyChanges) mPDFView.getTool()).applyNotSavedChanges();
		}
	}

	public Stack<Undoable> getUndos() {
		return core().getUndos();
	}

	/**
	 * Writes the document, annotations flattened, to file on a background thread, then calls the
	 * action there; if it cannot be written, the user is told instead.
	 */
	public void saveAsync(final AfterSaveAction action, final File file, final boolean flatten) {
		applyNotSavedScribbles();
		final PDFDoc doc = mPDFView.getDoc();
		final PDFViewCtrl view = mPDFView;
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					OutputStream os = new FileOutputStream(file);
					try {
						view.docLock(true);
						try {
							if (flatten) {
								doc.flattenAnnotations();
							}
							doc.save(os, 0, null);
						} finally {
							view.docUnlock();
						}
					} finally {
						os.close();
					}
					getUndos().clear();
					action.onSave(file);
				} catch (Exception e) {
					Log.e(LOG_TAG, "" + e.getMessage());
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, R.string.info_could_not_save, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	public String getAnnotatedFilename(String name) {
		return ScribbleHelper.getAnnotatedFilename(name);
	}

	public abstract File getLocalPdf();

	public abstract void setLocalPdf(File localPdf);

	public abstract void invalidateThumb(int pageNum);

	public abstract boolean isNewScribble();

	public abstract ScribbleUIState getUiState();

	public abstract void setUiState(ScribbleUIState uiState);

	protected abstract void sharePdfFile(Uri uri);

	protected abstract void saveTempPdfFile(Bundle outState, PDFDoc doc) throws PDFNetException;

	protected abstract void loadTempPdfFile() throws PDFNetException;

	/** Opens the PDF that the loader fetched, in place of the one shown. */
	public abstract void openLoadedScribbleDoc();

	/** The loader fetched another file (the saved copy, once uploaded): it is the one shown from now on. */
	public void setLoadedFile(String fileId, String filename, String url) {
		this.fileId = fileId;
		this.filename = filename;
		this.url = url;
	}

	/** The loader fetched the document again (after an upload, from the server): it is shown. */
	@Override
	public void onReadyOpen() {
		if (mPDFView != null) {
			openLoadedScribbleDoc();
		}
	}

	/** The back key in the viewer: scribbling ends (saving first), else the screen closes. */
	@Override
	public void onSave() {
		saveChanges(true, uiState.getViewMode() == ViewMode.VIEW);
	}

	@Override
	public String onSaveTempDoc(byte[] doc) {
		return null; // kept by saveTempPdfFile
	}

	@Override
	public boolean onLoadTempDoc(byte[] doc, String tempDocPath) {
		return false;
	}

	@Override
	public boolean upButtonOnTabletPressed() {
		return false;
	}

	@Override
	public void setScribbleFullscreen(boolean fullscreen) {
	}

	@Override
	public void setPresentationModeFullscreen(boolean fullscreen) {
	}

	@Override
	public String getUrl() {
		return url;
	}

	/** The place of the reloaded PDF is worked out again by openLoadedScribbleDoc. */
	@Override
	public void setUrl(String localPdf) {
	}
}

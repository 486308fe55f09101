/*
 * Hosts a PDF viewer in a fragment that opens a document, lets a chain of decorator components add
 * features around it, and keeps the document, undo list and decorators across recreation. The host
 * activity or parent fragment acts as the ScribbleProvider: it starts the first open, stores the
 * serialized document in a temp file when state is saved, and hands the bytes back on restore.
 * State lives in a SettingsState shared with the decorators, and mComponent points at the
 * outermost wrapper, so calls through getComponent pass through the decorators before reaching
 * this base. Order matters: the PDF library is initialized in onCreate, the view control is built
 * in onCreateView, and the document and decorators are opened or restored in onActivityCreated.
 */
package com.jalranix.android.newscribble;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalranix.android.newscribble.SettingsState.Decorators;
import com.jalranix.android.newscribble.SettingsState.PageMode;
import com.jalranix.android.newscribble.helpers.ScribbleHelper;
import com.jalranix.android.newscribble.helpers.SecurityHelper;
import com.jalranix.android.newscribble.helpers.ShareHelper;
import com.jalranix.android.scribble.R;
import com.jalranix.android.scribble.Undoable;
import com.jalranix.android.scribble.UndoableBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

import soldebex.Common.PDFNetException;
import soldebex.PDF.Annot;
import soldebex.PDF.MyTools.MyTool;
import soldebex.PDF.MyTools.MyToolManager;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.PDFNet;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Page;
import soldebex.PDF.Tools.Tool;

/**
 * Serves as the innermost Component of the decorator chain: its onCreate, onClose and update hooks
 * do nothing and returnDecorator yields null, so a decorator lookup that falls through to this
 * base finds nothing.
 */
public class CoreFragmentBase extends SherlockFragment implements Component,
		PDFViewCtrl.RenderingListener, PDFViewCtrl.PageChangeListener,
		MyToolManager.ToolUpdateMode {

	// ui
	private PDFViewCtrl mPDFView;
	/**
	 * Keys for the fragment's argument Bundle, written by Builder and read back in
	 * onActivityCreated, openDoc and share.
	 */
	public static final String EXTRA_SCANNED_IMAGES = "extra_scanned_images";
	public static final String EXTRA_NEW_SCRIBBLE = "newScribble";
	public static final String EXTRA_CAN_MODIFY = "canModify";
	public static final String EXTRA_FILENAME = "filename";
	public static final String EXTRA_LOCAL_URI = "local_uri";
	public static final String EXTRA_URL = "url";
	/**
	 * Percentage of the heap limit handed to the viewer's rendered-content cache in onViewCreated.
	 */
	private static final int MEMORY_CACHE_PERCENTAGE = 5;
	public static final String EXTRA_MIMETYPE = "mimetype";

	// ui decorator
	private Component mComponent;

	/**
	 * Set when a document finishes opening before the fragment is resumed; onResume then sets
	 * ready and rebuilds the options menu once, and clears the flag.
	 */
	private boolean refreshOptionMenuAfterResumed = false;

	// state
	private SettingsState uiState = null;

	/**
	 * Rebuilt from the saved (page, annotation count) pairs in onActivityCreated and flattened
	 * back into those pairs in onSaveInstanceState.
	 */
	protected Stack<Undoable> undos = new Stack<Undoable>();

	// provider for device
	private ScribbleProvider provider = null;

	/**
	 * True only after a document has been set on the view while the fragment was resumed;
	 * onSaveInstanceState skips serializing the document until then.
	 */
	private boolean ready;

	public static final String LOG_TAG = CoreFragmentBase.class.getSimpleName();

	/**
	 * Window background captured in onViewCreated, exposed through getBackground.
	 */
	private Drawable background;

	protected RelativeLayout pageModeToast;
	protected RelativeLayout messageToast;
	protected TextView pageNumber;
	protected RelativeLayout pageToolbar;

	/**
	 * Delayed hides for the overlays: message code 1 hides the page number, 2 the page-mode toast
	 * and 3 the message toast; senders remove pending messages of the same code first so each hide
	 * timer restarts.
	 */
	private final Handler mPageNumberRemovalHandler = new Handler(
			new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						pageNumber.setVisibility(View.INVISIBLE);
						break;
					case 2:
						pageModeToast.setVisibility(View.GONE);
						break;
					case 3:
						messageToast.setVisibility(View.GONE);
						break;
					}
					return true;
				}
			});

	public enum Rotation {
		rotate_0, rotate_90, rotate_180, rotate_270
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The PDF view control gets a MyToolManager that reports back to this fragment, which
		// implements its ToolUpdateMode callback.
		View v = inflater.inflate(R.layout.scribble_fragment, null);
		mPDFView = (PDFViewCtrl) v.findViewById(R.id.pdfviewctrl);
		mPDFView.setToolManager(new MyToolManager(this));
		RelativeLayout parent = (RelativeLayout) v
				.findViewById(R.id.scribble_content);

		// Inflated against the parent but not attached, so getLayoutParams returns
		// RelativeLayout.LayoutParams and the casts and addRule calls work; the view is added by
		// hand afterwards.
		pageToolbar = (RelativeLayout) inflater.inflate(R.layout.page_toolbar,
				parent, false);
		pageNumber = (TextView) pageToolbar.findViewById(R.id.page_number);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pageToolbar
				.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		pageToolbar.setLayoutParams(params);
		parent.addView(pageToolbar);

		pageModeToast = (RelativeLayout) inflater.inflate(
				R.layout.toast_pagemode, parent, false);
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) pageModeToast
				.getLayoutParams();
		params1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		pageModeToast.setLayoutParams(params1);
		parent.addView(pageModeToast);

		messageToast = (RelativeLayout) inflater.inflate(R.layout.toast_mesage,
				parent, false);
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) messageToast
				.getLayoutParams();
		params2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		messageToast.setLayoutParams(params2);
		parent.addView(messageToast);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// single page presentation
		mPDFView.setPagePresentationMode(1);
		// Captured after the view exists so the activity's window and decor view are available.
		background = getActivity().getWindow().getDecorView().getBackground();
		mPDFView.setPageChangeListener(this);
		mPDFView.setZoomLimits(2, .9, 10);
		mPDFView.setRenderingListener(this);
		// The heap limit in whole megabytes times 5 percent; with a 256 MB limit this gives 256 ×
		// 0.01 × 5 = 12.8, cast down to 12.
		long allowed_max = Runtime.getRuntime().maxMemory() / (1024 * 1024);
		mPDFView.setRenderedContentCacheSize((long) (allowed_max * .01 * MEMORY_CACHE_PERCENTAGE));
		// Grabs focus on the root view so it receives the back key before the activity does.
		catchBackEvent(view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before onCreateView, so the PDF library is set up before the view control is
		// inflated.
		initPDFThron();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// uiState must exist before the provider is asked to open anything, because openDoc and
		// the page callbacks read it.
		uiState = new SettingsState(getActivity());
		try {
			uiState.onCreate(savedInstanceState);
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
		// UI state
		if (savedInstanceState == null) {
			// Applied only on first creation; on recreation whatever uiState.onCreate restored is
			// left in place.
			uiState.setScribbleAllowed(getArguments().getBoolean(
					EXTRA_CAN_MODIFY));
		}
		// provider for device
		if (getActivity() instanceof ScribbleProvider) {
			// The activity is checked first, so if both the activity and the parent fragment
			// implement ScribbleProvider, the activity is used.
			provider = (ScribbleProvider) getActivity();
		} else if (getParentFragment() instanceof ScribbleProvider) {
			provider = (ScribbleProvider) getParentFragment();
		} else {
			throw new RuntimeException(
					"You must implement ScribbleProvider interface on your activity/fragment");
		}
		// The chain starts at this base; every addDecorations call wraps the current mComponent.
		mComponent = this;
		try {
			// A fresh start lets the provider begin the open; after recreation the document is
			// read back from the temp file into a buffer sized by the saved byte count and opened
			// directly.
			if (!uiState.isLoaded())
				provider.onReadyOpen();
			else {
				byte[] docs = new byte[uiState.getSize()];
				provider.onLoadTempDoc(docs, uiState.getPath());
				mComponent.openPDF(new ByteArrayInputStream(docs));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// recover undos
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("undos")) {
			// Entries come in pairs, so index i is the page number and i + 1 the number of
			// annotations that undo entry added.
			int[] undoArray = savedInstanceState
					.getIntArray("undos");
			try {
				for (int i = 0; i < undoArray.length; i += 2) {
					final Page page = mPDFView.getDoc().getPage(undoArray[i]);
					if (page != null) {
						// A restored undo removes the last getAnnotCount() annotations of its
						// page, under the document lock so rendering cannot read the page
						// mid-change.
						UndoableBase undo = new UndoableBase(undoArray[i + 1]) {

							@Override
							public int getPageNum() {
								try {
									return page.getIndex();
								} catch (PDFNetException e) {
									e.printStackTrace();
								}
								return 0;
							}

							@Override
							public void undo(boolean waitForRender) {
								try {
									mPDFView.docLock(true);
									// The count is read once, so indices stay valid as annotations
									// go: with 5 annotations and a count of 2, index 4 is removed
									// and then index 3.
									int num_annots = page.getNumAnnots();
									for (int i = 0; i < getAnnotCount(); i++) {
										Annot annot = page.getAnnot(num_annots
												- 1 - i);
										page.annotRemove(annot);
									}

								} catch (PDFNetException e) {
									e.printStackTrace();
								} finally {
									mPDFView.docUnlock();
								}
								// Without waiting, callers must refresh the view themselves.
								if (waitForRender) {
									mPDFView.update();
									mPDFView.waitForRendering();
								}
							}

							@Override
							public void undo() {
								undo(true);
							}
						};
						undos.push(undo);
					}
				}
			} catch (PDFNetException e) {
				Log.e(LOG_TAG, e.getMessage());
				e.printStackTrace();
			}
		}

		// recover = true re-wraps decorators already listed in uiState, because the restored state
		// names them but the component chain is new; reopen = true keeps the past-decorator record
		// unchanged.
		if (uiState.isLoaded())
			addDecorations(false, true, true, uiState.getDecorators());
		showTransientPageNumber();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mPDFView != null) {
			// Pending strokes of the active tool are committed first so the serialized document
			// includes them.
			Tool tool = (Tool) mPDFView.getTool();
			if (tool instanceof MyTool.ApplyChanges) {
				((MyTool.ApplyChanges) tool).applyNotSavedChanges();
			}
			try {
				// The whole document, with its annotations, goes to a provider temp file; only its
				// path and size go into the Bundle, and onResume deletes the file after the next
				// restore.
				if (ready && mPDFView.getDoc() != null) {
					byte[] doc = mPDFView.getDoc().save(0, null);
					uiState.setPath(provider.onSaveTempDoc(doc));
					uiState.setSize(doc.length);
					uiState.onSaveInstanceState(outState);
					// pairs of page number and annotation count
					List<Integer> undoarray = new ArrayList<Integer>();
					// Two undo entries, say page 3 with 2 annotations and page 5 with 1, become
					// [3, 2, 5, 1].
					for (Undoable undoable : undos) {
						undoarray.add(undoable.getPageNum());
						undoarray.add(undoable.getAnnotCount());
					}
					outState.putIntArray("undos",
							toIntArray(undoarray));
				}
			} catch (PDFNetException e) {
				Log.e(LOG_TAG, e.getMessage());
			}
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Unboxes in list order; a null element would throw during unboxing.
	 */
	protected int[] toIntArray(List<Integer> list) {
		int[] ret = new int[list.size()];
		int i = 0;
		for (Integer e : list)
			ret[i++] = e;
		return ret;
	}

	@Override
	public void openPDF(InputStream fis) throws IOException {
		if (mPDFView == null) {
			Log.e(LOG_TAG, "mPDFView is not initialized yet");
		} else {
			try {
				// The previous document is closed before the new one replaces it in the view.
				if (mPDFView.getDoc() != null) {
					mPDFView.closeDoc();
				}

				final PDFDoc doc = new PDFDoc(fis);

				// Encrypted documents go through the passcode step, which may open the document
				// later from a dialog callback.
				if (doc.isEncrypted()) {
					setUpPasscode(doc);
				} else {
					openDoc(doc);
				}
			} catch (PDFNetException e) {
				String message = (e.getMessage() != null) ? e.getMessage()
						: "open SoldeBex exception";
				Log.e(LOG_TAG, message);
				// Library failures reach the caller as unchecked exceptions, using a fixed text
				// when the exception carries no message.
				throw new RuntimeException(message);
			}
		}
	}

	private void setUpPasscode(final PDFDoc doc) throws PDFNetException {
		// On restore the passcode stored in uiState is reused without asking; if it no longer
		// unlocks the document, the library is terminated and the activity finishes.
		if (getUState().isLoaded()) {
			if (doc.initStdSecurityHandler(getuiState().getPasscode())) {
				openDoc(doc);
			} else {
				PDFNet.terminate();
				getActivity().finish();
			}
		} else
			SecurityHelper.getPasscodeDialog(getActivity(),
					new SecurityHelper.SecurityDialogListener() {
						@Override
						public void onPositive(String pass) {
							try {
								// A correct passcode is kept in uiState so that save and a later
								// restore can unlock the document again.
								if (doc.initStdSecurityHandler(pass)) {
									getuiState().setPasscode(pass);
									openDoc(doc);
								} else {
									PDFNet.terminate();
									getActivity().finish();
								}
							} catch (PDFNetException e) {
								e.printStackTrace();
								PDFNet.terminate();
								getActivity().finish();
							}
						}

						@Override
						public void onNegative() {
							PDFNet.terminate();
							getActivity().finish();
						}
					}).show();
	}

	private void openDoc(PDFDoc doc) {
		mPDFView.setDoc(doc);
		// Restores the page stored in uiState, which onPageChange keeps current.
		mPDFView.setCurrentPage(uiState.getCurrentPage());
		// Options-menu items depend on a loaded document, so the menu is rebuilt now or, if not
		// yet resumed, in onResume.
		if (isResumed()) {
			ready = true;
			getSherlockActivity().supportInvalidateOptionsMenu();
		} else {
			refreshOptionMenuAfterResumed = true;
		}

		// A new scribble gets the Scribble, Undo and ImageProcessing decorators; other documents
		// get ImageProcessing only.
		boolean newScribble = getArguments().getBoolean(EXTRA_NEW_SCRIBBLE);
		if (newScribble) {
			// init default decorations for scribble doc
			getComponent().addDecorations(
					false,
					Decorators.Scribble, Decorators.Undo,
					Decorators.ImageProcessing);
		} else {
			// add Image decorator
			getComponent().addDecorations(false, Decorators.ImageProcessing);
		}
		String[] images = getArguments().getStringArray(EXTRA_SCANNED_IMAGES);
		if (images != null) {
			// The lookup goes through the chain and yields null when no ImageProcessing decorator
			// is present, in which case the scanned images are ignored.
			ImageProcessingDecorator imageProcessingDecorator = (ImageProcessingDecorator) getComponent()
					.returnDecorator(
							SettingsState.Decorators.ImageProcessing);
			if (null != imageProcessingDecorator) {
				for (String image : images) {
					imageProcessingDecorator.processImageScan(image,
							newScribble);
				}
			}
		}
	}

	public void save(OutputStream os) throws IOException {
		// Apply annotations to the doc
		try {
			// Commits the active tool's pending changes first so the copy includes them.
			Tool tool = (Tool) mPDFView.getTool();
			if (tool instanceof MyTool.ApplyChanges) {
				((MyTool.ApplyChanges) tool).applyNotSavedChanges();
			}
			// Annotations are flattened into the page content of a copy before writing, so the
			// output has no editable annotations while the open document keeps them.
			PDFDoc copy = new PDFDoc(new ByteArrayInputStream(mPDFView.getDoc().save(0, null)));
			// The copy is re-read from saved bytes, so an encrypted document must be unlocked
			// again with the stored passcode before it can be flattened.
			if (copy.isEncrypted()) {
				copy.initStdSecurityHandler(uiState.getPasscode());
			}
			copy.flattenAnnotations();
			copy.save(os, 0, null);
		} catch (PDFNetException e) {
			throw new RuntimeException(e.getCause());
		}
	}

	@Override
	public void onPause() {

		if (mPDFView != null) {
			mPDFView.pause();
		}
		super.onPause();

	}

	public void rotate(Rotation rotate) {

		Tool currentTool = (Tool) mPDFView.getTool();

		if (currentTool instanceof MyTool.ApplyChanges) {
			((MyTool.ApplyChanges) currentTool).applyNotSavedChanges();
		}

		PDFDoc doc = mPDFView.getDoc();
		// The enum ordinal matches the page rotation value: rotate_0 to 0, rotate_90 to 1,
		// rotate_180 to 2 and rotate_270 to 3.
		int rotation = 0;
		switch (rotate) {
		case rotate_0:
			break;
		case rotate_90:
			rotation = 1;
			break;
		case rotate_180:
			rotation = 2;
			break;
		case rotate_270:
			rotation = 3;
		}
		try {
			doc.getPage(mPDFView.getCurrentPage()).setRotation(rotation);
			mPDFView.updatePageLayout();
			getSherlockActivity().supportInvalidateOptionsMenu();
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
	}

	public Rotation getRotation() {
		PDFDoc doc = mPDFView.getDoc();
		Rotation rotation = Rotation.rotate_0;
		try {
			// Values outside 0 to 3 fall back to rotate_0, and a missing document ends in the
			// NullPointerException catch, which also returns rotate_0.
			switch (doc.getPage(mPDFView.getCurrentPage()).getRotation()) {
			case 0:
				break;
			case 1:
				rotation = Rotation.rotate_90;
				break;
			case 2:
				rotation = Rotation.rotate_180;
				break;
			case 3:
				rotation = Rotation.rotate_270;
				break;
			default:
				break;
			}
		} catch (PDFNetException e) {
			e.printStackTrace();
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		}
		return rotation;
	}

	private void catchBackEvent(final View v) {
		// Focus in touch mode lets the key listener receive the back key.
		v.setFocusableInTouchMode(true);
		v.requestFocus();
		v.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					Decorators decorator = null;
					try {
						// Entries are popped until one names a decorator still in uiState, which
						// discards stale entries for decorators already removed; the empty-stack
						// exception marks that no decorator is left to close.
						Stack<Decorators> stack = uiState.getBackStack();
						decorator = stack.pop();
						while (!uiState.hasDecorator(decorator)) {
							decorator = stack.pop();
						}
						getComponent().removeDecorations(decorator);
					} catch (EmptyStackException e) {

						// With no decorator left, pending tool changes are committed so the
						// modified check sees them; a modified document goes to the provider's
						// save, otherwise the activity handles back as usual.
						MyTool tool = (MyTool) getPDFViewCtrl().getTool();
						if (tool instanceof MyTool.ApplyChanges) {
							((MyTool.ApplyChanges) tool).applyNotSavedChanges();
						}
						if (isDocModified()) {
							provider.onSave();
						} else {
							getActivity().onBackPressed();
						}
					}
					return true;
				} else {
					return false;
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mPDFView != null) {
			mPDFView.resume();
		}

		if (refreshOptionMenuAfterResumed) {
			ready = true;
			getSherlockActivity().supportInvalidateOptionsMenu();
			refreshOptionMenuAfterResumed = false;
		}

		// The temp file from the last save-state has already been read in onActivityCreated, so it
		// is deleted here; a failed delete is only logged.
		if (uiState.getPath() != null && !"".equals(uiState.getPath())) {
			if (!new File(uiState.getPath()).delete()) {
				Log.w(LOG_TAG, "temp file not deleted: " + uiState.getPath());
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPDFView != null) {
			// Nulling the view makes the null checks in onPause, onLowMemory, openPDF and
			// onSaveInstanceState skip any late call.
			mPDFView.destroy();
			mPDFView = null;
		}
	}

	public void onLowMemory() {
		super.onLowMemory();
		if (mPDFView != null) {
			mPDFView.purgeMemory();
		}
	}

	private void initPDFThron() {
		try {
			// Configures the library's colour management, disk caching and viewer cache once per
			// fragment creation.
			PDFNet.initialize(getSherlockActivity().getApplicationContext(),
					getString(R.string.key));
			PDFNet.setColorManagement(0);
			PDFNet.setDefaultDiskCachingEnabled(true);
			PDFNet.setViewerCache(50 * 2 * 1024 * 1024, true);
			Log.d(LOG_TAG, "PDFNet initialized");
		} catch (PDFNetException e) {
			Log.e(LOG_TAG, "" + e.getMessage());
		} catch (ExceptionInInitializerError e) {
			// A static-initializer failure in the library is reported to the user, unlike a
			// library exception, which is only logged.
			Log.e(LOG_TAG, "" + e.getMessage());
			Toast.makeText(getActivity(), "SoldeBex init error",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRenderingStarted() {
		getSherlockActivity().setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void onRenderingFinished() {
		getSherlockActivity().setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onPageChange(int old_page, int cur_page, int state) {
		// The page is recorded and shown only when the callback's state is 1; other states are
		// ignored.
		if (1 == state) {
			uiState.setCurrentPage(cur_page);
			showTransientPageNumber();
		}
	}

	private boolean isDocModified() {
		try {
			PDFDoc pdfDoc = mPDFView.getDoc();
			boolean rVal;
			// The library's own flag is combined with uiState's change flag; a library error
			// counts as unmodified.
			rVal = pdfDoc.isModified();
			rVal = rVal || uiState.isDocumentChanged();
			return rVal;
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
		return false;
	}

	public interface ShareThis {
		public void sharePdfFile(Uri pdfFile);
	}

	public void share(ShareThis share) throws FileNotFoundException, IOException {
		PDFDoc doc = mPDFView.getDoc();
		if (doc != null) {
			boolean docChanged = isDocModified();
			// Share the annotated one if:
			// - it has been modified
			// - it is not a new scribble
			File pdfShareFolder = getActivity().getExternalCacheDir();
			File file2Share;
			String filename = getArguments().getString(EXTRA_FILENAME);
			// Only a modified document that is not a new scribble is shared under the annotated
			// name; an unmodified document or any new scribble uses the shared name, always in the
			// external cache directory.
			if (docChanged
					&& !getArguments().getBoolean(
							CoreFragmentBase.EXTRA_NEW_SCRIBBLE)) {
				// Shared updated document with annots
				file2Share = new File(pdfShareFolder,
						ScribbleHelper.getAnnotatedFilename(filename));
			} else {
				// Share under the shared filename
				String shareFilename = ShareHelper.getSharedFilename(filename);
				file2Share = new File(pdfShareFolder, shareFilename);
			}
			File shareThis = file2Share;
			// Writes through save, so the shared file has its annotations flattened.
			save(new FileOutputStream(shareThis));
			share.sharePdfFile(Uri.fromFile(shareThis));

		}
	}

	@Override
	public CoreFragmentBase getFragment() {
		return this;
	}

	@Override
	public PDFViewCtrl getPDFViewCtrl() {
		return mPDFView;
	}

	private void showTransientPageNumber() {
		Activity activity = getFragment().getActivity();
		PDFViewCtrl mPDFView = getPDFViewCtrl();
		// Cancelling the pending hide first means rapid page changes keep the number visible until
		// 3 seconds after the last one.
		this.mPageNumberRemovalHandler
				.removeMessages(1);
		if (mPDFView.getDoc() != null) {
			try {
				String pages = activity.getString(R.string.scribble_pages,
						getUState().getCurrentPage(), mPDFView.getDoc()
								.getPageCount());
				pageNumber.setText(pages);
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
			pageNumber.setVisibility(View.VISIBLE);
			// hide the page number after 3 seconds
			this.mPageNumberRemovalHandler.sendEmptyMessageDelayed(
					1, 3000L);
		}
	}

	public void setContinousPageMode() {
		if (uiState.getPageMode() != PageMode.continous) {
			ImageView image = (ImageView) pageModeToast
					.findViewById(R.id.image);
			TextView text = (TextView) pageModeToast.findViewById(R.id.text);
			// continuous page presentation
			mPDFView.setPagePresentationMode(2);
			// Continuous mode uses a lower middle zoom limit than the single-page setting; the
			// mode is stored last, and a call in the same mode does nothing, so the toast is not
			// shown again.
			mPDFView.setZoomLimits(2, .5, 10);
			image.setImageResource(R.drawable.toast_continuous);
			text.setText(R.string.scribble_continuous);
			showTransientPageMode();
			uiState.setPageMode(PageMode.continous);
		}
	}

	public void setSinglePageMode() {
		if (uiState.getPageMode() != PageMode.single) {
			ImageView image = (ImageView) pageModeToast
					.findViewById(R.id.image);
			TextView text = (TextView) pageModeToast.findViewById(R.id.text);
			// single page presentation
			mPDFView.setPagePresentationMode(1);
			mPDFView.setZoomLimits(2, .9, 10);
			image.setImageResource(R.drawable.toast_pagebypage);
			text.setText(R.string.scribble_single);
			showTransientPageMode();
			uiState.setPageMode(PageMode.single);
		}
	}

	private void showTransientPageMode() {
		this.mPageNumberRemovalHandler
				.removeMessages(2);
		pageModeToast.setVisibility(View.VISIBLE);
		// hide the page mode toast after 1.5 seconds
		this.mPageNumberRemovalHandler.sendEmptyMessageDelayed(
				2, 1500L);

	}

	@Override
	public SettingsState getUState() {
		return uiState;
	}

	public void togglePageMode() {
		// Any page mode other than single or continous leaves the mode unchanged.
		if (uiState.getPageMode() == PageMode.single) {
			setContinousPageMode();
		} else if (uiState.getPageMode() == PageMode.continous) {
			setSinglePageMode();
		}
	}

	@Override
	public void onCreate(Decorators... decorators) {
	}

	@Override
	public void onClose() {
	}

	@Override
	public void reOpen(boolean addToBackStack, Decorators... decorators) {
		// The current set is recorded as past before everything is removed; addDecorations is then
		// called with reopen = true so it does not overwrite that record.
		uiState.setPastDecorators(uiState.getDecorators());
		removeDecorations(uiState.getDecorators());
		// A null or empty list leaves the fragment with no decorators.
		if (decorators != null && decorators.length > 0) {
			addDecorations(addToBackStack, true, decorators);
		}

	}

	public Component getComponent() {
		return mComponent;
	}

	public void setComponent(Component component) {
		mComponent = component;
	}

	@Override
	public void onPrepareOption(Menu menu) {
		try {
			MenuItem menuItem;
			menuItem = menu.findItem(R.id.menu_thumb_mode);
			if (menuItem != null) {
				// The thumbnail item only appears for documents with more than one page; with no
				// document the NullPointerException is caught and logged.
				menuItem.setVisible(getPDFViewCtrl().getDoc().getPageCount() > 1);
			}
		} catch (PDFNetException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			Log.e(LOG_TAG, "preparation menu failed");
		}
	}

	/** The scribble menu's Pages, Presentation, Page mode and Rotate page; the host screen passes its items on. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_thumb_mode:
			addDecorations(true, Decorators.Thumb);
			return true;
		case R.id.menu_presentation_mode:
			addDecorations(true, Decorators.Presentation);
			return true;
		case R.id.menu_page_mode:
			togglePageMode();
			return true;
		case R.id.menu_rotate_page:
			Rotation[] turns = Rotation.values();
			// Steps to the next rotation and wraps around: rotate_270 (ordinal 3) gives (3 + 1) %
			// 4 = 0, rotate_0.
			rotate(turns[(getRotation().ordinal() + 1) % turns.length]);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void addDecorations(boolean addTobackStack, Decorators... decorators) {
		// Plain adds neither recover nor reopen, so decorators already present are skipped and the
		// past set is recorded.
		addDecorations(addTobackStack, false, false, decorators);
	}

	public void addDecorations(boolean addTobackStack, boolean reopen,
			Decorators... decorators) {
		// recover is false, so decorators already in uiState are not wrapped a second time.
		addDecorations(addTobackStack, false, reopen, decorators);
	}

	@SuppressWarnings("unchecked")
	public void addDecorations(boolean addTobackStack, boolean recover,
			boolean reopen, Decorators... decorators) {

		if (decorators.length > 0) {

			// The past-decorator record is kept when reopening, because reOpen has already set it.
			if (!reopen) {
				uiState.setPastDecorators(uiState.getDecorators());
			}
			try {
				for (Decorators decorator : decorators) {
					// Duplicates are skipped unless recovering; each new decorator is also pushed
					// on the back stack when asked, so the back key can close it.
					if (!uiState.hasDecorator(decorator) || recover) {
						uiState.addDecorator(decorator);
						if (addTobackStack)
							uiState.addToBackStack(decorator);
						// Loads the class named by the enum constant and calls its one-argument
						// Component constructor with the current chain, so the last decorator
						// added becomes the outermost; any reflection failure becomes a
						// RuntimeException carrying only the message.
						Constructor<? extends Decorator> ctor = (Constructor<? extends Decorator>) Class
								.forName(decorator.className)
								.getConstructor(Component.class);
						mComponent = ctor.newInstance(mComponent);
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
		}
		// handle event at the end
		mComponent.onCreate(uiState.getDecorators());
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void removeDecorations(Decorators... decorators) {

		if (decorators.length > 0) {

			for (Decorators dec : decorators) {
				// Only uiState is updated; the chain held in mComponent is not unwrapped here, and
				// onClose goes to the outermost component once for the whole batch.
				uiState.removeDecorator(dec);
			}
			// handle event at the end
			mComponent.onClose();
			getActivity().supportInvalidateOptionsMenu();
		}

	}

	@Override
	public UndoDecorator getUndoDecorator() {
		// Resolved through the chain, so this is null when no Undo decorator is installed.
		return (UndoDecorator) mComponent
				.returnDecorator(Decorators.Undo);
	}

	@Override
	public Decorator returnDecorator(Decorators decorator) {
		// The base holds no decorator; chain lookups that fall through to here get null.
		return null;
	}

	@Override
	public void update(int curectTool) {
		// Base not update UI
	}

	@Override
	public int getCurectTool() {
		return 1;
	}

	@Override
	public SettingsState getuiState() {
		return uiState;
	}

	public Drawable getBackground() {
		return background;
	}

	public boolean isReady() {
		return ready;
	}

	@Override
	public Stack<Undoable> getUndos() {
		return undos;
	}

	public ScribbleProvider getProvider() {
		return provider;
	}

	public void setProvider(ScribbleProvider provider) {
		this.provider = provider;
	}

	public static class Builder {
		/**
		 * Filled by the chained setters and handed to the fragment unchanged by build.
		 */
		Bundle args;

		/**
		 * Starts from an empty Bundle; the Bundle constructor lets a caller extend existing
		 * arguments instead.
		 */
		public static final Builder create() {
			return new Builder(new Bundle());
		}

		public Builder(Bundle bundle) {
			args = bundle;
		}

		public CoreFragmentBase build() {
			CoreFragmentBase crf = new CoreFragmentBase();
			crf.setArguments(args);
			return crf;
		}

		public Builder canModify(boolean canModify) {
			this.args.putBoolean(EXTRA_CAN_MODIFY, canModify);
			return this;
		}

		public Builder newScribble(boolean newscribble) {
			this.args.putBoolean(EXTRA_NEW_SCRIBBLE, newscribble);
			return this;
		}

		// Pass images data by argument to the fragement
		public Builder scannedImages(String[] scannedImages) {
			this.args.putStringArray(EXTRA_SCANNED_IMAGES, scannedImages);
			return this;
		}

		public Builder fileName(String filename) {
			this.args.putString(EXTRA_FILENAME, filename);
			return this;
		}

		public Builder localThumsUri(String localUri) {
			this.args.putString(EXTRA_LOCAL_URI, localUri);
			return this;
		}

		public Builder serverUrl(String serverUrl) {
			this.args.putString(EXTRA_URL, serverUrl);
			return this;
		}
	}

	/**
	 * Implemented by the host activity or parent fragment, which onActivityCreated looks up and
	 * requires.
	 */
	public interface ScribbleProvider {
		public void onReadyOpen();

		/**
		 * Returns the path of the stored bytes; onActivityCreated later passes that path back to
		 * onLoadTempDoc.
		 */
		public String onSaveTempDoc(byte[] doc);

		public void onSave();

		/**
		 * The buffer is already sized to the saved byte count and is opened as-is once this
		 * returns; the boolean result is not checked here.
		 */
		public boolean onLoadTempDoc(byte[] doc, String tempDocPath);
		
		public boolean upButtonOnTabletPressed();

		public void setScribbleFullscreen(boolean fullscreen);

		public void setPresentationModeFullscreen(boolean fullscreen);

		public String getUrl();

		public void setUrl(String url);
	}

}

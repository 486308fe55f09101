package com.jalranix.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.jalranix.android.smartoffice.R;
import com.jalranix.android.smartoffice.dialogs.ErrorDialog;
import com.jalranix.android.smartoffice.dialogs.FatalErrorDialog;
import com.jalranix.android.smartoffice.secure.SecureFSSample;
import com.renvaren.tgv.TGVBase;
import com.renvaren.tgv.app.common.RequestExcelCellEditDialog;
import com.renvaren.tgv.app.common.RequestStringDialog;
import com.renvaren.tgv.lib.TGVCommand;
import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVError;
import com.renvaren.tgv.lib.TGVSecureFSRegister;
import com.renvaren.tgv.lib.app.TGVAppDocumentLoadedEvent;
import com.renvaren.tgv.lib.app.TGVAppEventListener;
import com.renvaren.tgv.lib.app.TGVAppFileInfoResultEvent;
import com.renvaren.tgv.lib.app.TGVAppFileProgressResultEvent;
import com.renvaren.tgv.lib.app.TGVAppInitCompleteEvent;
import com.renvaren.tgv.lib.app.TGVAppInitFailedCode;
import com.renvaren.tgv.lib.app.TGVAppInitFailedEvent;
import com.renvaren.tgv.lib.app.TGVAppRequestShutdownEvent;
import com.renvaren.tgv.lib.config.TGVConfig;
import com.renvaren.tgv.lib.config.TGVConfigKeyString;
import com.renvaren.tgv.lib.print.PrintInterface;
import com.renvaren.tgv.lib.request.TGVRequest;
import com.renvaren.tgv.lib.request.TGVRequestExcelCellEdit;
import com.renvaren.tgv.lib.request.TGVRequestListener;
import com.renvaren.tgv.lib.request.TGVRequestString;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The in-app office-document editor. The app starts it with ACTION_EDIT on a file:// URI; the
 * engine opens the file through the registered SecureFSSample, and saves it back to the same
 * path, where the app finds the change.
 */
public class DocumentEditorActivity extends TGVBase {

	private static final List<String> SUPPORTED_MIME_TYPES = Arrays.asList(
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"application/vnd.openxmlformats-officedocument.presentationml.presentation",
			"text/plain");

	private boolean editable;
	private String documentTitle;
	private int page;
	private int pages;

	public static boolean isSupportedMimeType(String mimeType) {
		return SUPPORTED_MIME_TYPES.contains(mimeType);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		File file = new File(getIntent().getData().getPath());
		documentTitle = file.getName();
		setTitle(documentTitle);
		// The engine reads and writes files through the registered file system; the document's
		// folder is its root.
		TGVSecureFSRegister.setSecureObject(new SecureFSSample(file.getParent() + "/"));
		setLocale();

		editable = Intent.ACTION_EDIT.equals(getIntent().getAction());
		TGVConfig config = TGVConfig.getInstance();
		config.setString(TGVConfigKeyString.Renvaren_settingsPath, getFilesDir().getAbsolutePath());
		config.setInt(TGVConfigKeyString.RenvarenConfig_docEditable, editable ? 1 : 0);
		config.setInt(TGVConfigKeyString.RenvarenConfig_allowSave, editable ? 1 : 0);
		// The app uploads the saved file itself when the editor returns.
		config.setInt(TGVConfigKeyString.RenvarenConfig_allowUpload, 0);
		config.setInt(TGVConfigKeyString.RenvarenConfig_allowClipboard, 1);
		config.setInt(TGVConfigKeyString.RenvarenConfig_printingSupported, new PrintInterface(this).printSupported ? 1 : 0);

		tgvApp.addAppEventListener(appListener);
		TGVRequest.getInstance().addRequestListener(requestListener);

		if (tgvApp.start(null, getIntent().getData(), this) != TGVCommandResult.COMMAND_QUEUED) {
			new FatalErrorDialog(this, R.string.renvaren_error_start).show();
		}
	}

	@Override
	protected void onDestroy() {
		tgvApp.removeAppEventListener(appListener);
		TGVRequest.getInstance().removeRequestListener(requestListener);
		super.onDestroy();
	}

	private void updateTitle() {
		if (pages > 0) {
			setTitle(getString(com.jalranix.android.R.string.so_editor_title_pages, documentTitle, page, pages));
		} else {
			setTitle(documentTitle);
		}
	}

	private static int initErrorMessage(TGVAppInitFailedCode code) {
		if (code == null) {
			return R.string.init_error_unknown;
		}
		switch (code) {
			case MEMORY:
				return R.string.init_error_memory;
			case THREADS:
				return R.string.init_error_threads;
			case LICENSE:
				return R.string.init_error_license;
			case APP:
				return R.string.init_error_app;
			default:
				return R.string.init_error_unknown;
		}
	}

	private final TGVRequestListener requestListener = new TGVRequestListener() {

		public void onRequestString(TGVRequestString request) {
			new RequestStringDialog(DocumentEditorActivity.this, TGVRequest.getInstance(), request).show();
		}

		public void onRequestExcelCellEdit(TGVRequestExcelCellEdit request) {
			new RequestExcelCellEditDialog(DocumentEditorActivity.this, TGVRequest.getInstance(), request).show();
		}
	};

	private final TGVAppEventListener appListener = new TGVAppEventListener() {

		public void onInitComplete(TGVAppInitCompleteEvent event) {}

		public void onInitFailed(TGVAppInitFailedEvent event) {
			new FatalErrorDialog(DocumentEditorActivity.this, initErrorMessage(event.getCode())).show();
		}

		/** Back, or the engine's own close: the document is saved, then the engine shut down. */
		public void onRequestShutdown(TGVAppRequestShutdownEvent event) {
			if (editable) {
				tgvApp.keyPress(TGVCommand.SAVE, 0);
			}
			if (!tgvApp.shutDown()) {
				finish();
			}
		}

		public void onFileProgressResult(TGVAppFileProgressResultEvent event) {}

		public void onDocumentLoaded(TGVAppDocumentLoadedEvent event) {}

		public void onDocumentClosed() {
			finish();
		}

		public void onFileInfoResult(TGVAppFileInfoResultEvent event) {}

		public void onSplashScreenDone() {}

		public void onTitleInfo(String title) {
			documentTitle = title;
			updateTitle();
		}

		public void onDocumentOnScreen(String title) {}

		public void onInlineTextEntry(boolean editValid, boolean softKeyboard, boolean forceSwitch) {
			if (editValid && softKeyboard) {
				viewGroup.showSoftKeyboard(false, forceSwitch);
			} else {
				viewGroup.hideSoftKeyboard();
			}
		}

		public void onScreenPagesChanged(int pageNumber, int nPages) {
			page = pageNumber;
			pages = nPages;
			updateTitle();
		}

		public void onError(TGVError error, boolean abort) {
			if (abort) {
				new FatalErrorDialog(DocumentEditorActivity.this, R.string.renvaren_error_start).show();
			} else {
				new ErrorDialog(DocumentEditorActivity.this, R.string.renvaren_error_start).show();
			}
		}

		public void onFatal() {
			new FatalErrorDialog(DocumentEditorActivity.this, R.string.error_msg_fatal).show();
		}

		public void onSetFullScreen(boolean fullScreen) {
			setFullScreen2(fullScreen);
		}

		public void onSetClipboardText(String text) {
			setClipboardText(text);
		}

		public void onStartActivityWithIntent(String url, boolean isMailto, String saveDir) {
			startActivityWithIntent(isMailto ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, url);
		}

		public void onSetRequestedOrientation(int androidOrientation) {
			setRequestedOrientation(androidOrientation);
		}

		public void onMenuItemSelected(int menuItemId) {}

		public void onUe2FileviewerViewChanged(int view) {}

		public void onUe2FileviewerTopbarStatusChanged(int visible) {}

		public void onUe2FileviewerDocEditStateChanged(int activated) {}
	};
}

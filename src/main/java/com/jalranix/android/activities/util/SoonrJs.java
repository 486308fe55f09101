/*
 * Is the Java object that page JavaScript calls; the javascript: URLs built here call back through
 * the name soonrInterface. invokeJs either loads a server path or evaluates an expression and
 * returns its value to calledFromJs under an id. "onload" then triggers a title bar request, and
 * other ids go to ButtonController.parseText. mobileActionResponse acts on an action result such
 * as dismiss, delete or update: it refreshes models, clears cache and closes the fragment.
 * handleQRCodeResponse downloads a QR image and offers four ways to use it. Methods marked
 * @JavascriptInterface run on the bridge thread, so UI work is posted with runOnUiThread.
 */
package com.jalranix.android.activities.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.jalranix.android.R;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.activities.NewScribbleFragment;
import com.jalranix.android.client.NetworkUtilities;
import com.jalranix.android.client.cache.CacheManager;
import com.jalranix.android.dialog.fragments.WebPageFragment;
import com.jalranix.android.model.ContainerModel;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.model.ViewerModel;
import com.jalranix.android.tasks.LoadModelTask;
import com.jalranix.android.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.Date;

public class SoonrJs {

	private static final String TAG = SoonrJs.class.getSimpleName();
	private ButtonController buttonController;
	private String serverUrlPrefix;
	private WebView webView;

	public SoonrJs(WebView webView, ButtonController buttonController,
			String serverUrl) {
		this.webView = webView;
		this.buttonController = buttonController;
		this.serverUrlPrefix = serverUrl;
	}
	
	private FilenameFilter qrCodeFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			// Matches any file whose name contains "qrcode", which covers both naming forms used
			// in handleQRCodeResponse.
			return filename.contains("qrcode");
		}
	};
	
	private void deleteQRCodeFileFromCache(File cacheDir){
		File[] files = cacheDir.listFiles(qrCodeFilter);
		// listFiles returns null when the folder does not exist yet
		if (files == null) return;
		for (File f : files){
			f.delete();
		}
	}
	
	@JavascriptInterface
	public void handleQRCodeResponse(final String userId, final String fileId, final String publicLink, final String fileName) {
		final Activity activity = buttonController.getActivity().getActivity();
		// Earlier QR images in the download folder on external storage are deleted before a new
		// one is fetched.
		final File cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), activity.getResources().getString(R.string.downloadFolderName));
		deleteQRCodeFileFromCache(cacheDir);
		// With no file name, the name is a timestamp; otherwise it is the name plus a suffix, so
		// "notes" becomes "notes_qrcode.png".
		final String QRfileName = (fileName == null) ? "qrcode_" + DateFormat.format("yyyyMMdd_hhmmss ", new Date()) + ".png" : fileName + "_qrcode.png";
		NetworkUtilities.downloadFileAsync(activity.getApplicationContext(), 
				createQrCodeGET(activity, "256", fileId, userId), "", QRfileName, false, null, new NetworkUtilities.DownloadFileAsyncInterface() {
					@Override
					public void fileDownloaded(final Uri file) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder build = new AlertDialog.Builder(activity);
								build.setTitle(R.string.qrcode_pick_option).setItems(R.array.qrcode_options, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Indexes follow the item order of R.array.qrcode_options:
										// 0 saves to the gallery, 1 sends an email with the public
										// link, 2 shares the image and 3 copies its URI.
										switch(which){
										case 0: saveQRGallery(QRfileName, file, activity); break;											
										case 1: sendEmail(file, activity, publicLink); break;
										case 2: shareQRCode(file, activity); break;
										case 3: copyToClipBoard(activity, file); break;
										}
									}
								});
								build.show();
							}
						});
					}
				});
	}

	/**
	 * Builds the server URL, the request path, then three query pairs named by the entries of
	 * R.array.qr_code_params, in order: user, size and file. With names a, b and c it appends
	 * "&a=USER&b=256&c=FILE".
	 */
	private String createQrCodeGET(final Context context, String size, String FileId, String userId) {
		StringBuilder url = new StringBuilder();
		url.append(Model.serverUrl);
		url.append(context.getString(R.string.qr_code_request));
		String[] params = context.getResources().getStringArray(R.array.qr_code_params);
		url.append("&").append(params[0]).append("=").append(userId).append("&")
		.append(params[1]).append("=").append(size).append("&")
		.append(params[2]).append("=").append(FileId);
		Log.v(TAG, url.toString());
		return url.toString();
	}

	private void saveQRGallery(String filename, Uri uri, Activity act){
		try {
			MediaStore.Images.Media.insertImage(act.getContentResolver(), uri.getPath(), filename, null);
			// A duration of 1 equals Toast.LENGTH_LONG.
			Toast.makeText(act, R.string.qr_save_message, 1).show();
		} catch (FileNotFoundException e) {
			Toast.makeText(act, R.string.qr_not_saved, 1).show();
			e.printStackTrace();
		}
	}

	private void sendEmail(Uri uri, Activity act, String publicLink) {
		Bundle extras = new Bundle();
		extras.putString(Intent.EXTRA_SUBJECT, act.getString(R.string.qr_email_subject));
		extras.putString(Intent.EXTRA_TEXT, act.getString(R.string.qr_email_text) + " " + publicLink);
		Intent chooser = Util.createFilteredChooser(act, Intent.ACTION_SEND, uri, "text/html", extras, "Send mail...");
		// A null chooser means no matching app was found, so a toast is shown instead.
		if (chooser != null) act.startActivity(chooser);
		else Toast.makeText(act, R.string.info_could_not_find_application, Toast.LENGTH_SHORT).show();
	}

	private void shareQRCode(Uri uri, Activity act) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("image/jpeg");
		sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
		act.startActivity(sharingIntent);
	}

	/**
	 * ClipboardManager and ClipData are used here as added in Honeycomb, hence the target API.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void copyToClipBoard(Activity act, Uri uri) {
		ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newUri(act.getContentResolver(), "URI", uri);
		clipboard.setPrimaryClip(clip);
	}

	@JavascriptInterface
	public void calledFromJs(String id, String text) {
		Log.i(TAG, "FROM JS : " + id + " = " + text);
		// On "onload", the page is asked for its title bar text. The expression yields undefined
		// when no Native object exists, and a value it returns comes back here under the id
		// "titlebar".
		if (id.equals("onload")) {
			invokeJs("titlebar", "(typeof Native !== 'undefined') ? Native.getTitlebar() : void(0)");
		} else {
			buttonController.parseText(id, text);
		}
	}
	
	@JavascriptInterface
	public void mobileActionResponse(String text) {
		Log.i(TAG, "mobileActionResponse: " + text);
		// Non-empty text is expected as "type,itemType,itemId", as built by
		// invokeMobileActionResponse. Empty text means the page has no action result, so the
		// onload path runs instead.
		if (!"".equals(text))
		{
			WebPageFragment webPageFragment = buttonController.getActivity();
			final String containerId = webPageFragment.getContainerId();
			final String fileId = webPageFragment.getFileId();
			final String viewerContextId = webPageFragment.getViewerContextId();
						
			final String[] response = text.split(",");
			
			if (response.length > 0) {
				// "dismiss" alone just closes the fragment. A "dismiss-" type without "deleted" or
				// "updated" only refreshes the container and leaves the page open.
				if ( "dismiss".equals( response[0] ) ) {
					Log.i(TAG, "dismiss page");
					buttonController.getActivity().finishFragment();
				}
				else if ( response[0].startsWith( "dismiss-" ) ) {
					Activity activity = webPageFragment.getActivity();
					if (containerId != null)
					{//refresh the container
						// Model reloads are posted to the UI thread because this method runs on
						// the bridge thread.
						activity.runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								ContainerModel cm = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(), 
										containerId);
								LoadModelTask loadTask = new LoadModelTask(cm);
								loadTask.execute();
							}
						});
					}
					// For example, "dismiss-deleted,item,123" clears the file's cache, reloads the
					// viewer and, if the tablet's second pane shows file 123, resets it before
					// closing. This branch reads response[1] and response[2], so it needs all
					// three fields.
					if ( response[0].contains( "deleted" ) ) {
						//delete (something)
						Log.i(TAG, "dismiss page and delete " + response[1] + " " + response[2]);
						if (fileId != null)
						{//remove cache
							CacheManager.removeAllCacheFiles(fileId, viewerContextId);
						}
						if (viewerContextId != null)
						{//refresh the viewer
							InterfaceModel ifModel = InterfaceModel.getInterfaceModel();
							if (ifModel != null && activity != null)
							{
								activity.runOnUiThread(new Runnable() {							
									@Override
									public void run() {
										ViewerModel vm = ViewerModel.getViewerModel(InterfaceModel.getInterfaceModel(),
												viewerContextId);
										LoadModelTask loadTask = new LoadModelTask(vm);
										loadTask.execute();
									}
								});
							}
						}						
						if (activity instanceof MainActivity)
						{//if the deleted item is shown in the second pane, reset the view
							MainActivity mainActivity  = (MainActivity) activity;
							if (mainActivity.getSecondPaneFragment() instanceof NewScribbleFragment)
							{
								NewScribbleFragment scribble = (NewScribbleFragment) mainActivity.getSecondPaneFragment();
								if (scribble.getFileId().equals(response[2]))
								{
									mainActivity.setDefaultBlankViewIfTablet();
									mainActivity.setFirstVisibleItem( -1 );//reset since we're deleting this item
								}
							}
						}
						buttonController.getActivity().finishFragment();
					} else if ( response[0].contains( "updated" ) ) {
						//refresh (something)
						Log.i(TAG, "dismiss page and update " + response[1] + " " + response[2]);
						if (activity != null)
						{
							activity.runOnUiThread(new Runnable() {							
								@Override
								public void run() {
									// For example, "dismiss-updated,container,42" reloads
									// container 42; an item type of "item" reloads that item
									// instead.
									if ("container".equals(response[1]))
									{
										ContainerModel cm = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(), 
												response[2]);
										LoadModelTask loadTask = new LoadModelTask(cm);
										loadTask.execute();
									}
									else if ("item".equals(response[1]))
									{
										ItemModel im = ItemModel.getItemModel(InterfaceModel.getInterfaceModel(),
												response[2]);
										LoadModelTask loadTask = new LoadModelTask(im);
										loadTask.execute();
									}
								}
							});
						}
						
						buttonController.getActivity().finishFragment();
					}
				}
				else if ( "confirmation".equals( response[0] ) ) {
					//confirmation box is up, don't do anything for now
					Log.i(TAG, "confirmation");
				}
			}
		}
		else //blank find out scope of page, if not called from onload
		{
			invokeJs("onload", "(typeof Native !== 'undefined') ? Native.onload() : void(0)");
		}
	}
	
	public void invokeMobileActionResponse(){
		Log.i(TAG, "invoking (typeof Native.actionResponseType === 'undefined') ? \"\" : (Native.actionResponseType() + \",\" + Native.actionResponseItemType() + \",\" + Native.actionResponseItemId())");
		// The page returns "type,itemType,itemId", or an empty string if Native.actionResponseType
		// is undefined, to mobileActionResponse.
		WebPageFragment.loadUrlOnUI(webView, buttonController.getActivity().getActivity(), "javascript:(function() { soonrInterface.mobileActionResponse(" +
				"(typeof Native.actionResponseType === 'undefined') ? \"\" : (Native.actionResponseType() + \",\" + Native.actionResponseItemType() + \",\" + Native.actionResponseItemId())" + "); })()");
	}
	
	/*
	 * When js thinks its done with a page
	 */
	@JavascriptInterface
	public void doneWithPage() {
		// This ends the capture of the texts that parseText adds to the fragment's view state.
		buttonController.getActivity().viewState.endViewStateCapture();
		Log.i(TAG, "JS DONE!");
	}

	/*
	 * If jsString is a quoted path starting with '/, load it as an internal page;
	 * otherwise evaluate it and report the result back under id.
	 */
	public void invokeJs(String id, String jsString) {
		Log.i(TAG, "invoking " + jsString);
				
		// For example, "'/files/1'" has its quotes stripped and loads serverUrlPrefix +
		// "/files/1".
		if (jsString.startsWith("'/")) {
			String url = jsString.substring(1, jsString.length() - 1);
			WebPageFragment.loadUrlOnUI(webView, buttonController.getActivity().getActivity(), serverUrlPrefix + url);
		} else {
			// A trailing ":selected" is removed before evaluation, so "Page.next():selected" runs
			// "Page.next()".
			if (jsString.endsWith(":selected"))
				jsString = jsString.substring(0, jsString.length() - ":selected".length());
			// The id is placed in double quotes, and the expression's value becomes the second
			// argument of calledFromJs.
			WebPageFragment.loadUrlOnUI(webView, buttonController.getActivity().getActivity(), "javascript:(function() { soonrInterface.calledFromJs(\"" + id + "\"," + jsString + "); })()");
		}
	}

	@JavascriptInterface
	public void closeWebView() {
		// Lets page JavaScript close the fragment the same way the dismiss responses do.
		buttonController.getActivity().finishFragment();
	}

}

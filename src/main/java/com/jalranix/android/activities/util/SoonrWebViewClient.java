/*
 * Acts as the WebViewClient for a WebPageFragment's WebView and turns custom URL schemes into
 * native actions: saving images, bar control, contact and picture pickers, alert and confirm
 * dialogs, and page flips. Other http URLs that lack mobileapp=true are reloaded with that flag
 * added. onPageStarted and onPageFinished record the fragment's current URL and loaded flag and
 * show or hide the progress view. On finish they also restart the fragment's ViewState capture and
 * call soonrJs. In the signup, forgot-password and action modes, certain URLs close the fragment
 * through finishFragment, which first invalidates and queues for preload the model of the
 * fragment's file.
 */
package com.jalranix.android.activities.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.dialog.fragments.WebPageFragment;
import com.jalranix.android.dialog.fragments.WebPageFragment.Mode;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;
import com.jalranix.android.model.Model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;

public class SoonrWebViewClient extends WebViewClient{

	private final SoonrJs soonrJs;
	private final WebPageFragment webPageFragment;
	private final ButtonController buttonController;
	private static final String LOG_TAG = SoonrWebViewClient.class.getSimpleName();
	/**
	 * Static, so image downloads started by any instance of this client run one at a time.
	 */
	private static Object lock = new Object();
	
	/**
	 * Fetched from the fragment on the first page start that is not in signup mode; onPageFinished
	 * hides it only once it has been fetched.
	 */
	private View progressView = null;
	
	 /**
	  * Joins the lines returned by readLine, so line breaks are dropped. On an IOException it
	  * returns whatever was read so far. The stream is always closed, even when reading fails.
	  */
	 public String convertStreamToString(InputStream is) {
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        try {
	            while ((line = reader.readLine()) != null) {
	                sb.append(line);
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            try {
	                is.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        return sb.toString();
	    }
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
	    super.onReceivedError(view, errorCode, description, failingUrl);
	    Log.e(LOG_TAG, "onReceivedError: failingUrl=" + failingUrl + " errorCode: " + errorCode + " description: " + description);
	    String desiredUrl = failingUrl;
	    if (!desiredUrl.contains("mobileapp=true")){
    		desiredUrl = failingUrl.concat(failingUrl.contains("?") ? "&mobileapp=true" : "?mobileapp=true");
    	}
	    if (desiredUrl.equals(failingUrl)){
	    
	    	String error = convertStreamToString(view.getResources().openRawResource(R.raw.error));
	    	
	    	// Uses the fragment's own buttonController field, not the one passed to this client.
	    	webPageFragment.buttonController.hideBars();
	    	
    		view.loadData(error, "text/html", "utf-8");
    	} else {
    		view.loadUrl(desiredUrl);
    	}
	}
	
	public SoonrWebViewClient(SoonrJs javaScriptObj, WebPageFragment webPageActivity, ButtonController buttonController){
		soonrJs = javaScriptObj;
		webPageFragment = webPageActivity;
		this.buttonController = buttonController;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
	    super.onPageStarted(view, url, favicon);
	    Log.d(LOG_TAG, "start loading " + url);
	    // Marked not loaded until onPageFinished sets the flag again for the URL that finished.
	    webPageFragment.currentUrl = url;
	    webPageFragment.currentUrlLoaded = false;
	    if (webPageFragment.getPageMode() == Mode.SIGNUP){
	    	// In signup mode, a redirect to login.jsp ends the flow; a username parameter in that
	    	// URL means the signup succeeded.
	    	if (url.contains("login.jsp")){
	    		
	    		//check if they signed up or not
				int index = url.indexOf("username=");
			    if (index > -1){
			    	// The offset 9 skips "username=" itself, and everything after it, including
			    	// any later parameters, is kept. For example, "login.jsp?username=bob" yields
			    	// "bob".
			    	String success = url.substring(index + 9);
					Log.d(LOG_TAG, "Username after successfull signup: " + success);
					//Return data to account activity
					Intent data = new Intent();
					data.putExtra("signup", success);
					webPageFragment.getActivity().setResult(Activity.RESULT_OK, data);
				} else {
					webPageFragment.getActivity().setResult(Activity.RESULT_CANCELED);
				}
				//close activity
				finishFragment();
	    	}
	    } else if (webPageFragment.getPageMode() == Mode.FORGOT_PASSWORD){
	    	// Returns right after closing, so the progress view is never shown for this URL.
	    	if(url.contains("Login")){
	    		//TODO: check if message has been set here - then update
	    		finishFragment();
	    		return;
	    	}
	    }
	    // In action mode, a URL with action=40 closes the fragment, and so does a list.jsp URL
	    // unless remote access is on; in every mode except signup, other URLs show the progress
	    // view.
	    if(webPageFragment.getPageMode() == Mode.ACTION
	    		&& (url.contains("action=40") || (url.contains("list.jsp") && !webPageFragment.isRemoteAccess()))){
	    	finishFragment();
	    } else if(webPageFragment.getPageMode() != Mode.SIGNUP){
	    	if (progressView == null){
	    		progressView = webPageFragment.getProgressBar();
	    	}
	    	progressView.setVisibility(View.VISIBLE);
	    }
	}
	
	@Override
	public void onPageFinished(WebView view, String url)
	{
		Log.d(LOG_TAG, "Page finished loading. Url: " + url);
	    
	    webPageFragment.currentUrl = url;
	    webPageFragment.currentUrlLoaded = true;
	    // Restarting the capture clears anything collected for the previous page, and
	    // buttonController becomes the callback that receives the new data.
	    webPageFragment.viewState.startViewStateCapture(buttonController);
	    soonrJs.invokeMobileActionResponse();
	    super.onPageFinished(view, url);
	    
	    if (webPageFragment.getPageMode() != Mode.SIGNUP && progressView != null){
	    	progressView.setVisibility(View.GONE);
	    }
	}
	
	/**
	 * Absolute http(s) URLs are returned unchanged. A leading "/" is dropped and the rest appended
	 * to Model.serverUrl, so "/del.jsp" becomes serverUrl + "del.jsp". Anything else is run as
	 * script, so "cancel()" becomes "javascript:cancel()".
	 */
	private String fixUrl(String url){
		if (!url.startsWith("http")){
			if (url.startsWith("/")){
				url = Model.serverUrl + url.substring(1);
			} else {
				url = "javascript:"+url;
			}
		}
		return url;
	}
	
	@Override
	public void onLoadResource(WebView view, String url) {
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d(LOG_TAG, "Override check : " + url);
	    
		// Returning true stops the WebView from loading the URL itself; unknown schemes and http
		// URLs that already carry the flag return false.
		boolean handled = false;
		
		if(url.startsWith("save-image:")){
			// A malformed address throws MalformedURLException, an IOException, which the catch
			// below ignores; the URL still counts as handled.
			String theUrlStr = url.substring("save-image:".length());
			try {
				final URL theUrl = new URL(theUrlStr);
				
				// Toasts are posted through the view's handler so they run on the UI thread, while
				// the download runs on a new thread.
				final Handler handler = view.getHandler();
				Runnable r = new Runnable(){
					public void run(){
						try {
							//Toast
							handler.post(new Runnable(){
								public void run(){
									CharSequence text = "Downloading image to photo gallery";
									int duration = Toast.LENGTH_SHORT;
									
									Toast toast = Toast.makeText(view.getContext(), text, duration);
									toast.show();
								}
							});	
							
							//Do work
							synchronized(lock){
								InputStream inputStream = theUrl.openStream();   // download the file		
								// decodeStream returns null for data it cannot decode, which leads
								// to the failure toast below.
								Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
									
								inputStream.close();
								if (bitmap != null){
									ContentValues values = new ContentValues();
									values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
									// Inserts a new MediaStore row typed image/jpeg, then writes
									// the bitmap into it as a JPEG at quality 70.
									Uri uri = view.getContext().getContentResolver()
									   .insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
									OutputStream outstream =view.getContext().getContentResolver()
										   .openOutputStream(uri);
										
									bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outstream);
									outstream.flush();
									outstream.close();
									// Frees the pixel memory once the JPEG has been written.
									bitmap.recycle();
								} else {
									handler.post(new Runnable(){
										public void run(){
											CharSequence text = "Could not add image to to gallery";
											int duration = Toast.LENGTH_SHORT;
											
											Toast toast = Toast.makeText(view.getContext(), text, duration);
											toast.show();
										}
									});	
								}
							}
						} catch (Exception e) {
							// Any exception from the download, decode or write ends in the same
							// failure toast.
							handler.post(new Runnable(){
								public void run(){
									CharSequence text = "Could not add image to to gallery";
									int duration = Toast.LENGTH_SHORT;
									
									Toast toast = Toast.makeText(view.getContext(), text, duration);
									toast.show();
								}
							});	
						}
					}
				};
				new Thread(r).start();
			} catch (IOException e) {}
			handled = true;
		} else if(url.startsWith("native:")){
		    // Each check is a separate substring test, so one native: URL can trigger several of
		    // these actions.
		    if(url.contains("hide-bars")){
		    	buttonController.hideBars();
		    }
		    if(url.contains("toggle-bars")){
		    	buttonController.enableBars();
		    }
		    if(url.contains("back")){
		    	view.loadUrl(Model.serverUrl + "iphone");
		    }
		    if (url.contains("refresh-controls")){
		    	// The capture is restarted before the Native.* scripts run, so their results go
		    	// into a cleared map. The doneWithPage call is sent last, and the tab bar is
		    	// skipped in action mode.
		    	webPageFragment.viewState.startViewStateCapture(buttonController);
				//re initialize interface
				soonrJs.invokeJs("onload","Native.onload()");
				soonrJs.invokeJs("titlebar","Native.getTitlebar()");
				soonrJs.invokeJs("navigation","Native.getNavigation()");
				if (webPageFragment.getPageMode() != Mode.ACTION){
					soonrJs.invokeJs("tabbar","Native.getTabbar()");
				}
				soonrJs.invokeJs("segmentation-up","Native.getSegmentationUp()");
				soonrJs.invokeJs("done","soonrInterface.doneWithPage()");
		    }
			handled = true;
		} else if(url.startsWith("contacts:")){
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			// The whole URL is kept as the callback code; the picked contact comes back to the
			// fragment with request code 42.
			webPageFragment.setContactCallbackCode(url);
			webPageFragment.startActivityForResult(intent, 42);
			handled = true;
		} else if(url.startsWith("flipr:") || url.startsWith("flipl:")){
			// "flipr:" and "flipl:" are both 6 characters long, so one substring serves both. For
			// example, "flipl:list.jsp" loads serverUrl + "list.jsp".
			view.loadUrl(Model.serverUrl + url.substring("flipr:".length()));
			handled = true;
		} else if(url.startsWith("slide-menu:")){
			//Slide menu links are consumed without further action
			handled = true;
		} else if(url.startsWith("upload-image")){
						// The picked image comes back to the fragment with request code 43, and
						// this URL is kept as its callback code.
						webPageFragment.setPicturePickerCallbackCode(url);
						webPageFragment.startActivityForResult(new Intent(Intent.ACTION_PICK, 
								MediaStore.Images.Media.INTERNAL_CONTENT_URI), 43);
						handled = true;
		} else if (url.startsWith("alert:")){
			// The part after "alert:" (6 characters) is split on "]", and each part's leading
			// character is dropped, so three bracketed parts are expected. For example,
			// "alert:[Hi][Body][ok:doIt()" gives the title "Hi", the message "Body" and the action
			// "ok:doIt()".
			String content = url.substring(6, url.length());
			String[] array = content.split("]");
			
			String title = URLDecoder.decode(array[0].substring(1));
			String message = URLDecoder.decode(array[1].substring(1));
			String okAction = URLDecoder.decode(array[2].substring(1));
			
			// The label before the first colon is dropped; with no colon, indexOf gives -1, so the
			// whole action is kept, e.g. "ok:doIt()" becomes "javascript:doIt()".
			okAction = "javascript:" + okAction.substring(okAction.indexOf(":")+1);
			
			final String okActionJs = okAction;
				
			AlertDialog aDialog = new AlertDialog.Builder(view.getContext())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						view.loadUrl(okActionJs);
					}
				}).create();
			aDialog.show();

			handled = true;
		} else if(url.startsWith("confirm:")){
			// Same layout as alert: but with four parts, where the yes and no parts are
			// "label:target". For example, "[Delete?][Sure][Yes:/del.jsp][No:cancel()" shows a Yes
			// button that loads serverUrl + "del.jsp" and a No button that runs
			// javascript:cancel().
			String content = url.substring(8, url.length());
			String[] array = content.split("]");
			
			String title = URLDecoder.decode(array[0].substring(1));
			String message = URLDecoder.decode(array[1].substring(1));
			String yesAction = URLDecoder.decode(array[2].substring(1));
			String noAction = URLDecoder.decode(array[3].substring(1));
			
			String yes = yesAction.substring(0, yesAction.indexOf(":"));
			String yesFix = fixUrl(yesAction.substring(yesAction.indexOf(":")+1, yesAction.length()));
		
			String no = noAction.substring(0, noAction.indexOf(":"));
			String noFix = fixUrl(noAction.substring(noAction.indexOf(":")+1, noAction.length()));
			
			
			final String yesActionJs = yesFix;
			final String noActionJs = noFix;
			
			AlertDialog aDialog = new AlertDialog.Builder(view.getContext())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(yes,
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						view.loadUrl(yesActionJs);
					}
				})
			.setNegativeButton(no,
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						view.loadUrl(noActionJs);
					}
				})
				.create();
			aDialog.show();

			handled = true;
		} else if (url.startsWith("http") && !url.contains("mobileapp=true")){
			// A "?" already in the URL decides whether the flag is added with "&" or "?".
			view.loadUrl(url.concat(url.contains("?") ? "&mobileapp=true" : "?mobileapp=true"));
			handled = true;
		}
		
		return handled;
	}
	
	/**
	 * When the fragment has a file id, that file's ItemModel is invalidated and, if the
	 * application is an AndroidApplication, the id is queued for menu preload. The fragment is
	 * then dismissed if it shows as a dialog, or its activity is finished. Nothing is closed when
	 * the fragment is no longer added.
	 */
	private void finishFragment(){
		if (webPageFragment.getFileId() != null){
			//invalidate the page
			ItemModel.getItemModel(InterfaceModel.getInterfaceModel(),webPageFragment.getFileId()).invalidateModel(false);
			if(webPageFragment.getActivity().getApplication() instanceof AndroidApplication){
		    	//add it to the list of menu to preload
		    	AndroidApplication app = (AndroidApplication) webPageFragment.getActivity().getApplication();
		    	app.addMenuToPreload(webPageFragment.getFileId());
		    }
		}
		
		//close activity
		if (webPageFragment.isAdded()) {
			if (webPageFragment.getShowsDialog()){
				webPageFragment.dismiss();
			} else {
				webPageFragment.getActivity().finish();
			}
		}
	}
	
	@SuppressLint("NewApi") @Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
			// Every SSL error cancels the load without asking the user.
			handler.cancel();
        }
}

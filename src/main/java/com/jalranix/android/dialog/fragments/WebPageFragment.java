package com.jalranix.android.dialog.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.activities.util.ButtonController;
import com.jalranix.android.activities.util.SoonrJs;
import com.jalranix.android.activities.util.SoonrWebViewClient;
import com.jalranix.android.activities.util.ViewState;
import com.jalranix.android.model.ItemModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebPageFragment extends DialogFragment {
	public static final String LOG_TAG = WebPageFragment.class
			.getSimpleName();
	public static final int CONTACTPICKRESULT = 42;
	public static final int PICTUREPICKRESULT = 43;
	public static Map<String, String> headers = new HashMap<String, String>(1);

	public ViewState viewState;

	public String currentUrl;
	public boolean currentUrlLoaded;
	public ButtonController buttonController = null;
	private WebView webView;
	private String contactCallbackCode;
	private String picturePickerCallbackCode;
	ItemModel itemModel;
	private TableLayout topBar;
	String fullUrl;

	private String fileId, containerId, viewerContextId;

	private boolean isRemoteAccess;

	private ProgressBar progressView;

	boolean isLoaded = false;

	private Mode pageMode = Mode.UNKNOWN;

	public static enum Mode {
		UNKNOWN, SIGNUP, ACTION, FORGOT_PASSWORD
	}

	static {
		headers.put("X-Native-Protocol-Version",
				String.valueOf(Model.protocolVersion));
	}

	public static WebPageFragment newInstance(Bundle b) {
		WebPageFragment viewer = new WebPageFragment();

		Bundle args = new Bundle();
		args.putAll(b);

		viewer.setArguments(args);

		return viewer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setUpWebView();

		buttonController = new ButtonController(this, topBar, webView, null,
				null);

		viewState = new ViewState();

		final SoonrJs javaScriptObj = new SoonrJs(webView, buttonController,
				Model.serverUrl);

		buttonController.setJs(javaScriptObj);

		webView.addJavascriptInterface(javaScriptObj, "soonrInterface");

		webView.addJavascriptInterface(new IJavascriptHandler(), "cpjs");

		webView.setWebViewClient(new SoonrWebViewClient(javaScriptObj, this,
				buttonController));

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {
				new AlertDialog.Builder(getActivity()).setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false)
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										result.cancel();
									}
								}).create().show();
				return true;
			}
		});

		this.fullUrl = prepareRequestURl();

		if (savedInstanceState == null) {
			Log.i(LOG_TAG, "load boot URL = " + fullUrl);
			loadUrlOnUI(webView, getActivity(), this.fullUrl);
		} else {
			webView.restoreState(savedInstanceState);
			if (savedInstanceState.containsKey("currentUrl")) {

				this.currentUrl = savedInstanceState.getString("currentUrl");

			}
			if (savedInstanceState.containsKey("currentUrlLoaded")) {

				this.currentUrlLoaded = savedInstanceState
						.getBoolean("currentUrlLoaded");
			}
			if (savedInstanceState.containsKey("contactsCallback")) {
				this.contactCallbackCode = savedInstanceState
						.getString("contactsCallback");

			}
			if (savedInstanceState.containsKey("pictureCallback")) {
				this.picturePickerCallbackCode = savedInstanceState
						.getString("pictureCallback");
			}

		}

	}

	private String prepareRequestURl() {
		String fullUrl = "";
		Bundle b = getArguments();

		if (b.containsKey("signup")) {
			fullUrl = getString(R.string.signupUrlMobile);
			Log.d(LOG_TAG, "Loading signup page");
			setPageMode(Mode.SIGNUP);
		} else if (b.containsKey("forgot_password")) {

			final AndroidApplication app = (AndroidApplication) this
					.getActivity().getApplication();

			switch (app.getDeviceType()) {
			case Mobile: {
				fullUrl = getString(R.string.forgotPasswordUrlMobile);
				break;
			}
			case Tablet: {
				fullUrl = getString(R.string.forgotPasswordUrlTablet);
				break;
			}
			default:
				break;

			}
			Log.d(LOG_TAG, "Loading forgot password page");
			setPageMode(Mode.FORGOT_PASSWORD);
		} else if (b.containsKey("url")) {

			fullUrl = b.getString("url");

			if (fullUrl.contains("view=remote")) {
				isRemoteAccess = true;
			}

			fullUrl = fullUrl.concat("&mobileapp=true");
			setPageMode(Mode.ACTION);
		}

		if (b.containsKey("fileId")) {
			fileId = b.getString("fileId");
		}

		if (b.containsKey("containerId")) {
			containerId = b.getString("containerId");
		}

		if (b.containsKey("viewerContextId")) {
			viewerContextId = b.getString("viewerContextId");
		}

		return fullUrl;
	}

	private void setUpWebView() {

		WebSettings webSettings = webView.getSettings();

		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(true);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setSupportZoom(false);
		webSettings.setUserAgentString("-x-native-app-version-iphone-applewebkit/");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.main, null);

		this.progressView = (ProgressBar) view.findViewById(R.id.progress_bar);

		this.webView = (WebView) view.findViewById(R.id.webview);

		this.webView.clearSslPreferences();

		this.webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP
						&& event.getEventTime() - event.getDownTime() < 1000) {
					buttonController.enableBars();
				}
				return false;
			}
		});

		topBar = (TableLayout) view.findViewById(R.id.topBar);
		Dialog dlg = this.getDialog();

		if (null != dlg) {
			dlg.setCanceledOnTouchOutside(true);
		}
		Log.d(LOG_TAG, "onCreateView: success "
				+ Boolean.toString(view != null));

		return view;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
		outState.putString("currentUrl", currentUrl);
		outState.putBoolean("currentUrlLoaded", currentUrlLoaded);
		if (contactCallbackCode != null) {
			outState.putString("contactsCallback", contactCallbackCode);
		}
		if (picturePickerCallbackCode != null) {
			outState.putString("pictureCallback", picturePickerCallbackCode);
		}
		outState.putBoolean("loaded", isLoaded);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onResume() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onResume();
		}
		super.onResume();
		Log.d(LOG_TAG, "onResume");
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onPause();
		}
		Log.d(LOG_TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(LOG_TAG, "onStop");
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		FragmentActivity activity = getActivity();
		if (activity instanceof MainActivity) {
			((MainActivity) activity).onWebPageActivityFinished();
		}

	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			webView.loadUrl("javascript:Native.orientationChange(90)");
		}

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			webView.loadUrl("javascript:Native.orientationChange(0)");
		}

	}

	/**
	 * Fires when contact selected or image selected
	 */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case (CONTACTPICKRESULT): {
			if (resultCode == Activity.RESULT_OK) {
				String callback = contactCallbackCode.substring("contacts:"
						.length());
				String callbackMethod = ButtonController.getValue(callback,
						"callback", "");
				String type = ButtonController.getValue(callback, "type",
						"email");
				Uri contactData = data.getData();
				String id = contactData.getLastPathSegment();
				// perform call to contact database

				Cursor addr = null;

				if (type.equals("email")) {

					addr = getActivity().getContentResolver().query(
							ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", //
							new String[] { id }, null);
				}

				if (type.equals("phone")) {

					addr = getActivity()
							.getContentResolver()
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", //
									new String[] { id }, null);
				}

				try {
					if (addr == null) {
						throw new NullPointerException(
								"Address book is empty");
					}

					final int nameIdx = addr
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
					
					final int emailIdx = addr
							.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

					final int phoneIdx = addr
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

					final int emailTypeIdx = addr
							.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
					
					List<String> emailTypes = new ArrayList<String>();
					List<String> emails = new ArrayList<String>();
					List<String> names = new ArrayList<String>();

					while (addr.moveToNext()) {

						String name = addr.getString(nameIdx);
						String result;
						
						if (type.equals("email")) {
						    result = addr.getString(emailIdx);
						} else {
						    result = addr.getString(phoneIdx);
						}

						final String customLabel = addr
								.getString(addr
										.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));

						final int emailTypeValue = addr.getInt(emailTypeIdx);

						final String emailType = ContactsContract.CommonDataKinds.Email.getTypeLabel(
								getResources(), emailTypeValue, customLabel).toString();

						emailTypes.add(emailType);
						emails.add(result);
						names.add(name);

					}

					addr.close();

					if (emails.size() > 1) {
						List<String> alist = new ArrayList<String>();
						for (int i = 0; i < emails.size(); i++) {
							alist.add(emailTypes.get(i) + ": " + emails.get(i));
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setTitle(R.string.dialog_pick_contact);
						final LayoutInflater factory = LayoutInflater
								.from(getActivity());
						final View content = factory.inflate(
								R.layout.contact_picker_dialog, null);

						final ListView lv = (ListView) content
								.findViewById(R.id.list);

						lv.setAdapter(new ArrayAdapter<String>(getActivity(),
								R.layout.contact_picker_item, alist) {

							class ContactItemHolder {
								public TextView labelView;

								public ContactItemHolder(View convertView) {
									labelView = (TextView) convertView
											.findViewById(R.id.contact_label);
								}
							}

							@Override
							public View getView(int position,
									View convertView, ViewGroup parent) {

								final String item = getItem(position);

								ContactItemHolder itemHolder = null;

								if (convertView == null) {

									convertView = ((LayoutInflater) getContext()
											.getSystemService(
													Context.LAYOUT_INFLATER_SERVICE))
											.inflate(
													R.layout.contact_picker_item,
													null);

									itemHolder = new ContactItemHolder(
											convertView);

									convertView.setTag(itemHolder);

								} else {
									itemHolder = (ContactItemHolder) convertView
											.getTag();
								}

								if(item != null && itemHolder.labelView != null) {
									
									final TextView lView = itemHolder.labelView;
									
									if(lView != null) {
										
										lView.
										setText(item);
										
									}
									
								}
								
									return super.getView(position, convertView, parent);
									
								}

							});

							lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

							builder.setView(content);
							final AlertDialog alert = builder.create();
							lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									alert.dismiss();
									String request = "javascript:contact_name =\""

											+ androidJavascriptEscape(names
													.get(position))
											+ "\";"
											+ "contact_property=\""
											+ androidJavascriptEscape(emails
													.get(position)) + "\";"
											+ callbackMethod + ";";

									webView.loadUrl(request);
									Log.i(LOG_TAG, contactCallbackCode);

								}
							});
							alert.show();
						} else {
							String request = "javascript:contact_name =\""
									+ androidJavascriptEscape(names.get(0))
									+ "\";" + "contact_property=\""
									+ androidJavascriptEscape(emails.get(0))
									+ "\";" + callbackMethod + ";";

							webView.loadUrl(request);
							Log.i(LOG_TAG, contactCallbackCode);
						}

					} catch (Exception e) {

						Context context = getActivity()
								.getApplicationContext();

						int duration = Toast.LENGTH_SHORT;

						Toast toast = Toast.makeText(context,
								R.string.contact_no_mail, duration);
						toast.show();

					}

				}
			
		}
			
			break;

		case (PICTUREPICKRESULT): {
			if (resultCode == Activity.RESULT_OK) {

				Uri selectedImage = data.getData();

				String callback = picturePickerCallbackCode
						.substring("upload-image:".length());

				String callbackMethod = ButtonController.getValue(callback,
						"callback", "");

				// parse the callback params

				String type = ButtonController.getValue(callback, "type",
						"library");

				String rcid = ButtonController.getValue(callback, "rcid", "");

				String folderId = ButtonController.getValue(callback,
						"folder-id", "");

				String maxSize = ButtonController.getValue(callback, "size", "");

				String unique = ButtonController.getValue(callback, "unique",
						"");

				String jsessionid = ButtonController.getValue(callback,
						"JSESSIONID", "");

				if (jsessionid.equals("")) {
					jsessionid = ButtonController.getValue(callback,
							"jsessionid", "");
				}

				Log.i(LOG_TAG, jsessionid.equals("") ? "no session id"
						: "session id received");

			}
		}
			break;

		default:
			break;

		}

	}

	private String androidJavascriptEscape(String rawString) {
		if (rawString == null) {
			return null;
		}

		StringBuilder result = new StringBuilder(rawString.length());
		for (int i = 0; i < rawString.length(); i++) {
			char ch = rawString.charAt(i);
			if ('0' <= ch && ch <= '9' || 'a' <= ch && ch <= 'z'
					|| 'A' <= ch && ch <= 'Z') {
				result.append(ch);
			} else if (ch < 0x10) {
				result.append("\\u000").append(Integer.toHexString(ch));
			} else if (ch < 0x100) {
				result.append("\\u00").append(Integer.toHexString(ch));
			} else if (ch < 0x1000) {
				result.append("\\u0").append(Integer.toHexString(ch));
			} else {
				result.append("\\u").append(Integer.toHexString(ch));
			}
		}
		return result.toString();
	}

	@Override
	public void onDestroy() {

		if (webView != null) {
			webView.destroy();
		}

		super.onDestroy();
	}

	public void finishFragment() {
		if (isAdded()) {
			if (getShowsDialog()) {
				this.dismiss();
			} else {
				this.getActivity().finish();
			}
		}
	}

	final class IJavascriptHandler {
		/**
		 * 
		 * Listener for input fields, pops keyboard automatically
		 * 
		 * 
		 */

		@JavascriptInterface
		public void sendToAndroid(String text) {
			if (text.equals("true")) {
				final Activity activity = getActivity();
				if (activity != null) {
					final Handler handler = new Handler(activity.getMainLooper());
					final long delay = 1000; // in ms

					handler.postDelayed(new Runnable() {
				        @Override
				        public void run()
				        {
				        	InputMethodManager mgr = (InputMethodManager) activity
				    				.getSystemService(Context.INPUT_METHOD_SERVICE);
				    		// webview does not track user focus when keyboard
				    		// appears, do it manually
				    		mgr.showSoftInput(webView,
				    				InputMethodManager.SHOW_IMPLICIT);
				    		
				        }
				    }, delay);
					
				}

				
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public static void loadUrlOnUI(final WebView webView, Activity act,
			final String url) {
		act.runOnUiThread(new Runnable() {
			public void run() {
				if (Util.isFroyoAndHigher()) {
					webView.loadUrl(url, WebPageFragment.headers);
				} else {
					webView.loadUrl(url);
				}
			}
		});
	}

	public void setContactCallbackCode(String url) {
		this.contactCallbackCode = url;
	}

	public void setPicturePickerCallbackCode(String url) {
		this.picturePickerCallbackCode = url;
	}

	public void setPageMode(Mode pageMode) {
		this.pageMode = pageMode;
	}

	public Mode getPageMode() {
		return pageMode;
	}

	public boolean isRemoteAccess() {
		return this.isRemoteAccess;
	}

	public ProgressBar getProgressBar() {
		return progressView;
	}

	public String getFileId() {
		return this.fileId;
	}

	public String getContainerId() {
		return this.containerId;
	}

	public String getViewerContextId() {
		return this.viewerContextId;
	}
}

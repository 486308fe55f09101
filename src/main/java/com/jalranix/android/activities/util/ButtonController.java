/*
 * Drives a WebView page's native top bar from text the page's JavaScript sends back. SoonrJs
 * passes each id/text pair to parseText, which stores it in the fragment's view state and, for the
 * "titlebar" id, rebuilds the title, left and right buttons on the UI thread. Button clicks and
 * clickBack run page commands through the SoonrJs set with setJs, so setJs must be called before
 * any button is clicked. onViewStateFinished hides the bars when no texts were captured, and
 * hiding or showing the bars also switches the WebView's zoom controls.
 */
package com.jalranix.android.activities.util;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jalranix.android.R;
import com.jalranix.android.dialog.fragments.WebPageFragment;

import java.util.Map;

public class ButtonController implements ViewStateFinishedCallback {
	private TableLayout topBar;
	private SoonrJs js;
	/**
	 * True while the top bar is shown with zoom disabled; enableBars and hideBars change WebView
	 * settings only when this flag actually flips.
	 */
	private boolean barsEnabled = true;
	/**
	 * True only when the last title bar text had a back value; clickBack acts only then.
	 */
	private boolean leftIsBack = true;
	/**
	 * Command of the current left button; it is read at click time, so it always reflects the
	 * latest title bar text.
	 */
	private WebCommand leftCommand = null;
	private WebPageFragment activity;
	private WebView webView;
	boolean fullscreen = false;
	boolean marginsSet = true;

	public ButtonController(WebPageFragment activity, TableLayout topBar,
			WebView wv, TableLayout bottomBar, TableLayout segmentBar) {
		this.topBar = topBar;
		this.webView = wv;
		this.activity = activity;
	}

	public WebPageFragment getActivity() {
		return activity;
	}

	private static String getValue(String line, String key) {
		return getValue(line, key, "");
	}
	
	/**
	 * Reads a value written as key[value]: it finds "key[", then the next "]", and returns the
	 * text between them. For example, with line "title[Home]left[Back:goBack()]" and key "left",
	 * it returns "Back:goBack()". If the key is absent or no "]" follows it, def is returned.
	 */
	public static String getValue(String line, String key, String def) {
		int p = line.indexOf(key + "[");
		if (p != -1) {
			int p2 = line.indexOf("]", p);
			if (p2 >= p) {
				def = line.substring(p + key.length() + 1, p2);
			}
		}
		return def;
	}

	/**
	 * Splits at the first colon, passing the part before it as the name and the rest as the
	 * command. For example, "Back:goBack()" gives name "Back" and command "goBack()". Text without
	 * a colon, including an empty string, gives NOCOMMAND.
	 */
	private static WebCommand getCommand(String s) {
		int p = s.indexOf(":");
		return (p == -1) ? WebCommand.NOCOMMAND : WebCommand.create(s.substring(0, p), s.substring(p + 1, s.length()), "");
	}

	/**
	 * Cuts s to at most size characters; a 20-character name with size 15 keeps its first 15.
	 */
	private static String lim(String s, int size) {
		return (s.length() > size) ? s.substring(0, size) : s;
	}
	
	/**
	 * Every pair is stored in the view state before any id-specific handling, so ids other than
	 * "onload" and "titlebar" are only recorded.
	 */
	public void parseText(final String id, final String text) {
		activity.viewState.addData(id, text);
		if (id.equals("onload")) {
			marginsSet = true;
		}
		if (id.equals("titlebar")) {
			Log.i(WebPageFragment.LOG_TAG, "parsing title bar :" + text);
			// The page's callback arrives on the JavaScript bridge thread, so view changes are
			// posted to the UI thread.
			activity.getActivity().runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							try {
								// Empty title bar text hides the bar and clears the left command,
								// so clickBack then returns false.
								if (text.equals("")) {
									topBar.setVisibility(View.GONE);
									leftIsBack = false;
									leftCommand = null;
									return;
								}
	
								topBar.setVisibility(View.VISIBLE);
								TextView theText = (TextView) topBar.findViewById(R.id.topText);
								theText.setText(getValue(text, "title"));
								String left = getValue(text, "left");
								String right = getValue(text, "right");
								String back = getValue(text, "back");
								Button leftButton = (Button) topBar.findViewById(R.id.leftTopButton);
								Button rightButton = (Button) topBar
										.findViewById(R.id.rightTopButton);
	
								// if no left button, use the back button
								if (left.equals("")) {
									// Without a left value, the back value becomes the left
									// button, and leftIsBack records whether such a back value
									// exists.
									left = back;
								}
								if (!back.equals("")) {
									leftIsBack = true;
								} else {
									leftIsBack = false;
								}
								leftCommand = getCommand(left);
	
								if (leftCommand == WebCommand.NOCOMMAND) {
									leftButton.setText("");
									leftButton.setVisibility(View.INVISIBLE);
								} else {
									leftButton.setText(lim(leftCommand.getName(), 15));
									// In forgot-password mode the left button stays hidden,
									// although its command is still set and clickBack can still
									// run it.
									if (activity.getPageMode() == WebPageFragment.Mode.FORGOT_PASSWORD) leftButton.setVisibility(View.INVISIBLE);
									else leftButton.setVisibility(View.VISIBLE);
									leftButton.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											// "Page.doCancel()" is handled natively: a fragment
											// shown as a dialog is dismissed, otherwise the
											// hosting activity is finished. Nothing happens if the
											// fragment is no longer added.
											if ("Page.doCancel()".equals(leftCommand.getCommand())) {
												if (activity.isAdded()) {
													if (activity.getShowsDialog()) 
														activity.dismiss();
													else 
														activity.getActivity().finish();
												}
													
											} else {
												js.invokeJs("void", leftCommand.getCommand());
											}
										};
									});
								}
	
								final WebCommand rightCommand = getCommand(right);
	
								if (rightCommand == WebCommand.NOCOMMAND) {
									rightButton.setVisibility(View.INVISIBLE);
									rightButton.setText("");
								} else {
									// The right label is not shortened, unlike the left one, which
									// lim cuts to 15 characters.
									rightButton.setText(rightCommand.getName());
									rightButton.setVisibility(View.VISIBLE);
									rightButton.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											js.invokeJs("void", rightCommand.getCommand());
										};
									});
								}
							} catch (IllegalStateException ise) {
								Log.e(WebPageFragment.LOG_TAG, ise.getMessage());
							}
						}
					});
		}
	}

	/**
	 * Returns true only when it ran a non-blank left command that came from a back value; false
	 * means the back press was not consumed here.
	 */
	public boolean clickBack() {
		if (leftIsBack) {
			if (leftCommand != null && !"".equals(leftCommand.getCommand().trim())) {
				js.invokeJs("void", leftCommand.getCommand());
				return true;
			}
		}
		return false;
	}

	public void setJs(SoonrJs js) {
		this.js = js;
	}

	/**
	 * Only hides the view; barsEnabled and zoom settings are left as they are.
	 */
	public void hideTopBar() {
		topBar.setVisibility(View.GONE);
	}

	public void showTopBar() {
		topBar.setVisibility(View.VISIBLE);
		barsEnabled = true;
	}

	/**
	 * Showing the bars turns zoom off again, and only on the change from hidden.
	 */
	public void enableBars() {
		if (!barsEnabled) {
			showTopBar();
			webView.getSettings().setBuiltInZoomControls(false);
			webView.getSettings().setSupportZoom(false);
		}
		barsEnabled = true;
	}

	/**
	 * With the bars hidden, built-in zoom is turned on so the page can still be zoomed.
	 */
	public void hideBars() {
		if (barsEnabled) {
			hideTopBar();
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
		}
		barsEnabled = false;
	}

	@Override
	public void onViewStateFinished(Map<String, String> jsTexts) {
		// An empty capture means the page sent no texts such as a title bar, so the bars are
		// hidden on the UI thread.
		if (jsTexts.size() == 0) {
			activity.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideBars();
				}
			});
		}
		
		Log.i(WebPageFragment.LOG_TAG, "finished VIEWSTATE - " + jsTexts.size() + " texts");

		for (String key : jsTexts.keySet())
			Log.i(WebPageFragment.LOG_TAG, "Key: " + key + " Value: " + jsTexts.get(key));
	}
}

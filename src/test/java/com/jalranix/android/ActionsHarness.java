/*
 * Drives the app under Robolectric through its screens, dialogs and web pages. Most helpers wait
 * on a condition or run the main looper before returning, because the app loads lists, menus and
 * dialogs asynchronously. Paths, row labels and menu entries are matched by their visible text.
 */
package com.jalranix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.activities.WebPageActivity;
import com.jalranix.android.activities.util.SoonrJs;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The item actions as a user reaches them: a folder of the main screen, a row's context menu (a
 * long press), and the server's web pages. The page's script does not run here, so {@link #load}
 * fetches the page the WebView was given (with its cookie and headers) and answers the app's
 * bridge calls as that script would.
 */
public abstract class ActionsHarness extends AppHarness {

	/** Logs in, picks the tab and opens the folders on the path, one row after another. */
	protected static MainActivity openFolder(String user, String password, int tab, String... path) throws Exception {
		final MainActivity main = login(user, password);
		// Waits until the tab bar has items before selecting one by index.
		waitFor("the tabs", () -> main.getSupportActionBar().getNavigationItemCount() > 0);
		main.getSupportActionBar().setSelectedNavigationItem(tab);
		waitForRows(main);
		for (String folder : path) {
			// a folder may show its virtual first row before the server's rows arrive
			waitFor(folder + " listed", () -> rows(main).contains(folder));
			// The row's adapter position also serves as its item id in the click.
			int position = rows(main).indexOf(folder);
			assertTrue(folder + " in " + rows(main), position >= 0);
			// The id is read before the click, so the wait can tell that the fragment now shows
			// this folder rather than its parent.
			String id = row(main, folder).getId();
			list(main).performItemClick(null, position, position);
			waitFor("the rows of " + folder, () -> id.equals(main.getContainerFragment().getContainerId())
					&& main.getContainerFragment().isLoaded() && !rows(main).isEmpty());
			waitForRows(main);
		}
		return main;
	}

	/**
	 * Logs out from the main screen's menu, as a user does before another one logs in: the app
	 * drops its cached lists on a thread of its own, which would show the first user's rows.
	 */
	protected static void logOut(MainActivity main) throws Exception {
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// This is the directory under external storage where the app keeps its cached container
		// lists.
		final File lists = new File(Environment.getExternalStorageDirectory(), "Android/data/com.jalranix.android/cache/containers");
		// Passes when the directory is gone or holds no files in any subfolder.
		waitFor("the cached lists gone", () -> !lists.exists() || FileUtils.listFiles(lists, null, true).isEmpty());
	}

	private static void waitForRows(final MainActivity main) throws Exception {
		// Ready means a container fragment exists, is loaded and has at least one row; a fragment
		// not yet created counts as not ready.
		waitFor("the rows", () -> main.getContainerFragment() != null && main.getContainerFragment().isLoaded()
				&& !rows(main).isEmpty());
	}

	protected static ListView list(MainActivity main) {
		return (ListView) main.getContainerFragment().getView().findViewById(R.id.container_list);
	}

	protected static List<String> rows(MainActivity main) {
		List<String> out = new ArrayList<String>();
		ListView list = list(main);
		// An adapter not yet set gives an empty list rather than an exception; labels come in
		// adapter order.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.add(((DataItem) list.getAdapter().getItem(i)).getLabel());
		}
		return out;
	}

	protected static DataItem row(MainActivity main, String label) {
		// Callers wait for the label to be listed first; a missing label would ask the adapter for
		// position -1.
		return (DataItem) list(main).getAdapter().getItem(rows(main).indexOf(label));
	}

	/** Long-presses the row once its menu is preloaded; returns the context menu's dialog. */
	protected static AlertDialog longPress(final MainActivity main, String label) throws Exception {
		// the Projects list shows its virtual "Locked files" row alone until the server's rows are in
		waitFor(label + " listed", () -> rows(main).contains(label));
		final String id = row(main, label).getId();
		// The menu comes from the item model's result, so the press waits until that result is
		// loaded.
		waitFor("the menu of " + label, () -> ItemModel.getItemModel(InterfaceModel.getInterfaceModel(), id).getItemResult() != null);
		ListView list = list(main);
		// The list is measured and laid out by hand at 480 by 1600 pixels so child views exist for
		// the press.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		// Child indexes count from the first visible row, so the adapter position is shifted by
		// getFirstVisiblePosition.
		assertTrue(list.showContextMenuForChild(list.getChildAt(rows(main).indexOf(label) - list.getFirstVisiblePosition())));
		// Runs posted main-thread work so the context menu dialog exists before it is fetched.
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The entries of a context menu (or submenu) dialog. */
	protected static List<String> entries(AlertDialog menu) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// Titles come in the dialog's list order, the same order pick uses to find a position.
			out.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
		}
		return out;
	}

	/** Touches an entry of a context menu dialog. */
	protected static void pick(AlertDialog menu, String entry) {
		int position = entries(menu).indexOf(entry);
		// Fails with the whole menu in the message when the entry is missing.
		assertTrue(entry + " in " + entries(menu), position >= 0);
		menu.getListView().performItemClick(null, position, position);
		idle();
	}

	/** Presses a button of the dialog shown last. */
	protected static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// which is an AlertDialog button constant such as BUTTON_POSITIVE; the click's posted work
		// runs before returning.
		idle();
	}

	protected static void idle() {
		// Runs every task already queued on the shadowed main looper, so posted callbacks happen
		// before the next step.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Starts the web page the main screen asked for. */
	protected static WebPageActivity startedPage(MainActivity main) {
		// Takes the intent the main screen last started and builds the web page activity from it
		// through full setup.
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(WebPageActivity.class, next).setup().get();
	}

	protected static ShadowWebView web(WebPageActivity page) {
		return shadowOf((WebView) page.findViewById(R.id.webview));
	}

	protected static SoonrJs bridge(WebPageActivity page) {
		// Returns the object the page registered as its script interface, so tests can call it as
		// the page's script would.
		return (SoonrJs) web(page).getJavascriptInterface("soonrInterface");
	}

	/** Fetches a page as the WebView would (the app's cookie and headers); post is a form body or null. */
	protected static String fetch(String url, Map<String, String> headers, String post) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A redirect response is returned as is, not followed.
		c.setInstanceFollowRedirects(false);
		// Sends the WebView cookie for the same URL so the server sees the logged-in session.
		c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		for (Map.Entry<String, String> h : headers.entrySet()) {
			c.setRequestProperty(h.getKey(), h.getValue());
		}
		if (post != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(post.getBytes("UTF-8"));
			out.close();
		}
		// An HTTP error status makes this throw and fails the test.
		InputStream in = c.getInputStream();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		// Reads until the end of the stream and decodes the whole body as UTF-8.
		for (int n; (n = in.read(b)) > 0;) {
			all.write(b, 0, n);
		}
		in.close();
		return all.toString("UTF-8");
	}

	/**
	 * Loads the page's address into the app's web client and plays the page's script: the action
	 * response it reports after load, its onload, its title bar and its "done".
	 */
	protected static String load(WebPageActivity page, String url, String post) throws Exception {
		ShadowWebView web = web(page);
		// Repeats on the fetch the extra headers the app passed with its last WebView load.
		String html = fetch(url, web.getLastAdditionalHttpHeaders(), post);
		WebView view = (WebView) page.findViewById(R.id.webview);
		// The shadow loads nothing, so the client's start and finish callbacks are called by hand.
		web.getWebViewClient().onPageStarted(view, url, null);
		web.getWebViewClient().onPageFinished(view, url);
		SoonrJs js = bridge(page);
		// Sends an empty string when the page reports no action response, otherwise the type, item
		// type and item id joined by commas.
		js.mobileActionResponse(script(html, "actionResponseType") == null ? ""
				: script(html, "actionResponseType") + "," + script(html, "actionResponseItemType") + ","
						+ script(html, "actionResponseItemId"));
		// The action response may close the page, so the remaining calls are replayed only while
		// it is still open.
		if (!page.isFinishing()) {
			js.calledFromJs("onload", script(html, "onload"));
			js.calledFromJs("titlebar", script(html, "getTitlebar"));
			js.doneWithPage();
		}
		// Runs the work the bridge calls posted.
		idle();
		return html;
	}

	/** What a function of the page's Native object returns, or null when the page has none. */
	private static String script(String html, String function) {
		// Matches either "name = function() { return '...'; }" or "name: function() { return
		// '...'; }" and captures the quoted text, allowing backslash escapes; only the first match
		// counts. For example, onload: function() { return 'it\'s'; } yields it's.
		Matcher m = Pattern.compile(function + "(?:\\s*=\\s*function\\(\\)|: function\\(\\)) \\{ return '((?:[^'\\\\]|\\\\.)*)'; \\}").matcher(html);
		return m.find() ? m.group(1).replace("\\'", "'") : null;
	}
}

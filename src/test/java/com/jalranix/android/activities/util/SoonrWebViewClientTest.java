/*
 * Runs the server's item-action web pages (rename, delete, public link) inside WebPageActivity. It
 * checks how SoonrWebViewClient and the page's JS bridge drive the native screen: the URL and
 * headers loaded, the title bar the page describes, when the screen closes, and what the main list
 * shows afterwards. The action tests open a folder in MainActivity, long-press a row, pick an
 * action and take the page that was started. The last tests build a page straight from a path and
 * call the client's callbacks and bridge methods by hand, to check each rule for closing the
 * screen.
 */
package com.jalranix.android.activities.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.view.menu.MenuBuilder;
import com.jalranix.android.ActionsHarness;
import com.jalranix.android.R;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.activities.WebPageActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The server's web pages of the item actions, in the app's web page screen and its JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class SoonrWebViewClientTest extends ActionsHarness {

	@Test
	public void renamePageLoadsWithSessionAndRenamesTheFile() throws Exception {
		final MainActivity main = openFolder("alice", "alice123", 1, "Engineering");
		pick(longPress(main, "Notes.txt"), "Rename");
		WebPageActivity page = startedPage(main);
		String url = web(page).getLastLoadedUrl();
		// The URL must point into /RemoteDesktop/ on the test server and end with the rename
		// action followed by the mobileapp=true marker.
		assertTrue(url, url.startsWith(server.getUrl() + "/RemoteDesktop/") && url.endsWith("&action=rename&mobileapp=true"));
		// The page is requested with an X-Native-Protocol-Version header, whose value must match
		// exactly.
		assertEquals("107", web(page).getLastAdditionalHttpHeaders().get("X-Native-Protocol-Version"));

		String html = load(page, url, null);
		// The form is prefilled with the file's current name.
		assertTrue(html, html.contains("value='Notes.txt'"));
		// the native title bar, as the page reports it
		assertEquals("Rename", ((TextView) page.findViewById(R.id.topText)).getText().toString());
		Button save = (Button) page.findViewById(R.id.rightTopButton);
		assertEquals("Save", save.getText().toString());
		assertEquals("Cancel", ((Button) page.findViewById(R.id.leftTopButton)).getText().toString());
		// Tapping Save does not submit natively; it loads a URL that runs Page.save() through
		// soonrInterface.calledFromJs. That URL is checked once the looper has run.
		save.performClick();
		idle();
		assertTrue(web(page).getLastLoadedUrl().contains("soonrInterface.calledFromJs(\"void\",Page.save())"));

		// the page's form is sent; the answer page reports the update and the screen closes
		load(page, url, "name=Ideas.txt");
		// The reply to the submitted form makes the screen finish.
		assertTrue(page.isFinishing());
		// The main list must show the new name in place of the old one.
		waitFor("the new name in the list", () -> rows(main).contains("Ideas.txt") && !rows(main).contains("Notes.txt"));
	}

	@Test
	public void deletePagePurgesTheFileAndReloadsTheFolder() throws Exception {
		final MainActivity main = openFolder("alice", "alice123", 1, "Engineering");
		pick(longPress(main, "Demo.webm"), "Delete");
		WebPageActivity page = startedPage(main);
		String url = web(page).getLastLoadedUrl();
		// The first load only asks for confirmation and keeps the screen open; the empty form sent
		// next confirms the delete.
		assertTrue(load(page, url, null).contains("Delete Demo.webm?"));
		assertFalse(page.isFinishing());
		load(page, url, "");
		assertTrue(page.isFinishing());
		waitFor("the row gone", () -> !rows(main).contains("Demo.webm"));
	}

	@Test
	public void deletingTheShownFolderGoesUpToItsParent() throws Exception {
		final MainActivity main = openFolder("alice", "alice123", 2, "Office PC", "Documents");
		assertEquals(Arrays.asList("Todo.txt"), rows(main));
		// The options menu is rebuilt on every poll because the folder's own Delete entry may only
		// appear after loading. The entry is found by its title and triggered through
		// performItemAction.
		waitFor("the folder's own Delete", () -> {
			MenuBuilder menu = new MenuBuilder(main);
			main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
			main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
			for (int i = 0; i < menu.size(); i++) {
				if ("Delete".equals(String.valueOf(menu.getItem(i).getTitle()))) {
					return menu.performItemAction(menu.getItem(i), 0);
				}
			}
			return false;
		});
		WebPageActivity page = startedPage(main);
		load(page, web(page).getLastLoadedUrl(), "");
		// The folder must be gone from disk under drive.
		assertFalse(new File(drive, "Acme/Computers/Office PC/Documents").exists());
		// Pausing and resuming the main screen brings up the parent, Office PC, whose only entry
		// is Music.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		waitFor("the parent folder", () -> Arrays.asList("Music").equals(rows(main)));
	}

	@Test
	public void publicLinkPageOffersItsQrCode() throws Exception {
		final MainActivity main = openFolder("alice", "alice123", 1, "Marketing");
		pick(longPress(main, "Brochure.pdf"), "Public link");
		// Public link opens a dialog, and "Create public link" is picked from it.
		pick((AlertDialog) ShadowDialog.getLatestDialog(), "Create public link");
		WebPageActivity page = startedPage(main);
		String url = web(page).getLastLoadedUrl();
		load(page, url, null);
		String html = load(page, url, "");
		// the page's QR code button
		Matcher qr = Pattern.compile("handleQRCodeResponse\\('([^']*)','([^']*)','([^']*)','([^']*)'\\)").matcher(html);
		assertTrue(html, qr.find());
		// Calls the bridge as the page's button would.
		bridge(page).handleQRCodeResponse(qr.group(1), qr.group(2), qr.group(3), qr.group(4));
		// the choices show once the code's picture is saved; another dialog may become the latest first
		waitFor("the QR code's choices", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null
				&& "Save to gallery".equals(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0)));
		// The picture is saved under external storage as the item name plus _qrcode.png, e.g.
		// Brochure.pdf_qrcode.png.
		File png = new File(Environment.getExternalStorageDirectory(), "Jalranix/Brochure.pdf_qrcode.png");
		BufferedImage code = ImageIO.read(png);
		// The PNG is read as ARGB pixels and decoded with ZXing, so the test checks the encoded
		// text rather than the image bytes.
		int[] rgb = code.getRGB(0, 0, code.getWidth(), code.getHeight(), null, 0, code.getWidth());
		BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), rgb)));
		assertEquals(qr.group(3), new QRCodeReader().decode(bits).getText()); // the public link
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		// The choices dialog must list four entries, with "Save to gallery" first.
		assertEquals(4, choices.getListView().getAdapter().getCount());
		assertEquals("Save to gallery", choices.getListView().getAdapter().getItem(0));
	}

	@Test
	public void actionPagesCloseOnTheirExitAddressesAndCommands() {
		// While on a comments page, an onPageStarted for a URL that already carries the marker
		// keeps the screen open.
		WebPageActivity page = page("/RemoteDesktop/?device=5&rid=1&id=2&action=comments");
		SoonrWebViewClient client = (SoonrWebViewClient) web(page).getWebViewClient();
		WebView view = (WebView) page.findViewById(R.id.webview);
		client.onPageStarted(view, server.getUrl() + "/RemoteDesktop/?device=5&action=comments&mobileapp=true", null);
		assertFalse(page.isFinishing());
		// an address without the app's marker is loaded again with it
		assertTrue(client.shouldOverrideUrlLoading(view, server.getUrl() + "/RemoteDesktop/?device=5&action=copy"));
		// The marker is appended at the end, and true is returned because the client reloads the
		// URL itself.
		assertEquals(server.getUrl() + "/RemoteDesktop/?device=5&action=copy&mobileapp=true", web(page).getLastLoadedUrl());
		// A URL that already has the marker is left to the WebView.
		assertFalse(client.shouldOverrideUrlLoading(view, server.getUrl() + "/RemoteDesktop/?device=5&mobileapp=true"));
		// The client handles the native:hide-bars command itself and hides the top bar.
		assertTrue(client.shouldOverrideUrlLoading(view, "native:hide-bars"));
		assertEquals(View.GONE, page.findViewById(R.id.topBar).getVisibility());
		// Reaching list.jsp from an action page closes the screen.
		client.onPageStarted(view, server.getUrl() + "/list.jsp?mobileapp=true", null);
		assertTrue(page.isFinishing());

		page = page("/RemoteDesktop/?device=5&action=comments");
		client = (SoonrWebViewClient) web(page).getWebViewClient();
		// An address with action=40 also closes the screen.
		client.onPageStarted((WebView) page.findViewById(R.id.webview), server.getUrl() + "/RemoteDesktop/?device=5&action=40", null);
		assertTrue(page.isFinishing());

		// a remote-access page stays on its lists
		page = page("/RemoteDesktop/?device=5&view=remote");
		client = (SoonrWebViewClient) web(page).getWebViewClient();
		// The same list.jsp address that closed the comments page leaves a view=remote page open.
		client.onPageStarted((WebView) page.findViewById(R.id.webview), server.getUrl() + "/list.jsp?mobileapp=true", null);
		assertFalse(page.isFinishing());

		page = page("/RemoteDesktop/?device=5&action=comments");
		// A confirmation response keeps the page open until closeWebView is called, while a
		// dismiss response closes it at once.
		bridge(page).mobileActionResponse("confirmation,,");
		assertFalse(page.isFinishing());
		bridge(page).closeWebView();
		assertTrue(page.isFinishing());

		page = page("/RemoteDesktop/?device=5&action=comments");
		bridge(page).mobileActionResponse("dismiss,,");
		assertTrue(page.isFinishing());
	}

	@Test
	public void pageWithoutTitleBarGetsNoBarsAndCancelClosesNatively() {
		WebPageActivity page = page("/RemoteDesktop/?device=5&action=comments");
		((WebView) page.findViewById(R.id.webview)).getWebViewClient();
		// With no titlebar call after the page finishes, doneWithPage leaves the top bar hidden.
		web(page).getWebViewClient().onPageFinished((WebView) page.findViewById(R.id.webview), "about:blank");
		bridge(page).doneWithPage();
		idle();
		assertEquals(View.GONE, page.findViewById(R.id.topBar).getVisibility());

		// The spec sets a title and only a left button bound to Page.doCancel(). The right button
		// must become invisible, and tapping the left one finishes the screen.
		bridge(page).calledFromJs("titlebar", "title[Comments]left[Close:Page.doCancel()]");
		idle();
		assertEquals(View.VISIBLE, page.findViewById(R.id.topBar).getVisibility());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.rightTopButton).getVisibility());
		page.findViewById(R.id.leftTopButton).performClick();
		assertTrue(page.isFinishing());
	}

	/**
	 * Builds a page straight from a server path, with projects as the container id.
	 */
	private static WebPageActivity page(String path) {
		Intent i = new Intent().putExtra("url", server.getUrl() + path).putExtra("containerId", "projects");
		return Robolectric.buildActivity(WebPageActivity.class, i).setup().get();
	}
}

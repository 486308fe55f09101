/*
 * Drives the document viewer end to end. Tests log in through AppHarness, walk the Projects or
 * search tab to a file served from the sample drive, and build DocumentViewerActivity themselves
 * from the intent the main screen started. Results an activity sets when it finishes are passed
 * back by hand with receiveResult, since separately built activities do not get them delivered.
 * Page state is read from the pager's current scroll view and the file label. One test writes a
 * PDF into the drive before opening it, and the tablet test runs with large landscape qualifiers,
 * where the viewer shows inside MainActivity's second pane.
 */
package com.jalranix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.jalranix.android.AppHarness;
import com.jalranix.android.R;
import com.jalranix.android.controls.ZoomableViewPager;
import com.jalranix.android.fragments.DocumentViewerFragment;
import com.jalranix.android.fragments.DocumentViewerIndexFragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DocumentViewerActivityTest extends AppHarness {

	/** Logs in, opens the folder under Projects and touches the file; returns the main screen. */
	private static MainActivity openFile(String folder, String file) throws Exception {
		// Projects is tab 1. After the folder is opened, waiting for the file's label ensures the
		// folder's own rows are shown before the file is touched.
		final MainActivity main = login("alice", "alice123");
		selectTab(main, 1);
		open(main, folder);
		waitFor("the folder", () -> labels(main).contains(file));
		open(main, file);
		return main;
	}

	private static ActivityController<DocumentViewerActivity> viewer(MainActivity main) {
		// getNextStartedActivity removes the intent it returns, so viewer can be called once per
		// file opened; a second call would find no intent.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(DocumentViewerActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(DocumentViewerActivity.class, next).setup();
	}

	/** The page label (not its visibility: Robolectric's ViewSwitcher shadow keeps its own displayed child). */
	private static String label(Activity a) {
		TextView label = (TextView) a.findViewById(R.id.file_label);
		return label == null ? null : label.getText().toString();
	}

	private static boolean pageShown(Activity a) {
		ZoomableViewPager pager = (ZoomableViewPager) a.findViewById(R.id.image_pager);
		// A page counts as shown only once the pager's current scroll view has its image set, not
		// merely once the view exists.
		return pager != null && pager.getCurrScrollView() != null && pager.getCurrScrollView().isImageSet();
	}

	private static java.util.List<String> titles(MenuBuilder menu) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			// String.valueOf turns a null title into the text null instead of throwing.
			out.add(String.valueOf(menu.getItem(i).getTitle()));
		}
		return out;
	}

	@Test
	public void showsTheDocumentsPagesAndGoesUpToItsFolder() throws Exception {
		final MainActivity main = openFile("Marketing", "Brochure.pdf");
		// peek leaves the intent for viewer to take. The same intent object is needed later to
		// pass the viewer's result back to the main screen.
		Intent opened = shadowOf(main).peekNextStartedActivity();
		final ActivityController<DocumentViewerActivity> c = viewer(main);
		final DocumentViewerActivity viewer = c.get();
		waitFor("the first page", () -> pageShown(viewer) && "Brochure.pdf (Page 1)".equals(label(viewer)));
		waitFor("the title", () -> "Brochure.pdf".equals(viewer.getTitle().toString()));
		viewer.findViewById(R.id.btnNext).performClick();
		waitFor("the second page", () -> pageShown(viewer) && "Brochure.pdf (Page 2)".equals(label(viewer)));
		// Brochure.pdf has two pages, so Next is disabled on page 2.
		assertTrue(!viewer.findViewById(R.id.btnNext).isEnabled());
		viewer.findViewById(R.id.btnPrevious).performClick();
		waitFor("the first page again", () -> "Brochure.pdf (Page 1)".equals(label(viewer)));
		// the slideshow turns a page every 2 seconds and stops on the last
		viewer.findViewById(R.id.btnPlay).performClick();
		assertTrue(viewer.findViewById(R.id.btnPlay).isSelected());
		// while it runs the button shows Pause
		assertTrue(((BitmapDrawable) ((ImageButton) viewer.findViewById(R.id.btnPlay)).getDrawable().getCurrent()).getBitmap()
				.sameAs(BitmapFactory.decodeResource(viewer.getResources(), R.drawable.pause)));
		// idleFor moves the looper's clock on two seconds, running the slideshow's delayed page
		// turn; waitFor then idles until page 2 is labelled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor("the slideshow's page", () -> "Brochure.pdf (Page 2)".equals(label(viewer)));
		// the menu holds the item's actions
		final DocumentViewerFragment page = (DocumentViewerFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.viewer_fragment);
		// A fresh menu is filled through the fragment's onPrepareOptionsMenu. It is cleared and
		// refilled each round until Download is among the titles, so items from earlier rounds
		// never pile up.
		final MenuBuilder menu = new MenuBuilder(viewer);
		waitFor("the menu", () -> {
			menu.clear();
			page.onPrepareOptionsMenu(menu);
			return titles(menu).contains("Download");
		});
		// the page's Download gets the file
		menu.performItemAction(menu.getItem(titles(menu).indexOf("Download")), 0);
		final File download = new File(Environment.getExternalStorageDirectory(), "Jalranix/Brochure.pdf");
		final byte[] brochure = Files.readAllBytes(new File(drive, "Acme/Projects/Marketing/Brochure.pdf").toPath());
		// The download is compared byte for byte with the file in the server's drive copy, so a
		// partial or different file keeps the wait going.
		waitFor("the download", () -> download.exists() && Arrays.equals(brochure, Files.readAllBytes(download.toPath())));
		// Up during a slideshow: its next step, 2 seconds on, finds the screen gone without a crash
		viewer.findViewById(R.id.btnPrevious).performClick();
		// Going back to page 1 gives the slideshow started next a page to turn to, so a step is
		// still pending when the screen goes.
		waitFor("the first page for the slideshow", () -> "Brochure.pdf (Page 1)".equals(label(viewer)));
		viewer.findViewById(R.id.btnPlay).performClick();
		shadowOf(viewer).clickMenuItem(android.R.id.home);
		assertTrue(viewer.isFinishing());
		c.pause().stop().destroy();
		// Three seconds of looper time cover the slideshow's two-second step after the activity is
		// destroyed; the test passes only if that step runs without throwing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Up finishes the viewer with RESULT_OK and the folder's label as parent_label.
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertEquals("Marketing", shadowOf(viewer).getResultIntent().getStringExtra("parent_label"));
		// the folder shows already: back from it goes to the projects
		shadowOf(main).receiveResult(opened, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		// Back from the already shown folder must land on the projects list, where Engineering is
		// a row.
		main.onBackPressed();
		waitFor("the projects", () -> labels(main).contains("Engineering"));
	}

	/** Opens the screen's options menu as the window builds it and picks Transfers, Settings and Log out. */
	private static void menuOpensTransfersSettingsAndLogout(SherlockFragmentActivity a) {
		// A platform MenuBuilder is filled by onCreatePanelMenu and then onPreparePanel, in the
		// order the window calls them, so items that preparing hides are seen as hidden.
		Menu menu = new com.android.internal.view.menu.MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int id : new int[] { R.id.menu_transfers, R.id.menu_settings, R.id.menu_logout }) {
			// The resource entry name is the assertion message, so a failure names the missing
			// item. Each item is selected and the looper idled before the next, so the dialog,
			// activity start or alert it triggers has happened.
			assertTrue(a.getResources().getResourceEntryName(id), menu.findItem(id) != null && menu.findItem(id).isVisible());
			a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// All three effects are checked after all three selections: Transfers left its dialog
		// fragment showing, Settings started ApplicationSettingsActivity, and Log out showed an
		// alert with the logout question.
		assertTrue(((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("transfers_dialog")).getDialog().isShowing());
		assertEquals(ApplicationSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(a.getString(R.string.logout_question), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void viewerAndIndexMenusOfferTransfersSettingsAndLogout() throws Exception {
		final DocumentViewerActivity viewer = viewer(openFile("Marketing", "Brochure.pdf")).get();
		waitFor("the first page", () -> pageShown(viewer));
		menuOpensTransfersSettingsAndLogout(viewer);
		viewer.findViewById(R.id.btnIndex).performClick();
		// The index is started for a result. Its intent is taken and the index activity built from
		// it, and its menu must offer the same three items.
		Intent pick = shadowOf(viewer).getNextStartedActivityForResult().intent;
		menuOpensTransfersSettingsAndLogout(Robolectric.buildActivity(DocumentViewerIndexActivity.class, pick).setup().get());
	}

	@Test
	public void upFromAFileFoundBySearchShowsItsFolder() throws Exception {
		final MainActivity main = login("alice", "alice123");
		// Navigation item 3 is selected directly rather than with selectTab, whose wait needs more
		// than one list row; here the wait is for the container fragment to report the search tab
		// id.
		main.getSupportActionBar().setSelectedNavigationItem(3);
		waitFor("the search tab", () -> "search".equals(main.getContainerFragment().getTabId()));
		View tab = main.getContainerFragment().getView();
		((EditText) tab.findViewById(R.id.search_query)).setText("brochure");
		tab.findViewById(R.id.search_button).performClick();
		waitFor("the result", () -> labels(main).contains("Brochure.pdf"));
		open(main, "Brochure.pdf");
		Intent opened = shadowOf(main).getNextStartedActivity();
		final DocumentViewerActivity viewer = Robolectric.buildActivity(DocumentViewerActivity.class, opened).setup().get();
		waitFor("the first page", () -> pageShown(viewer));
		shadowOf(viewer).clickMenuItem(android.R.id.home);
		shadowOf(main).receiveResult(opened, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		// Up from a search result returns the file's folder id as parent_id. After receiveResult,
		// the main screen must show that container and list the folder's rows.
		String folder = shadowOf(viewer).getResultIntent().getStringExtra("parent_id");
		waitFor("the file's folder", () -> folder.equals(main.getContainerFragment().getContainerId())
				&& labels(main).containsAll(java.util.Arrays.asList("Photos", "Brochure.pdf", "Launch.mp4")));
	}

	@Test
	public void showsEveryPageOfAPdfAsPdfBoxSavesIt() throws Exception {
		// three pages, saved by PDFBox (its objects in compressed object streams), each with a box of
		// its own colour in its own third: blue at the top of page 1, red in the middle of page 2,
		// green at the bottom of page 3
		int[] colours = { Color.BLUE, Color.RED, Color.GREEN };
		// PDPage's default is a US Letter page, 612 by 792 points, so each third is 264 points
		// high. The boxes span x 100 to 512 and, measured from the bottom, y 548 to 772, 284 to
		// 508 and 20 to 244. The sample points below, at the middle of each third from the top,
		// fall at y 660, 396 and 132 from the bottom, inside boxes 1, 2 and 3.
		try (PDDocument pdf = new PDDocument()) {
			for (int i = 0; i < 3; i++) {
				pdf.addPage(new PDPage());
				try (PDPageContentStream draw = new PDPageContentStream(pdf, pdf.getPage(i))) {
					// PDFBox takes colour components from 0 to 1, so each 0-255 channel is divided
					// by 255; blue becomes 0, 0, 1.
					draw.setNonStrokingColor(Color.red(colours[i]) / 255f, Color.green(colours[i]) / 255f, Color.blue(colours[i]) / 255f);
					draw.addRect(100, 548 - 264 * i, 412, 224);
					draw.fill();
				}
			}
			// Saved straight into the server's drive copy, so the server lists it in Marketing
			// next to the sample files.
			pdf.save(new File(drive, "Acme/Projects/Marketing/Drawing.pdf"));
		}
		final DocumentViewerActivity viewer = viewer(openFile("Marketing", "Drawing.pdf")).get();
		for (int i = 0; i < 3; i++) {
			final String label = "Drawing.pdf (Page " + (i + 1) + ")";
			if (i > 0) {
				viewer.findViewById(R.id.btnNext).performClick();
			}
			waitFor(label, () -> pageShown(viewer) && label.equals(label(viewer)));
			// The rendered bitmap is read by reflection from the current scroll view's mBitmap
			// field.
			Bitmap page = ReflectionHelpers.getField(((ZoomableViewPager) viewer.findViewById(R.id.image_pager)).getCurrScrollView(), "mBitmap");
			// the page's own box in its third, the other thirds blank
			for (int third = 0; third < 3; third++) {
				// Exact equality: the box's colour must appear only in its own third, with pure
				// white in the other two, sampled at the horizontal centre.
				assertEquals(label + ", third " + (third + 1), third == i ? colours[i] : Color.WHITE,
						page.getPixel(page.getWidth() / 2, page.getHeight() * (2 * third + 1) / 6));
			}
		}
	}

	@Test
	public void showsTheConversionStatusUntilThePagesAreThere() throws Exception {
		final DocumentViewerActivity viewer = viewer(openFile("Engineering", "Specification.docx")).get();
		final TextView status = (TextView) viewer.findViewById(R.id.documentStatusMessage);
		// The status has to be visible, naming the file and conversion, before any page is shown.
		waitFor("the status", () -> status.isShown() && status.getText().toString().startsWith("Specification.docx: Converting"));
		// A second of looper time lets delayed main-thread steps run, after which page 1 must
		// appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor("the first page", () -> pageShown(viewer) && "Specification.docx (Page 1)".equals(label(viewer)));
	}

	@Test
	public void indexPicksThePageToShow() throws Exception {
		ActivityController<DocumentViewerActivity> c = viewer(openFile("Marketing", "Brochure.pdf"));
		final DocumentViewerActivity viewer = c.get();
		waitFor("the first page", () -> pageShown(viewer));
		viewer.findViewById(R.id.btnIndex).performClick();
		Intent pick = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals(DocumentViewerIndexActivity.class.getName(), pick.getComponent().getClassName());
		final DocumentViewerIndexActivity index = Robolectric.buildActivity(DocumentViewerIndexActivity.class, pick).setup().get();
		final GridView grid = (GridView) index.findViewById(R.id.indexview);
		// Waits for two thumbnails, one per page of Brochure.pdf. The child count is awaited too,
		// so getChildAt(1) returns a laid-out row to click.
		waitFor("the thumbnails", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2 && grid.getChildCount() == 2);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertTrue(index.isFinishing());
		// The index's result is passed back to the viewer, which must then show page 2.
		shadowOf(viewer).receiveResult(pick, shadowOf(index).getResultCode(), shadowOf(index).getResultIntent());
		waitFor("the picked page", () -> pageShown(viewer) && "Brochure.pdf (Page 2)".equals(label(viewer)));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void tabletShowsImagesAndTheirIndexInTheSecondPane() throws Exception {
		final MainActivity main = login("alice", "alice123");
		selectTab(main, 1);
		open(main, "Marketing");
		waitFor("the folder", () -> labels(main).contains("Photos"));
		open(main, "Photos");
		waitFor("the photos", () -> labels(main).contains("Beach.jpg"));
		open(main, "Beach.jpg");
		waitFor("the image in the pane", () -> main.getSecondPaneFragment() instanceof DocumentViewerFragment
				&& pageShown(main) && "Beach.jpg".equals(label(main)));
		main.findViewById(R.id.btnIndex).performClick();
		waitFor("the index in the pane", () -> main.getSecondPaneFragment() instanceof DocumentViewerIndexFragment);
		final GridView grid = (GridView) main.findViewById(R.id.indexview);
		waitFor("the thumbnails", () -> grid.getAdapter() != null && grid.getChildCount() == 2);
		// The second thumbnail is Logo.png, the folder's other image.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		waitFor("the picked image", () -> main.getSecondPaneFragment() instanceof DocumentViewerFragment
				&& pageShown(main) && "Logo.png".equals(label(main)));
		// full screen hides the list and the bar; back brings them again, in the same folder
		shadowOf(main).clickMenuItem(R.id.menu_full_screen);
		// Full screen hides both the main list container and the action bar.
		assertTrue(!main.findViewById(R.id.main_container).isShown() && !main.getSupportActionBar().isShowing());
		main.onBackPressed();
		// A second of looper time lets delayed work posted by Back run before the views are
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(main.findViewById(R.id.main_container).isShown() && main.getSupportActionBar().isShowing());
		// The list still shows the Photos folder, not its parent.
		assertTrue(labels(main).contains("Beach.jpg"));
	}
}

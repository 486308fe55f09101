/*
 * Drives the scribble and annotate screens end to end under Robolectric. A logged-in user opens a
 * project folder and reaches NewScribbleActivity or ScribbleActivity from a row's context menu,
 * then draws, saves, uploads, shares, discards or reopens. The static helpers perform the UI steps
 * and poll for their effects through waitFor, because uploads and reloads finish on other threads.
 * Results are read back by rendering saved PDF bytes with PDFBox, or by reading the server's state
 * file.
 */
package com.jalranix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.jalranix.android.AppHarness;
import com.jalranix.android.R;
import com.jalranix.android.client.TransferQueueItem;
import com.jalranix.android.client.cache.CacheDatabase;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.fragments.ScribbleFragment;
import com.jalranix.android.newscribble.CoreFragmentBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import soldebex.PDF.PDFDoc;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Page;

/**
 * The scribble screens as a user reaches them from the main screen on the stand-in server's drive.
 */
@RunWith(RobolectricTestRunner.class)
public class ScribbleScreensTest extends AppHarness {

	/** Long-presses the row and picks the context menu's entry with that title, once the menu offers it. */
	static void contextMenu(final MainActivity main, final String row, final String entry) throws Exception {
		// waitFor retries pick until it returns true, so a row or a menu that is still loading is
		// simply tried again.
		waitFor(entry + " for " + row, () -> pick(main, row, entry));
	}

	static boolean pick(MainActivity main, String row, String entry) {
		// Instead of a real long press, this calls the container fragment's onCreateContextMenu
		// directly and uses the index of the row's label as the list position.
		ListView list = (ListView) main.getContainerFragment().getView().findViewById(R.id.container_list);
		int position = labels(main).indexOf(row);
		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		main.getContainerFragment().onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, position, position));
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (entry.equals(item.getTitle().toString())) {
				// Idling the main looper after the action runs whatever the action posted before
				// the caller goes on. Returning false lets waitFor try again when no entry has
				// that title yet.
				menu.performItemAction(item, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		}
		return false;
	}

	/** Logs in and opens the project folder, waiting for a row of it. */
	static MainActivity folder(String name, final String row) throws Exception {
		// Selects tab 1, opens the named entry and returns only once the expected row is listed,
		// so the caller can act on that row at once.
		final MainActivity main = login("alice", "alice123");
		selectTab(main, 1);
		open(main, name);
		waitFor(name, () -> labels(main).contains(row));
		return main;
	}

	/** Drags the current tool across the middle of the page. */
	static void stroke(PDFViewCtrl v) {
		// Example: on a 900 x 600 view the drag runs along y = 300 from x = 300 to x = 600, in ten
		// moves 30 px and 10 ms apart, with the up event at 120 ms.
		float y = v.getHeight() / 2f, x1 = v.getWidth() / 3f, x2 = v.getWidth() * 2 / 3f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y, 0));
	}

	/**
	 * Waits until the main screen starts that screen. Robolectric keeps one list of started
	 * activities for the whole app, so earlier starts (the login's start of the main screen) are
	 * passed over.
	 */
	static Intent started(final MainActivity main, final Class<?> screen) throws Exception {
		// A one-element array lets the lambda hand out the intent it finds. Each poll drains the
		// list of started activities, dropping intents for other screens, and stops at the first
		// one whose component class is the wanted screen.
		final Intent[] found = { null };
		waitFor(screen.getSimpleName(), () -> {
			Intent i;
			while (found[0] == null && (i = shadowOf(main).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Reloads the folder until the row shows (the upload runs in the transfer queue's thread). */
	static void waitForRow(final MainActivity main, final String label) throws Exception {
		// next starts at 0, so the first poll reloads at once. After that the folder is reloaded
		// at most every 500 ms, while the label is checked on every poll.
		final long[] next = { 0 };
		waitFor(label + " on the server", () -> {
			if (System.currentTimeMillis() > next[0]) {
				main.getContainerFragment().reloadModels();
				next[0] = System.currentTimeMillis() + 500;
			}
			return labels(main).contains(label);
		});
	}

	@Test
	public void newScribbleIsDrawnSavedAndUploadedIntoTheFolder() throws Exception {
		MainActivity main = folder("Marketing", "Photos");
		contextMenu(main, "Photos", main.getString(R.string.menu_new_scribble));
		android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) main.getSupportFragmentManager()
				.findFragmentByTag("new_scribble");
		EditText name = (EditText) dialog.getView().findViewById(R.id.scribble_name);
		dialog.getView().findViewById(R.id.button_ok).performClick();
		assertEquals(main.getString(R.string.error_filename_cannot_be_empty), name.getError().toString());
		name.setText("Plan: v2");
		dialog.getView().findViewById(R.id.button_ok).performClick();
		// Both refused names leave the dialog open; only the third name, which is accepted, lets
		// it start NewScribbleActivity.
		assertEquals(main.getString(R.string.error_filename_contains_invalid_chars), name.getError().toString());
		assertTrue(dialog.isVisible());
		name.setText("Sketch");
		dialog.getView().findViewById(R.id.button_ok).performClick();

		Intent started = started(main, NewScribbleActivity.class);
		ActivityController<NewScribbleActivity> c = Robolectric.buildActivity(NewScribbleActivity.class, started).setup();
		NewScribbleActivity screen = c.get();
		CoreFragmentBase core = core(screen);
		// The hand tool is picked before counting so that the stroke just drawn is committed as an
		// annotation.
		stroke(core.getPDFViewCtrl());
		screen.findViewById(com.jalranix.android.scribble.R.id.handtool).performClick();
		assertEquals(1, core.getPDFViewCtrl().getDoc().getPage(1).getNumAnnots());

		// The back key is sent to the core fragment's view. The positive answer to the save
		// question then saves, uploads and closes the screen.
		core.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		c.pause().stop().destroy(); // as Android ends a finished screen (its upload listener would reload into the next test)
		open(main, "Photos");
		waitForRow(main, "Sketch.pdf");

		// Pausing and resuming the main screen must not queue the new file again, so the transfer
		// queue must hold exactly one item labelled Sketch.pdf.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main); // back on the main screen: the scribble is not sent a second time
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		shadowOf(Looper.getMainLooper()).idle();
		int sent = 0;
		for (TransferQueueItem item : CacheDatabase.getInstance(main).getTransferQueue()) {
			sent += "Sketch.pdf".equals(item.getLabel()) ? 1 : 0;
		}
		assertEquals(1, sent);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start program runs: pictures have pixels
	public void imageIsScribbledOnPageOneAndShared() throws Exception {
		final MainActivity main = folder("Marketing", "Photos");
		open(main, "Photos");
		waitFor("the photos", () -> labels(main).contains("Beach.jpg"));
		contextMenu(main, "Beach.jpg", main.getString(R.string.menu_scribble));
		Intent started = started(main, NewScribbleActivity.class);
		// The cached picture's path is the first entry of the intent's scanned-images extra, and
		// the new scribble's single page shows that picture.
		String image = started.getStringArrayExtra(CoreFragmentBase.EXTRA_SCANNED_IMAGES)[0];
		NewScribbleActivity screen = Robolectric.buildActivity(NewScribbleActivity.class, started).setup().get();
		assertEquals("Beach (scribbled).pdf", started.getStringExtra("filename"));
		PDFViewCtrl view = core(screen).getPDFViewCtrl();
		assertEquals(1, view.getDoc().getPageCount());
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		BufferedImage picture = ImageIO.read(new File(image));
		Page page = view.getDoc().getPage(1);
		// Samples x at 1/8, 3/8, 5/8 and 7/8 of the width, at a quarter of the page height. PDF y
		// grows upward, so that point is 3/4 of the way down, which matches the picture row at 6/8
		// of its height. For x = 3, the page point is at 3/8 of the page width and the picture
		// point at 3/8 of the picture width.
		for (int x = 1; x < 8; x += 2) { // across the picture's colour bars, low on the page
			double[] at = view.convPagePtToScreenPt(page.getPageWidth() * x / 8, page.getPageHeight() / 4, 1);
			int want = picture.getRGB(picture.getWidth() * x / 8, picture.getHeight() * 6 / 8), got = shown.getPixel((int) at[0], (int) at[1]);
			// Shifts 0, 8 and 16 compare blue, green and red in turn. Each channel must be within
			// 47 of the picture's value.
			for (int shift = 0; shift < 24; shift += 8) {
				assertTrue(Integer.toHexString(want) + " shown as " + Integer.toHexString(got), Math.abs((want >> shift & 0xff) - (got >> shift & 0xff)) < 48);
			}
		}
		assertTrue(new File(image).exists()); // the cached picture stays

		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
		// Registering an activity with an ACTION_SEND filter for application/pdf gives the share
		// action a target, and the test then expects a chooser to be started.
		shadowOf(screen.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(screen.getPackageManager()).addIntentFilterForActivity(mail, new IntentFilter(Intent.ACTION_SEND, "application/pdf"));
		shadowOf(screen).clickMenuItem(R.id.menu_share);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent, whose stream extra points at the PDF file
		// written for sharing; PDFBox must read exactly one page from that file.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		try (PDDocument pdf = Loader.loadPDF(new File(shared.getPath()))) {
			assertEquals(1, pdf.getNumberOfPages());
		}
	}

	static CoreFragmentBase core(NewScribbleActivity screen) {
		// The core is the child fragment in the scribble_core container of the screen's fragment.
		return (CoreFragmentBase) screen.getFragment().getChildFragmentManager().findFragmentById(R.id.scribble_core);
	}

	@Test
	public void passwordProtectedPdfAsksForItsPassword() throws Exception {
		File locked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "locked.pdf");
		try (PDDocument pdf = new PDDocument()) {
			pdf.addPage(new PDPage());
			// PDFBox encrypts the one-page document with an owner password and a user password;
			// the user password is the one the test types into the viewer's prompt.
			pdf.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
			pdf.save(locked);
		}
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NewScribbleActivity.class);
		// Opens a local file directly through the local_uri extra, so no server is involved.
		i.putExtra("local_uri", locked.getAbsolutePath());
		i.putExtra("filename", "locked.pdf");
		i.putExtra("canModify", true);
		ActivityController<NewScribbleActivity> c = Robolectric.buildActivity(NewScribbleActivity.class, i).setup();
		NewScribbleActivity screen = c.get();
		// The viewer has no document until the password is accepted.
		assertEquals(null, core(screen).getPDFViewCtrl().getDoc());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		firstEditText(ask.getWindow().getDecorView()).setText("secret");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, core(screen).getPDFViewCtrl().getDoc().getPageCount());
		c.pause().stop().destroy(); // left open, its upload listener would reload a later test's upload
	}

	static EditText firstEditText(android.view.View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		// Searches depth-first, checking each parent before its children. A view that is not a
		// ViewGroup skips the loop and returns null, and the first EditText found in any child is
		// returned.
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			EditText e = firstEditText(((android.view.ViewGroup) v).getChildAt(i));
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Static, so the list outlives each test method; annotate adds every controller it builds, and
	 * closeScreens empties the list after every test.
	 */
	private static final List<ActivityController<ScribbleActivity>> screens = new ArrayList<>();

	/** Closes the annotation screens, whose upload listeners would else reload into the next test. */
	@After
	public void closeScreens() {
		for (ActivityController<ScribbleActivity> c : screens) {
			c.pause().stop().destroy();
		}
		screens.clear();
	}

	/** Opens the item's scribble action and waits until the screen shows its PDF. */
	static ScribbleActivity annotate(final MainActivity main, String row) throws Exception {
		contextMenu(main, row, "Annotate");
		Intent started = started(main, ScribbleActivity.class);
		ActivityController<ScribbleActivity> c = Robolectric.buildActivity(ScribbleActivity.class, started).setup();
		screens.add(c);
		final ScribbleActivity screen = c.get();
		// The screen is returned only once its fragment reports a local PDF, and the callers'
		// assertions on the shown document depend on that.
		waitFor("the PDF", () -> ((ScribbleFragment) screen.getScribbleFragment()).getLocalPdf() != null);
		return screen;
	}

	@Test
	public void pdfAndOfficeFileOpenForAnnotation() throws Exception {
		final MainActivity main = folder("Marketing", "Brochure.pdf");
		ScribbleActivity pdf = annotate(main, "Brochure.pdf");
		PDFViewCtrl view = (PDFViewCtrl) pdf.findViewById(com.jalranix.android.scribble.R.id.pdfviewctrl);
		assertTrue(view.getDoc().getPageCount() > 0);

		// Back on the main screen leaves the folder and returns to the project list, from which
		// Engineering is then opened.
		main.onBackPressed();
		waitFor("the projects", () -> labels(main).contains("Engineering"));
		open(main, "Engineering");
		waitFor("the folder", () -> labels(main).contains("Specification.docx"));
		ScribbleActivity office = annotate(main, "Specification.docx"); // converted by the server first
		// The Word file is shown as a PDF whose name has (scribbled) added before the .pdf
		// extension.
		assertEquals("Specification (scribbled).pdf", ((ScribbleFragment) office.getScribbleFragment()).getLocalPdf().getName());
	}

	@Test
	public void pdfIsAnnotatedSavedUploadedAndReloaded() throws Exception {
		final MainActivity main = folder("Marketing", "Brochure.pdf");
		ScribbleActivity screen = annotate(main, "Brochure.pdf");
		final PDFViewCtrl view = (PDFViewCtrl) screen.findViewById(com.jalranix.android.scribble.R.id.pdfviewctrl);
		screen.findViewById(com.jalranix.android.scribble.R.id.texttool).performClick();
		long t = SystemClock.uptimeMillis();
		// A tap with the text tool at one third across and a quarter down opens a text field, and
		// the first EditText in the window receives the typed text.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 3f, view.getHeight() / 4f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 3f, view.getHeight() / 4f, 0));
		firstEditText(screen.getWindow().getDecorView()).setText("Hello");
		screen.findViewById(com.jalranix.android.scribble.R.id.pentool).performClick();
		stroke(view);
		screen.findViewById(com.jalranix.android.scribble.R.id.handtool).performClick();
		// The two annotations are the typed text and the pen stroke, both committed by switching
		// to the hand tool.
		assertEquals(2, view.getDoc().getPage(1).getNumAnnots());
		// The screen centre is converted to a page point now, before the reload, so the stroke's
		// ink can be read at that point afterwards.
		double[] middle = view.convScreenPtToPagePt(view.getWidth() / 2f, view.getHeight() / 2f, 1);
		final PDFDoc drawn = view.getDoc();
		shadowOf(screen).clickMenuItem(R.id.menu_page_mode); // continuous, and so after the reload

		screen.onBackPressed(); // ends scribbling: saved and uploaded
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForRow(main, "Brochure (scribbled).pdf");
		// The reload is recognised by the viewer holding a different PDFDoc object from the one
		// that was drawn on.
		waitFor("the reload from the server", () -> view.getDoc() != null && view.getDoc() != drawn);
		// No annotations are left, yet the ink and the text are still found below, because the
		// save flattened them into the page content.
		assertEquals(0, view.getDoc().getPage(1).getNumAnnots()); // the strokes are in the page now
		// In continuous mode page 2 lies below page 1 on screen, so a point on page 2 has the
		// larger screen y; in single mode it does not.
		assertTrue(view.convPagePtToScreenPt(100, 100, 2)[1] > view.convPagePtToScreenPt(100, 100, 1)[1]); // still continuous
		shadowOf(screen).clickMenuItem(R.id.menu_page_mode); // and the next press gives single pages
		assertTrue(!(view.convPagePtToScreenPt(100, 100, 2)[1] > view.convPagePtToScreenPt(100, 100, 1)[1]));
		assertRed(pixel(view.getDoc().save(0, null), 1, middle));
		try (PDDocument pdf = Loader.loadPDF(view.getDoc().save(0, null))) {
			PDFTextStripper text = new PDFTextStripper();
			text.setSuppressDuplicateOverlappingText(false);
			String page = text.getText(pdf);
			// split with limit -1 keeps trailing empty strings, so n occurrences give n + 1 parts.
			// Suppression of overlapping duplicates is turned off, so text drawn twice would be
			// counted twice.
			assertEquals(page, 2, page.split("Hello", -1).length); // the typed text, once
		}
		// Finding no hand tool in the window means the screen went back to viewing after the save.
		assertEquals(null, screen.findViewById(com.jalranix.android.scribble.R.id.handtool)); // viewing
		assertTrue(!screen.isFinishing());

		// the item menu is the shown file's: its Lock locks the saved copy on the server, not the original
		String original = id(main, "Brochure.pdf"), saved = id(main, "Brochure (scribbled).pdf");
		// The options menu is rebuilt on every poll until a visible Lock entry appears, and the
		// poll ends when performing that entry reports success.
		waitFor("the menu's Lock", () -> {
			MenuBuilder menu = optionsMenu(screen);
			for (int i = 0; i < menu.size(); i++) {
				if ("Lock".equals(menu.getItem(i).getTitle().toString()) && menu.getItem(i).isVisible()) {
					return menu.performItemAction(menu.getItem(i), 0);
				}
			}
			return false;
		});
		// Locks appear in the server state as lock.<id> keys: the saved copy's id must get one,
		// and the original's id must not.
		waitFor("the lock on the server", () -> serverState().getProperty("lock." + saved) != null);
		assertEquals(null, serverState().getProperty("lock." + original));
		waitFor("the lock's toast", () -> ShadowToast.showedToast("File locked"));

		screen.onBackPressed(); // all is saved: the screen closes without asking again
		// The latest dialog is still the earlier save question, so pressing back asked nothing
		// new.
		assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void drawingOnTheAnnotateScreenSurvivesRotationAndBackStillAsksToSaveIt() throws Exception {
		final MainActivity main = folder("Marketing", "Brochure.pdf");
		ScribbleActivity screen = annotate(main, "Brochure.pdf");
		// The local file is kept so that its folder can be deleted further down.
		File local = ((ScribbleFragment) screen.getScribbleFragment()).getLocalPdf();
		screen.findViewById(com.jalranix.android.scribble.R.id.pentool).performClick();
		stroke((PDFViewCtrl) screen.findViewById(com.jalranix.android.scribble.R.id.pdfviewctrl));
		ActivityController<ScribbleActivity> c = screens.get(screens.size() - 1);
		// Recreating the activity saves its state and builds a new ScribbleActivity, so c.get()
		// must be called again afterwards.
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		screen = c.get();
		PDFViewCtrl view = (PDFViewCtrl) screen.findViewById(com.jalranix.android.scribble.R.id.pdfviewctrl);
		// The stroke's red at the screen centre survives the round trip through saved state, and
		// the pen tool still showing means drawing mode came back as well.
		assertRed(pixel(view.getDoc().save(0, null), 1, view.convScreenPtToPagePt(view.getWidth() / 2f, view.getHeight() / 2f, 1)));
		assertTrue(screen.findViewById(com.jalranix.android.scribble.R.id.pentool).isShown()); // still drawing

		screen.onBackPressed();
		assertEquals(screen.getString(R.string.scribble_document_edited_question),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(!screen.isFinishing() && local.exists());
		// its folder gone, Yes says that the changes were not saved, and the screen stays
		org.apache.commons.io.FileUtils.deleteDirectory(local.getParentFile());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the failure", () -> ShadowToast.showedToast("The file could not be saved."));
		assertTrue(!screen.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo's pixels reach the page
	public void scannedPageOnTheAnnotateScreenTakesAPhotoAndAddsItAsAPage() throws Exception {
		final MainActivity main = folder("Marketing", "Brochure.pdf");
		ScribbleActivity screen = annotate(main, "Brochure.pdf");
		PDFViewCtrl view = (PDFViewCtrl) screen.findViewById(com.jalranix.android.scribble.R.id.pdfviewctrl);
		int pages = view.getDoc().getPageCount();
		// With a camera feature reported, item 1 of the add-page dialog starts an image capture
		// for a result.
		shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		screen.findViewById(com.jalranix.android.scribble.R.id.page_add).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1); // Scanned page
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

		// The test plays the camera: it writes the photo to the output URI named in the capture
		// intent, then returns RESULT_OK.
		try (java.io.OutputStream out = screen.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			java.nio.file.Files.copy(new File(drive, "Acme/Projects/Marketing/Photos/Beach.jpg").toPath(), out); // the camera writes its photo where asked
		}
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(pages + 1, view.getDoc().getPageCount());
		double w = view.getDoc().getPage(2).getPageWidth(), h = view.getDoc().getPage(2).getPageHeight();
		// Worked example: on a page 842 wide and 595 high, the photo is 842 wide and 561.3 high,
		// centred at y = 297.5. Taking 0.3125 of its height below that centre gives y = 122.1, and
		// x = 842 / 16 = 52.6.
		assertRed(pixel(view.getDoc().save(0, null), 2, new double[] {w / 16, h / 2 - w * 2 / 3 * .3125})); // the photo's red bar, low on its left (the 96 x 64 photo fills the page's width)
	}

	@Test
	public void discardEditsReopensTheFileWithoutThemAndQuitDeletesIt() throws Exception {
		final MainActivity main = folder("Marketing", "Brochure.pdf");
		ScribbleActivity screen = annotate(main, "Brochure.pdf");
		PDFViewCtrl view = (PDFViewCtrl) screen.findViewById(com.jalranix.android.scribble.R.id.pdfviewctrl);
		File local = ((ScribbleFragment) screen.getScribbleFragment()).getLocalPdf();
		double[] middle = view.convScreenPtToPagePt(view.getWidth() / 2f, view.getHeight() / 2f, 1);
		// The colour at the screen centre before any drawing is the reference that both checks
		// after the discard compare against.
		int before = pixel(view.getDoc().save(0, null), 1, middle);
		screen.findViewById(com.jalranix.android.scribble.R.id.pentool).performClick();
		stroke(view);
		screen.onBackPressed(); // scribbling ends: keep the edits?
		// The neutral answer discards the edits; the screen finishes, and the main screen starts
		// it again on the same file.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());

		// started finds this new start of ScribbleActivity, because the start that annotate used
		// was already taken off the list.
		ActivityController<ScribbleActivity> c = Robolectric.buildActivity(ScribbleActivity.class, started(main, ScribbleActivity.class)).setup();
		screens.add(c);
		ScribbleActivity again = c.get();
		view = (PDFViewCtrl) again.findViewById(com.jalranix.android.scribble.R.id.pdfviewctrl);
		assertEquals(local, ((ScribbleFragment) again.getScribbleFragment()).getLocalPdf()); // the same file, reopened
		assertEquals("Brochure.pdf", again.getSupportActionBar().getTitle());
		assertEquals(before, pixel(view.getDoc().save(0, null), 1, middle));
		// The discard reached the file on disk as well: the pixel rendered from that file equals
		// the reference.
		assertEquals(before, pixel(java.nio.file.Files.readAllBytes(local.toPath()), 1, middle));

		shadowOf(again).clickMenuItem(R.id.menu_scribble);
		again.findViewById(com.jalranix.android.scribble.R.id.pentool).performClick();
		stroke(view);
		// Up, instead of back, asks whether to keep the edits and quit; this time the neutral
		// answer also deletes the local file as the screen finishes.
		shadowOf(again).clickMenuItem(android.R.id.home); // up: keep the edits and quit?
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(again.isFinishing() && !local.exists());
	}

	@Test
	public void pageModeRotatePresentationAndPagesWorkOnTheAnnotateScreen() throws Exception {
		final MainActivity main = folder("Marketing", "Brochure.pdf");
		ScribbleActivity screen = annotate(main, "Brochure.pdf");
		PDFViewCtrl view = (PDFViewCtrl) screen.findViewById(com.jalranix.android.scribble.R.id.pdfviewctrl);
		view.setCurrentPage(2);
		// Calling setCurrentPage(2) before the switch keeps page 2 at the screen centre in
		// continuous mode.
		shadowOf(screen).clickMenuItem(R.id.menu_page_mode); // continuous: page 2 under page 1, still showing page 2
		assertTrue(view.convPagePtToScreenPt(100, 100, 2)[1] > view.convPagePtToScreenPt(100, 100, 1)[1]);
		assertEquals(2, view.getPageNumberFromScreenPt(view.getWidth() / 2.0, view.getHeight() / 2.0));
		// Only the current page is rotated: PDFBox reads 0 on the first page and 90 on the second.
		shadowOf(screen).clickMenuItem(R.id.menu_rotate_page);
		try (PDDocument pdf = Loader.loadPDF(view.getDoc().save(0, null))) {
			assertEquals(0, pdf.getPage(0).getRotation());
			assertEquals(90, pdf.getPage(1).getRotation());
		}
		shadowOf(screen).clickMenuItem(R.id.menu_presentation_mode);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!screen.getSupportActionBar().isShowing());
		// The exit button inside the viewer brings the action bar back.
		screen.findViewById(com.jalranix.android.scribble.R.id.exit_presentation).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.getSupportActionBar().isShowing());

		shadowOf(screen).clickMenuItem(R.id.menu_thumb_mode);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = (ViewGroup) view.getParent();
		// The pages grid is found as the last child of the viewer's parent, and it takes the
		// viewer's place on screen.
		GridView pages = (GridView) content.getChildAt(content.getChildCount() - 1);
		assertTrue(pages.isShown() && !view.isShown());
		MenuBuilder menu = optionsMenu(screen);
		assertTrue(!menu.findItem(R.id.menu_rotate_page).isVisible() && !menu.findItem(R.id.menu_page_mode).isVisible());
	}

	/** The screen's options menu as the window builds it. */
	static MenuBuilder optionsMenu(ScribbleActivity a) {
		MenuBuilder menu = new MenuBuilder(a);
		// Calls the two panel callbacks the window uses, first to build and then to prepare the
		// options menu; a null view is passed for the prepare step.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** The id of the row with that label in the main screen's list. */
	static String id(MainActivity main, String label) {
		ListView list = (ListView) main.getContainerFragment().getView().findViewById(R.id.container_list);
		// The row's position is the index of its label, and the adapter item at that position is
		// cast to DataItem to get its id.
		return ((DataItem) list.getAdapter().getItem(labels(main).indexOf(label))).getId();
	}

	/** The stand-in server's state of its drive (locks among it), as it keeps it on disk. */
	static Properties serverState() throws Exception {
		Properties state = new Properties();
		// The server keeps its state as a properties file in the drive folder; it is read fresh on
		// each call, so polls see new locks.
		try (InputStream in = new FileInputStream(new File(drive, ".standin-state"))) {
			state.load(in);
		}
		return state;
	}

	/** The colour PDFBox paints at that point (PDF points) of the page. */
	static int pixel(byte[] pdf, int page, double[] at) throws Exception {
		try (PDDocument d = Loader.loadPDF(pdf)) {
			// renderImage(page - 1) draws at 72 dpi, one pixel per PDF point, so page coordinates
			// index the image directly. The row is flipped because PDF y grows upward: for
			// example, y = 100 on a page 792 high is row 691. The alpha channel is masked off.
			BufferedImage img = new PDFRenderer(d).renderImage(page - 1);
			return img.getRGB((int) at[0], img.getHeight() - 1 - (int) at[1]) & 0xffffff;
		}
	}

	/** The pen's ink. */
	static void assertRed(int rgb) {
		assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 60 && (rgb & 0xff) < 60);
	}

	@Test
	public void failedConversionSaysSo() throws Exception {
		final MainActivity main = folder("Marketing", "Launch.mp4");
		DataItem video = null;
		ListView list = (ListView) main.getContainerFragment().getView().findViewById(R.id.container_list);
		// If several rows are labelled Launch.mp4, the last one is used.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("Launch.mp4".equals(((DataItem) list.getAdapter().getItem(i)).getLabel())) {
				video = (DataItem) list.getAdapter().getItem(i);
			}
		}
		// openPdfFile is given the item's PDF URL and fields directly, and the server's failed
		// conversion must end in a dialog showing the conversion-failed message.
		main.openPdfFile(video.getPdfUrl(), null, video.getLabel(), String.valueOf(video.getParentContainerId()), null,
				video.getId(), String.valueOf(video.getRcid()), video.getMimeType(), false, true, null, false);
		waitFor("the message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& main.getString(R.string.scribble_conversion_failed_message).equals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}
}

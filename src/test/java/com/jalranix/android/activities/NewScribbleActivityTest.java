/*
 * Drives the new-scribble screen under Robolectric on a fresh copy of a blank PDF from the raw
 * resources, and checks the user's actions in the document the view holds or in the PDF the share
 * menu hands to a mail app. Each test starts from the screen opened before it, except the
 * presentation test, which reopens the file as a viewer. Helpers click toolbar buttons and then
 * idle the main looper, so posted work has run before anything is asserted. Screen points are
 * turned into page points so PDFBox can render the saved bytes and read the colour there.
 */
package com.jalranix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jalranix.android.AppHarness;
import com.jalranix.android.newscribble.CoreFragmentBase;
import com.jalranix.android.newscribble.SettingsState;
import com.jalranix.android.scribble.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import soldebex.PDF.PDFViewCtrl;

/**
 * The scribble screen on a new scribble, opened as the main screen opens it on a local PDF: what
 * is drawn, undone, added, turned and deleted is checked in the PDF the screen shares.
 */
@RunWith(RobolectricTestRunner.class)
public class NewScribbleActivityTest extends AppHarness {

	/**
	 * The screen under test, set before each test and replaced by the presentation test; the
	 * helpers always read whichever screen is current.
	 */
	private ActivityController<NewScribbleActivity> controller;

	@Before
	public void openNewScribble() throws Exception {
		// Every test but the presentation one begins on a new scribble.
		controller = open(true);
	}

	/**
	 * Copies the blank PDF over the cache file each time, so nothing drawn by an earlier test
	 * leaks in, then starts the screen with the extras the main screen passes. newScribble chooses
	 * between a scribble and a plain viewer, and setup() runs create, start and resume before
	 * returning.
	 */
	private static ActivityController<NewScribbleActivity> open(boolean newScribble) throws Exception {
		File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.pdf");
		try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(com.jalranix.android.R.raw.emptypdf)) {
			Files.copy(in, pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NewScribbleActivity.class);
		i.putExtra("local_uri", pdf.getAbsolutePath());
		i.putExtra("filename", pdf.getName());
		i.putExtra("canModify", true);
		i.putExtra("newScribble", newScribble);
		return Robolectric.buildActivity(NewScribbleActivity.class, i).setup();
	}

	private CoreFragmentBase core() {
		// The fragment holding the view and the undo stack, looked up through the screen's child
		// fragment manager.
		return ScribbleScreensTest.core(controller.get());
	}

	private PDFViewCtrl view() {
		return core().getPDFViewCtrl();
	}

	private void click(int id) {
		controller.get().findViewById(id).performClick();
		// Idling runs what the click posted, such as committing a stroke or showing a dialog,
		// before the caller checks anything.
		ShadowLooper.idleMainLooper();
	}

	/** Draws with the pen, which a new scribble starts with, and commits the stroke with the hand tool; returns its middle on page 1. */
	private double[] drawStroke() {
		ScribbleScreensTest.stroke(view());
		click(R.id.handtool);
		// The stroke runs along the vertical middle of the view, so the screen centre lies on the
		// ink; it is converted to page points so it can be looked up in a rendered PDF.
		return view().convScreenPtToPagePt(view().getWidth() / 2f, view().getHeight() / 2f, 1);
	}

	/** Shares the document as a user does (to a mail app) and reads the PDF handed over. */
	private byte[] shared() throws Exception {
		NewScribbleActivity screen = controller.get();
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
		// Registers an activity that accepts a PDF send, so the share has a target to resolve.
		shadowOf(screen.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(screen.getPackageManager()).addIntentFilterForActivity(mail, new IntentFilter(Intent.ACTION_SEND, "application/pdf"));
		shadowOf(screen).clickMenuItem(com.jalranix.android.R.id.menu_share);
		// The started intent is a chooser that carries the real send intent as EXTRA_INTENT; the
		// send's stream extra is a file URI whose path is read straight from disk.
		Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		return Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath());
	}

	private void undo() throws Exception {
		click(R.id.undobutton);
		// The undo is not complete when the click returns, so this polls until page 1 has no
		// annotations; it expects the undone stroke to be the only one.
		waitFor("the undo", () -> view().getDoc().getPage(1).getNumAnnots() == 0);
	}

	@Test
	public void strokeIsSavedWithItsInkAndUndoTakesItAway() throws Exception {
		double[] middle = drawStroke();
		undo();
		// With the one stroke undone the stack is empty, so the button is off.
		assertFalse(controller.get().findViewById(R.id.undobutton).isEnabled());
		// 0xffffff is white: the blank page shows through where the ink was.
		assertEquals(0xffffff, ScribbleScreensTest.pixel(shared(), 1, middle));

		// drawStroke left the hand tool selected, so the pen is picked again before the second
		// stroke.
		click(R.id.pentool);
		drawStroke();
		byte[] saved = shared();
		ScribbleScreensTest.assertRed(ScribbleScreensTest.pixel(saved, 1, middle));
		// A point 60 points above the middle lies off the stroke and stays white, so the ink is a
		// line and not a filled page.
		assertEquals(0xffffff, ScribbleScreensTest.pixel(saved, 1, new double[] {middle[0], middle[1] + 60}));
		try (PDDocument pdf = Loader.loadPDF(saved)) {
			assertEquals(1, pdf.getNumberOfPages());
			assertTrue(pdf.getPage(0).getAnnotations().isEmpty()); // flattened into the page
		}
	}

	@Test
	public void pagesAreAddedTurnedAndDeletedInTheSavedPdf() throws Exception {
		View delete = controller.get().findViewById(R.id.page_delete);
		// With a single page the delete button is hidden; it appears once there is a second page.
		assertEquals(View.INVISIBLE, delete.getVisibility());
		click(R.id.handtool);
		click(R.id.page_add);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // a blank page, shown at once
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, delete.getVisibility());
		// the toolbar still shows the hand, so a pen tap picks the pen and the new page takes its stroke
		click(R.id.pentool);
		ScribbleScreensTest.stroke(view());
		// Page 2 is asked for because the added page is the one shown.
		double[] middle = view().convScreenPtToPagePt(view().getWidth() / 2f, view().getHeight() / 2f, 2);
		click(R.id.handtool);
		// save(0, null) gives the document's bytes directly, without going through the share.
		ScribbleScreensTest.assertRed(ScribbleScreensTest.pixel(view().getDoc().save(0, null), 2, middle));
		// Turns the current page, which is page 2.
		shadowOf(controller.get()).clickMenuItem(com.jalranix.android.R.id.menu_rotate_page);
		try (PDDocument pdf = Loader.loadPDF(shared())) {
			assertEquals(2, pdf.getNumberOfPages());
			assertEquals(0, pdf.getPage(0).getRotation());
			assertEquals(90, pdf.getPage(1).getRotation());
			// The turned page keeps the same media box width, so the turn is stored as the page's
			// rotation and not by resizing it.
			assertEquals(pdf.getPage(0).getMediaBox().getWidth(), pdf.getPage(1).getMediaBox().getWidth(), 0.01);
		}

		// Page 1 is made current so the delete removes the first, unturned page, and the turned
		// page should be the one left.
		view().setCurrentPage(1);
		click(R.id.page_delete);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Back to one page, so the delete button hides again.
		assertEquals(View.INVISIBLE, delete.getVisibility());
		try (PDDocument pdf = Loader.loadPDF(shared())) {
			assertEquals(1, pdf.getNumberOfPages());
			assertEquals(90, pdf.getPage(0).getRotation()); // the turned page is the one left
		}
	}

	@Test
	public void drawingToolsAndUndoSurviveRecreation() throws Exception {
		double[] middle = drawStroke();
		// Recreates the activity as a configuration change would, passing saved state to a new
		// instance; controller.get() now returns the new screen.
		controller.recreate();
		ShadowLooper.idleMainLooper();
		// The scribble decorator is still set after recreation, so the screen is still in drawing
		// mode.
		assertTrue(core().getUState().hasDecorator(SettingsState.Decorators.Scribble));
		// The stroke drawn before recreation is still in the restored document.
		ScribbleScreensTest.assertRed(ScribbleScreensTest.pixel(view().getDoc().save(0, null), 1, middle));

		undo();
		assertEquals(0xffffff, ScribbleScreensTest.pixel(view().getDoc().save(0, null), 1, middle));
		click(R.id.pentool);
		drawStroke(); // the restored tools still reach the undo stack
		// Exactly one entry: the undo emptied the stack and the new stroke added one.
		assertEquals(1, core().getUndos().size());
		ScribbleScreensTest.assertRed(ScribbleScreensTest.pixel(shared(), 1, middle));
	}

	@Test
	public void presentationShowsThePageFullScreenAndItsExitReturnsToIt() throws Exception {
		// Replaces the new scribble opened before the test with a viewer on the same file.
		controller = open(false); // a PDF to view
		NewScribbleActivity screen = controller.get();
		shadowOf(screen).clickMenuItem(com.jalranix.android.R.id.menu_presentation_mode);
		ShadowLooper.idleMainLooper();
		assertFalse(screen.getSupportActionBar().isShowing());
		// isShown also needs every parent visible, so the exit button is really on screen.
		assertTrue(screen.findViewById(R.id.exit_presentation).isShown());
		click(R.id.exit_presentation);
		// After exiting, the exit button is gone from the view tree, not just hidden.
		assertEquals(null, screen.findViewById(R.id.exit_presentation));
		assertTrue(screen.getSupportActionBar().isShowing());
		assertTrue(view().isShown() && view().getDoc() != null);

		double fit = view().getZoom(); // a double-tap zooms again
		float x = view().getWidth() / 2f, y = view().getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Two taps 100 ms apart at the centre, each 50 ms long, make a double-tap; the zoom should
		// then be twice the fitted zoom.
		for (long at : new long[] {t, t + 100}) {
			view().dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
			view().dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		// Compared with a small tolerance because the zoom is a double.
		assertEquals(2 * fit, view().getZoom(), 1e-6);
	}
}

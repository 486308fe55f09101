package com.jalranix.android.newscribble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jalranix.android.scribble.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import soldebex.PDF.MyTools.MyFreehandCreate;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Page;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until AndroidApplication builds (issue 5)
public class CoreFragmentBaseTest {

	private ActivityController<ScribbleHost> controller;
	private File pdf;

	@Before
	public void openNewScribble() throws Exception {
		pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.pdf");
		try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(com.jalranix.android.R.raw.emptypdf)) {
			Files.copy(in, pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		controller = Robolectric.buildActivity(ScribbleHost.class).setup();
		controller.get().getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, ScribbleHost.Provider.create(pdf.getAbsolutePath(), true), "provider").commit();
		controller.get().getSupportFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper();
	}

	private ScribbleHost.Provider provider() {
		return (ScribbleHost.Provider) controller.get().getSupportFragmentManager().findFragmentByTag("provider");
	}

	private CoreFragmentBase core() {
		return provider().core();
	}

	private PDFViewCtrl view() {
		return core().getPDFViewCtrl();
	}

	private PDFDoc doc() {
		return view().getDoc();
	}

	private void click(int id) {
		controller.get().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Drags the pen across the middle of the page and commits the stroke by picking the hand tool. */
	private double[] drawStroke() {
		PDFViewCtrl v = view();
		float y = v.getHeight() / 2f, x1 = v.getWidth() / 3f, x2 = v.getWidth() * 2 / 3f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y, 0));
		assertTrue(v.getTool() instanceof MyFreehandCreate);
		click(R.id.handtool);
		double[] a = v.convScreenPtToPagePt(x1, y, 1), b = v.convScreenPtToPagePt(x2, y, 1);
		return new double[] {a[0], a[1], b[0], b[1]};
	}

	private static int annots(Page page) throws Exception {
		return page.getNumAnnots();
	}

	@Test
	public void penStrokeBecomesInkAnnotationAndUndoRemovesIt() throws Exception {
		assertTrue(view().getWidth() > 0);
		double[] stroke = drawStroke();

		Page page = doc().getPage(1);
		assertEquals(1, annots(page));
		soldebex.PDF.Rect r = page.getAnnot(0).getRect();
		assertTrue(r.getX1() <= stroke[0] && r.getX2() >= stroke[2]);
		assertTrue(Math.min(r.getY1(), r.getY2()) <= stroke[1] && Math.max(r.getY1(), r.getY2()) >= stroke[1]);
		assertTrue(doc().isModified());

		View undo = controller.get().findViewById(R.id.undobutton);
		assertTrue(undo.isEnabled());
		click(R.id.undobutton);
		long end = System.currentTimeMillis() + 5000;
		while (annots(page) > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(0, annots(page));
		assertFalse(undo.isEnabled());
	}

	@Test
	public void savedPdfHasThePagesAndTheStroke() throws Exception {
		double[] stroke = drawStroke();
		File out = new File(pdf.getParentFile(), "saved.pdf");
		core().save(new FileOutputStream(out));

		try (PDDocument saved = Loader.loadPDF(out)) {
			assertEquals(1, saved.getNumberOfPages());
			assertTrue(saved.getPage(0).getAnnotations().isEmpty()); // flattened into the page
			BufferedImage img = new PDFRenderer(saved).renderImage(0, 1f);
			int h = img.getHeight();
			int mid = img.getRGB((int) ((stroke[0] + stroke[2]) / 2), h - 1 - (int) stroke[1]);
			assertTrue(Integer.toHexString(mid), (mid >> 16 & 0xff) > 200 && (mid >> 8 & 0xff) < 60 && (mid & 0xff) < 60); // red pen
			int outside = img.getRGB((int) ((stroke[0] + stroke[2]) / 2), h - 1 - (int) stroke[1] - 60);
			assertEquals(0xFFFFFFFF, outside);
		}
	}

	@Test
	public void pagesAreAddedDeletedAndRotated() throws Exception {
		assertEquals(1, doc().getPageCount());
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.page_delete).getVisibility());

		click(R.id.page_add);
		AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(choose).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertEquals(2, doc().getPageCount());
		assertEquals(2, view().getCurrentPage());
		assertEquals(doc().getPage(1).getPageWidth(), doc().getPage(2).getPageWidth(), 0.01);
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.page_delete).getVisibility());

		core().rotate(CoreFragmentBase.Rotation.rotate_90);
		assertEquals(CoreFragmentBase.Rotation.rotate_90, core().getRotation());
		try (PDDocument saved = Loader.loadPDF(doc().save(0, null))) {
			assertEquals(90, saved.getPage(1).getRotation());
			assertEquals(0, saved.getPage(0).getRotation());
		}

		view().setCurrentPage(1);
		click(R.id.page_delete);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, doc().getPageCount());
		assertEquals(1, doc().getPage(1).getRotation()); // the turned page is the one left
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.page_delete).getVisibility());
	}

	@Test
	public void settingsAndUndoSurviveRecreation() throws Exception {
		drawStroke();
		SettingsState state = core().getUState();
		state.setSelectedPenSize(500);
		state.setSelectedColorArrow(new soldebex.PDF.ColorPt(0, 0, 1, 1));
		assertEquals(1, core().getUndos().size());

		controller.recreate();
		ShadowLooper.idleMainLooper();

		SettingsState restored = core().getUState();
		assertNotNull(doc());
		assertEquals(500, restored.getSelectedPenSize());
		assertEquals(1.0, restored.getSelectedColorArrow().get(2), 0);
		assertTrue(restored.hasDecorator(SettingsState.Decorators.Scribble));
		assertTrue(restored.isDocumentChanged());
		assertEquals(1, annots(doc().getPage(1)));
		assertEquals(1, core().getUndos().size());

		click(R.id.undobutton);
		assertEquals(0, annots(doc().getPage(1)));
		assertEquals(0, core().getUndos().size());

		click(R.id.pentool);
		drawStroke(); // the restored tools still reach the undo stack
		assertEquals(1, annots(doc().getPage(1)));
		assertEquals(1, core().getUndos().size());
	}
}

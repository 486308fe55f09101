/*
 * Drives DocumentEditorActivity under Robolectric on files written into a temporary folder. These
 * are plain text files, and office files built as small zip archives holding only the parts each
 * test needs. Each test opens the editor with open, then sends key events, answers dialogs or
 * calls the print spooler, idling the main looper after each step so the editor's posted work has
 * run before the asserts. The controller kept in the field is the only one teardown closes, so a
 * test that opens a second file must close the first itself.
 */
package com.jalranix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renvaren.tgv.lib.print.PrintSpooler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DocumentEditorActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Holds the editor opened last; open overwrites it, so only that editor is taken down after
	 * the test.
	 */
	private ActivityController<DocumentEditorActivity> controller;

	@After
	public void close() {
		if (controller != null) {
			// Runs pause, stop and destroy in lifecycle order, so the editor ends its lifecycle
			// within the test that opened it.
			controller.pause().stop().destroy();
		}
	}

	/** As the app starts the editor: ACTION_EDIT on a file:// URI with no type, and its extras. */
	private DocumentEditorActivity open(File file) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentEditorActivity.class);
		intent.setData(Uri.fromFile(file));
		intent.setAction(Intent.ACTION_EDIT);
		intent.putExtra("document_name", file.getName());
		// Parent and rcid extras are fixed values; the tests below check the title, the file
		// content and the dialogs, not these ids.
		intent.putExtra("document_parentId", "17");
		intent.putExtra("document_rcid", "42");
		controller = Robolectric.buildActivity(DocumentEditorActivity.class, intent).setup();
		// Idled once so that work the editor posts while loading, such as its title or an error
		// dialog, has run before the caller looks.
		idle();
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(DocumentEditorActivity activity, int keyCode, int metaState) {
		// Down then up, both with the same meta state; passing META_CTRL_ON on both makes the
		// Ctrl+F below a chord rather than a plain F.
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, metaState));
		idle();
	}

	private File textFile(String name, String content) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private File officeFile(String name, String... entries) throws Exception {
		File file = new File(folder.getRoot(), name);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		// entries alternate name and content, so for four entries i takes 0 and 2. An odd count
		// would make entries[i + 1] throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		zip.close();
		return file;
	}

	/** 85 lines: three pages of 40 lines, "needle" on the last. */
	private static String threePages() {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < 85; i++) {
			sb.append("line ").append(i).append('\n');
		}
		return sb.append("needle").toString();
	}

	@Test
	public void opensTextAndDocxWithTitleAndPageCount() throws Exception {
		assertEquals("notes.txt (1/3)", open(textFile("notes.txt", threePages())).getTitle().toString());
		// The first editor is closed here because open replaces the controller field, and teardown
		// closes only the second.
		close();

		File docx = officeFile("report.docx", "word/document.xml",
				"<w:document><w:body><w:p><w:r><w:t>Quarterly</w:t></w:r></w:p>"
						+ "<w:p><w:r><w:t xml:space=\"preserve\">report </w:t></w:r></w:p></w:body></w:document>");
		assertEquals("report.docx (1/1)", open(docx).getTitle().toString());
	}

	@Test
	public void typingThenBackSavesTheTextFileAndFinishes() throws Exception {
		File file = textFile("draft.txt", "hello");
		DocumentEditorActivity activity = open(file);

		// The typed x lands before hello, so the expected file reads xhello, which shows the
		// cursor starts at the beginning of the text.
		press(activity, KeyEvent.KEYCODE_X, 0);
		// The file is read only after Back, which is what writes it and finishes the editor.
		press(activity, KeyEvent.KEYCODE_BACK, 0);

		assertEquals("xhello", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void findRequestOpensStringDialogAndItsAnswerReachesTheEngine() throws Exception {
		DocumentEditorActivity activity = open(textFile("notes.txt", threePages()));

		press(activity, KeyEvent.KEYCODE_F, KeyEvent.META_CTRL_ON);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		((EditText) shadowOf(dialog).getView()).setText("needle");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The page part of the title moving from 1/3 to 3/3 shows the search went to page 3, where
		// needle is.
		assertEquals("notes.txt (3/3)", activity.getTitle().toString());
	}

	@Test
	public void cellEditRequestOpensCellDialogWithFormulaCategories() throws Exception {
		File xlsx = officeFile("budget.xlsx",
				"xl/sharedStrings.xml", "<sst><si><t>Rent</t></si></sst>",
				"xl/worksheets/sheet1.xml", "<worksheet><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c>"
						+ "<c r=\"B1\"><v>950</v></c></row></sheetData></worksheet>");
		DocumentEditorActivity activity = open(xlsx);

		// Down then centre selects a cell and asks to edit it; the dialog that opens is titled B1
		// and holds that cell's 950.
		press(activity, KeyEvent.KEYCODE_DPAD_DOWN, 0);
		press(activity, KeyEvent.KEYCODE_DPAD_CENTER, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("B1", shadowOf(dialog).getTitle().toString());
		LinearLayout view = (LinearLayout) shadowOf(dialog).getView();
		// The dialog's view is a LinearLayout. Child 1 is a ScrollView wrapping the EditText with
		// the cell's value, and child 0 is the control that opens the formula categories.
		assertEquals("950", ((EditText) ((ScrollView) view.getChildAt(1)).getChildAt(0)).getText().toString());

		view.getChildAt(0).performClick();
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		ExpandableListAdapter adapter = ((ExpandableListView) content.getChildAt(0)).getExpandableListAdapter();
		// Two category groups are expected, Math first, with three functions in the second group.
		assertEquals(2, adapter.getGroupCount());
		assertEquals("Math", adapter.getGroup(0));
		assertEquals(3, adapter.getChildrenCount(1));
	}

	private static Bitmap jpeg(String path) throws Exception {
		byte[] bytes = Files.readAllBytes(new File(path).toPath());
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap page = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		assertEquals("image/jpeg", options.outMimeType);
		return page;
	}

	/** Whether any pixel of a line's text band (40 lines a page) is dark. */
	private static boolean inked(Bitmap page, int line) {
		int lineHeight = page.getHeight() / 41;
		for (int y = (line + 1) * lineHeight - lineHeight / 2; y < (line + 1) * lineHeight; y++) {
			for (int x = 0; x < page.getWidth(); x++) {
				if (Color.red(page.getPixel(x, y)) < 100) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void printSpoolerWritesTheAskedPagesAsJpegsOfTheirText() throws Exception {
		open(textFile("notes.txt", threePages()));
		final List<Object> heard = new ArrayList<Object>();
		PrintSpooler spooler = new PrintSpooler(new PrintSpooler.PrintSpoolerEventListener() {
			public void onPrintSpoolerComplete(boolean result) {
				heard.add(result);
			}

			public void onPrintSpoolerProgress(int page, int percentComplete) {
				heard.add(page);
			}
		});
		String spool = folder.getRoot() + "/spool/";
		// Asks for pages 1 and 3 only, written as JPEG files under spool. The call itself returns
		// true, and the outcome arrives through the listener once the main looper idles.
		assertTrue(spooler.spoolPages(new int[] { 1, 3 }, 100, 300, 820, spool));
		idle();
		// progress at each page's size and after each of its four bands, then the end
		assertEquals(Arrays.asList(1, 1, 1, 1, 1, 3, 3, 3, 3, 3, true), heard);
		Bitmap first = jpeg(spooler.getSpooledPath(1));
		Bitmap third = jpeg(spooler.getSpooledPath(3));
		// page 1 has 40 lines, page 3 the last five
		assertTrue(inked(first, 0) && inked(first, 39));
		assertTrue(inked(third, 0) && inked(third, 4) && !inked(third, 5));

		// there is no page 4
		heard.clear();
		// A page past the end still makes spoolPages return true; the failure shows only as one
		// progress call for page 4 followed by complete with false.
		assertTrue(spooler.spoolPages(new int[] { 4 }, 100, 300, 820, spool));
		idle();
		assertEquals(Arrays.asList(4, false), heard);
	}

	@Test
	public void fileThatCannotBeOpenedShowsTheErrorDialog() throws Exception {
		// The file is never created, so opening it fails.
		DocumentEditorActivity activity = open(new File(folder.getRoot(), "missing.docx"));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(com.jalranix.android.smartoffice.R.string.renvaren_error_start),
				shadowOf(dialog).getMessage().toString());
		// Confirming the error dialog ends the editor.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}
}

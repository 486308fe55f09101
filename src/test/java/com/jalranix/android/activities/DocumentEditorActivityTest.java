package com.jalranix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DocumentEditorActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<DocumentEditorActivity> controller;

	@After
	public void close() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** As the app starts the editor: ACTION_EDIT on a file:// URI with no type, and its extras. */
	private DocumentEditorActivity open(File file) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentEditorActivity.class);
		intent.setData(Uri.fromFile(file));
		intent.setAction(Intent.ACTION_EDIT);
		intent.putExtra("document_name", file.getName());
		intent.putExtra("document_parentId", "17");
		intent.putExtra("document_rcid", "42");
		controller = Robolectric.buildActivity(DocumentEditorActivity.class, intent).setup();
		idle();
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(DocumentEditorActivity activity, int keyCode, int metaState) {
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

		press(activity, KeyEvent.KEYCODE_X, 0);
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

		assertEquals("notes.txt (3/3)", activity.getTitle().toString());
	}

	@Test
	public void cellEditRequestOpensCellDialogWithFormulaCategories() throws Exception {
		File xlsx = officeFile("budget.xlsx",
				"xl/sharedStrings.xml", "<sst><si><t>Rent</t></si></sst>",
				"xl/worksheets/sheet1.xml", "<worksheet><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c>"
						+ "<c r=\"B1\"><v>950</v></c></row></sheetData></worksheet>");
		DocumentEditorActivity activity = open(xlsx);

		press(activity, KeyEvent.KEYCODE_DPAD_DOWN, 0);
		press(activity, KeyEvent.KEYCODE_DPAD_CENTER, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("B1", shadowOf(dialog).getTitle().toString());
		LinearLayout view = (LinearLayout) shadowOf(dialog).getView();
		assertEquals("950", ((EditText) ((ScrollView) view.getChildAt(1)).getChildAt(0)).getText().toString());

		view.getChildAt(0).performClick();
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		ExpandableListAdapter adapter = ((ExpandableListView) content.getChildAt(0)).getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		assertEquals("Math", adapter.getGroup(0));
		assertEquals(3, adapter.getChildrenCount(1));
	}

	@Test
	public void fileThatCannotBeOpenedShowsTheErrorDialog() throws Exception {
		DocumentEditorActivity activity = open(new File(folder.getRoot(), "missing.docx"));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(com.jalranix.android.smartoffice.R.string.renvaren_error_start),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}
}

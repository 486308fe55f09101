/*
 * Follows the edit flow on a file. A long press offers Edit, and the app asks whether to lock the
 * file, or locks it at once when autolock is on. An edit intent for DocumentEditorActivity then
 * carries the local copy. Going to the editor and back is reproduced with a pause and a resume of
 * the main activity. Either the changed copy is uploaded as a new version and the user is asked to
 * unlock, or an unchanged copy is deleted and the file unlocked.
 */
package com.jalranix.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.jalranix.android.ActionsHarness;
import com.jalranix.android.activities.DocumentEditorActivity;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.client.cache.CacheDatabase;
import com.jalranix.android.client.TransferQueueItem;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IOpenEditImplTest extends ActionsHarness {

	/** Edits Notes.txt up to the editor's chooser; returns the local copy it was given. */
	private static File edit(final MainActivity main, String label) throws Exception {
		pick(longPress(main, label), "Edit");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Lock the file while you edit it?", shadowOf(ask).getMessage().toString());
		// The positive button accepts the lock, and the editor intent is looked for only after
		// this answer.
		press(DialogInterface.BUTTON_POSITIVE);
		return editorFile(main);
	}

	/** No other editor is installed: the team's policy lets the app's own editor open the local copy. */
	private static File editorFile(final MainActivity main) throws Exception {
		// peek leaves the intent in place, so the getNextStartedActivity that follows still
		// returns it.
		waitFor("the editor", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, editor.getAction());
		assertEquals(DocumentEditorActivity.class.getName(), editor.getComponent().getClassName());
		return new File(editor.getData().getPath());
	}

	@Test
	public void changedFileIsUploadedAsNewVersionAndUnlocked() throws Exception {
		final MainActivity main = openFolder("alice", "alice123", 1, "Engineering");
		File copy = edit(main, "Notes.txt");
		waitForLock(main, "Notes.txt");
		// The copy is opened for appending, so its original text stays and the added line makes it
		// differ from the server's version.
		FileOutputStream out = new FileOutputStream(copy, true);
		out.write("\nedited on the phone".getBytes("UTF-8"));
		out.close();
		// back from the editor
		backFromEditor(main);
		// The contents address is built from the row's id so the server can be asked directly,
		// without going through the app.
		final String url = server.getUrl() + "/media/" + row(main, "Notes.txt").getId() + "/contents";
		waitFor("the new version on the server", () -> fetch(url, Collections.<String, String>emptyMap(), null).contains("edited on the phone"));
		// The message is compared too, because the earlier lock question is also an AlertDialog
		// and could be the one found.
		waitFor("the unlock question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& "You have finished editing. Unlock the file?".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor("the row unlocked", () -> !row(main, "Notes.txt").isLocked());
		// the main screen's check of the edit folder does not send the same copy again
		int sent = 0;
		// Completed rows stay in the queue until cleared, so a count of one holds even after the
		// upload has finished.
		for (TransferQueueItem item : CacheDatabase.getInstance(main).getTransferQueue()) {
			sent += "Notes.txt".equals(item.getLabel()) ? 1 : 0;
		}
		assertEquals(1, sent);
	}

	@Test
	public void unchangedFileIsUnlockedAndItsCopyRemoved() throws Exception {
		// Autolock must be stored before the Edit action. That is why this test goes straight to
		// editorFile instead of through edit.
		PreferenceAutolock.on();
		final MainActivity main = openFolder("alice", "alice123", 1, "Engineering");
		pick(longPress(main, "Specification.docx"), "Edit");
		// with autolock on the file is locked without asking
		File copy = editorFile(main);
		waitForLock(main, "Specification.docx");
		backFromEditor(main);
		waitFor("the row unlocked", () -> !row(main, "Specification.docx").isLocked());
		// The copy was never written to, so coming back from the editor deletes it instead of
		// queuing an upload.
		assertFalse(copy.exists());
		waitFor("the unlock's toast", () -> ShadowToast.showedToast("File unlocked"));
	}

	/** The lock shows in the row, and the item's menu was loaded again meanwhile (the user is in the editor). */
	private static void waitForLock(final MainActivity main, String label) throws Exception {
		waitFor("the lock", () -> row(main, label).isLocked());
		final String id = row(main, label).getId();
		// The row can show the lock before the item model has been reloaded. The wait holds until
		// the model's definition also reports the file as locked.
		waitFor("the item with its lock", () -> ItemModel.getItemModel(InterfaceModel.getInterfaceModel(), id).getItemDefinition() != null
				&& ItemModel.getItemModel(InterfaceModel.getInterfaceModel(), id).getItemDefinition().isLocked());
	}

	private static void backFromEditor(MainActivity main) {
		android.app.Instrumentation i = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		// A pause and then a resume of the main activity play the part of leaving for the editor
		// and returning. idle then runs what the resume posted.
		i.callActivityOnPause(main);
		i.callActivityOnResume(main);
		idle();
	}

	static final class PreferenceAutolock {
		static void on() {
			// commit writes synchronously, so the preference is in place before the next step
			// reads it.
			android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
					.edit().putBoolean("autolock", true).commit();
		}
	}
}

/*
 * Exercises locking through the row menu. One user locks and unlocks a file and sees the lock in
 * the row, in the item model and in toasts. A file locked by another user then shows up under a
 * "Locked files" entry at the top of the list, and unlocking it asks for confirmation first.
 * ActionsHarness supplies the login, folder and menu helpers used here.
 */
package com.jalranix.android.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalranix.android.ActionsHarness;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockUtilTest extends ActionsHarness {

	@Test
	public void lockAndUnlockFromTheMenuShowInTheListAndTheLockedFolder() throws Exception {
		final MainActivity main = openFolder("alice", "alice123", 1, "Engineering");
		pick(longPress(main, "Specification.docx"), "Lock");
		// The lock shows in the row's data and a toast confirms it.
		waitFor("the lock in the row", () -> row(main, "Specification.docx").isLocked());
		waitFor("the toast", () -> ShadowToast.showedToast("File locked"));
		final String id = row(main, "Specification.docx").getId();
		// The menu offers Unlock only once the item model's definition reports the lock. The test
		// waits for that before long-pressing again.
		waitFor("the menu with the lock", () -> ItemModel.getItemModel(InterfaceModel.getInterfaceModel(), id).getItemDefinition() != null
				&& ItemModel.getItemModel(InterfaceModel.getInterfaceModel(), id).getItemDefinition().isLocked());
		pick(longPress(main, "Specification.docx"), "Unlock");
		waitFor("the row unlocked", () -> !row(main, "Specification.docx").isLocked());
		waitFor("the toast", () -> ShadowToast.showedToast("File unlocked"));
	}

	@Test
	public void lockOfSomeoneElseIsReleasedOnlyAfterAskingAndListedInLockedFiles() throws Exception {
		final MainActivity bob = openFolder("bob@acme.example", "bob123", 1, "Engineering");
		pick(longPress(bob, "Notes.txt"), "Lock");
		// The lock must be in place before this user logs out, so the next user sees it.
		waitFor("bob's lock", () -> row(bob, "Notes.txt").isLocked());

		logOut(bob);
		pointAppAtServer();
		final MainActivity main = openFolder("alice", "alice123", 1);
		// With a file locked by someone else, the list opens with "Locked files" as its first row.
		assertEquals("Locked files", rows(main).get(0));
		openFolderRow(main, "Locked files");
		waitFor("the locked file", () -> rows(main).contains("Notes.txt"));
		final AlertDialog menu = longPress(main, "Notes.txt");
		pick(menu, "Unlock");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// Unlocking another user's lock asks first and names the holder.
		assertEquals("The file is locked by Bob Brown. Continue anyway?", shadowOf(ask).getMessage().toString());
		// Confirming releases the lock, which the toast below shows.
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor("the lock released", () -> ShadowToast.showedToast("File unlocked"));
	}

	/**
	 * Clicks a row by its position in the list. No view is passed, and the position is also used
	 * as the row id.
	 */
	private static void openFolderRow(MainActivity main, String label) {
		int position = rows(main).indexOf(label);
		list(main).performItemClick(null, position, position);
	}
}

/*
 * Drives a download from start to finish against the harness's server and drive. A long press on a
 * file offers Download, the test waits for the finished notification, and the saved copy is
 * compared byte for byte with the drive's file. The downloads list is then opened from the options
 * menu, and the entry is deleted through its context menu and confirmation. Last, a file removed
 * from the drive is downloaded, to check that a failed download writes no error reply into the
 * file.
 */
package com.jalranix.android.dialog.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.jalranix.android.ActionsHarness;
import com.jalranix.android.R;
import com.jalranix.android.activities.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadsListFragmentTest extends ActionsHarness {

	@Test
	public void downloadLandsInTheDownloadsFolderAndTheListOpensAndDeletesIt() throws Exception {
		final MainActivity main = openFolder("alice", "alice123", 1, "Engineering");
		pick(longPress(main, "Notes.txt"), "Download");
		final File file = new File(Environment.getExternalStorageDirectory(), "Jalranix/Notes.txt");
		final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// waitFor polls until a notification titled Download complete is posted, because only then
		// is the saved file complete enough to compare.
		waitFor("the finished download", () -> shadowOf(nm).getAllNotifications().stream()
				.anyMatch(n -> "Download complete".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
		assertArrayEquals(Files.readAllBytes(new File(drive, "Acme/Projects/Engineering/Notes.txt").toPath()), Files.readAllBytes(file.toPath()));

		main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.menu_downloads, 0, 0, "Downloads"));
		idle();
		DownloadsListFragment downloads = (DownloadsListFragment) main.getSupportFragmentManager().findFragmentByTag("downloads_dialog");
		ListView list = (ListView) downloads.getView().findViewById(R.id.downloads_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Notes.txt", list.getAdapter().getItem(0));
		// The list is measured and laid out by hand so it creates its child rows. Without a child
		// at index 0, there would be no view to open the context menu for.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
		idle();
		pick((AlertDialog) ShadowDialog.getLatestDialog(), "Delete");
		// The positive button confirms the delete. After it, both the file on external storage and
		// the adapter's only entry are gone.
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(file.exists());
		assertEquals(0, list.getAdapter().getCount());

		// a file gone from the server: the server's error page is not kept as the file
		assertTrue(new File(drive, "Acme/Projects/Engineering/Notes.txt").delete());
		pick(longPress(main, "Notes.txt"), "Download");
		waitFor("the failed download", () -> shadowOf(nm).getAllNotifications().stream()
				.anyMatch(n -> "Download failed".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
		// File.length gives 0 for both an empty file and a missing one. So this checks only that
		// no bytes from the failed request were written to the file.
		assertEquals(0, file.length());
	}
}

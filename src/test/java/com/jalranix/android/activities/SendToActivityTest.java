/*
 * Drives the share-and-pick screen as a Robolectric activity under a logged-in account. It covers
 * four flows: sharing a file into a chosen folder, and the next share opening in that same folder;
 * a folder that accepts only an update to a file it already holds; picking a file of the requested
 * MIME type and getting it back as a file Uri; and a queued upload that opens the web page screen.
 * All the helpers reach the screen's views through the fragment tagged "sendto". Each step waits
 * for a condition on the screen before the next action runs.
 */
package com.jalranix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalranix.android.AndroidApplication;
import com.jalranix.android.AppHarness;
import com.jalranix.android.R;
import com.jalranix.android.client.TransferQueueItem;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.tasks.TransferQueueTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Another app shares files into the drive, or picks a file out of it.
 */
@RunWith(RobolectricTestRunner.class)
public class SendToActivityTest extends AppHarness {

	/**
	 * Setting the component lets any action intent, such as ACTION_SEND, reach SendToActivity.
	 * setup() then takes the activity through creation and resume and returns the live instance.
	 */
	private static SendToActivity start(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), SendToActivity.class);
		return Robolectric.buildActivity(SendToActivity.class, intent).setup().get();
	}

	private static ListView list(SendToActivity activity) {
		// Throws NullPointerException if the "sendto" fragment or its view is not there, so
		// callers use it only on an activity that has been set up.
		return (ListView) activity.getSupportFragmentManager().findFragmentByTag("sendto").getView().findViewById(R.id.projectsList);
	}

	private static List<String> rows(SendToActivity activity) {
		List<String> out = new ArrayList<String>();
		ListView list = list(activity);
		// Returns an empty list while the list is hidden or has no adapter, so wait conditions can
		// test rows without failing early. Otherwise it collects each item's label in adapter
		// order.
		for (int i = 0; list.isShown() && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.add(((DataItem) list.getAdapter().getItem(i)).getLabel());
		}
		return out;
	}

	private static void touch(SendToActivity activity, String label) {
		// A missing label gives indexOf -1, so callers wait for the label before touching it. The
		// position doubles as the row id.
		int position = rows(activity).indexOf(label);
		list(activity).performItemClick(null, position, position);
	}

	/**
	 * Tests check only the end of the breadcrumb, for example " > Engineering", not the full path.
	 */
	private static String folderPath(SendToActivity activity) {
		return ((TextView) activity.getSupportFragmentManager().findFragmentByTag("sendto").getView()
				.findViewById(R.id.current_folder)).getText().toString();
	}

	@Test
	public void sharedFileIsUploadedIntoTheChosenFolderWhichIsRemembered() throws Exception {
		login("alice", "alice123");
		// The file is written to external storage so the EXTRA_STREAM Uri points at real content
		// to upload.
		File shared = new File(android.os.Environment.getExternalStorageDirectory(), "Receipt.txt");
		Files.write(shared.toPath(), "paid".getBytes("UTF-8"));
		final SendToActivity send = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
		waitFor("the projects", () -> rows(send).contains("Engineering"));
		// While sharing, no file row is offered at the top level.
		assertFalse(rows(send).contains("Notes.txt"));
		touch(send, "Engineering");
		waitFor("the folder", () -> folderPath(send).endsWith(" > Engineering"));
		// The activity finishing is the sign that the upload was handed off. The file is then
		// looked up by parent id and name.
		send.getSupportFragmentManager().findFragmentByTag("sendto").getView().findViewById(R.id.upload_select).performClick();
		waitFor("the upload", () -> send.isFinishing());
		final String folderId = TransferQueueTest.child("projects", "Engineering").getId();
		waitFor("the file in the folder", () -> TransferQueueTest.child(folderId, "Receipt.txt") != null);

		// the next share opens in the same folder
		final SendToActivity again = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
		// An empty list inside Engineering, which holds Notes.txt when picking, shows that share
		// mode lists folders only.
		waitFor("the remembered folder", () -> folderPath(again).endsWith(" > Engineering") && rows(again).isEmpty());
	}

	@Test
	public void updateOnlyFolderTakesOnlyAFileItAlreadyHas() throws Exception {
		// dave may only update files in Garden, which holds Plan.txt
		login("dave", "dave123");
		// Garden holds Plan.txt but not Seeds.txt, so the send button must be enabled only for
		// Plan.txt. The assertion message names the file that failed.
		for (String name : new String[] { "Seeds.txt", "Plan.txt" }) {
			final SendToActivity send = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(android.os.Environment.getExternalStorageDirectory(), name))));
			waitFor("the projects", () -> rows(send).contains("Garden"));
			touch(send, "Garden");
			// Waiting for both the breadcrumb and an empty list ensures the folder has loaded
			// before the button state is read.
			waitFor("the folder", () -> folderPath(send).endsWith(" > Garden") && rows(send).isEmpty());
			View sendButton = send.getSupportFragmentManager().findFragmentByTag("sendto").getView().findViewById(R.id.upload_select);
			assertEquals(name, name.equals("Plan.txt"), sendButton.isEnabled());
		}
	}

	@Test
	public void pickedFileOfTheAskedTypeIsReturnedAsAFile() throws Exception {
		login("alice", "alice123");
		// ACTION_GET_CONTENT with text/plain puts the screen in pick mode, where files are listed
		// and filtered by type.
		final SendToActivity pick = start(new Intent(Intent.ACTION_GET_CONTENT).setType("text/plain"));
		waitFor("the projects", () -> rows(pick).contains("Engineering"));
		touch(pick, "Engineering");
		waitFor("the folder's files", () -> rows(pick).contains("Notes.txt"));
		// The .docx file must be left out because it does not match text/plain.
		assertFalse(rows(pick).contains("Specification.docx"));
		touch(pick, "Notes.txt");
		waitFor("the download", () -> pick.isFinishing());
		// The result must be RESULT_OK and carry a file-scheme Uri to a local copy with non-empty
		// content.
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		Uri picked = shadowOf(pick).getResultIntent().getData();
		assertEquals("file", picked.getScheme());
		assertTrue(new String(Files.readAllBytes(new File(picked.getPath()).toPath()), "UTF-8").length() > 0);
	}

	@Test
	public void fileMarkedForPrintingOpensThePrintPageAfterItsUpload() throws Exception {
		login("alice", "alice123");
		// No EXTRA_STREAM is given; the activity serves only as the context for queuing the upload
		// directly.
		final SendToActivity send = start(new Intent(Intent.ACTION_SEND).setType("text/plain"));
		File shared = new File(android.os.Environment.getExternalStorageDirectory(), "Print me.txt");
		Files.write(shared.toPath(), "to paper".getBytes("UTF-8"));
		DataItem engineering = TransferQueueTest.child("projects", "Engineering");
		AndroidApplication app = (AndroidApplication) send.getApplication();
		// Queues the upload straight into the application's transfer queue, skipping the screen's
		// upload button. The item targets Engineering by its rcid and id and starts in the Pending
		// state.
		app.addToTransferQueue(send, new TransferQueueItem(null, "Print me.txt", String.valueOf(engineering.getRcid()),
				Long.parseLong(engineering.getId()), true, Uri.fromFile(shared), System.currentTimeMillis(),
				TransferQueueItem.TransferState.Pending, true, "text/plain", false, 0, false));
		// peekNextStartedActivity leaves the intent in place so the condition can be polled
		// repeatedly. getNextStartedActivity then consumes it to check the url extra.
		waitFor("the print page", () -> shadowOf(send).peekNextStartedActivity() != null
				&& WebPageActivity.class.getName().equals(shadowOf(send).peekNextStartedActivity().getComponent().getClassName()));
		assertTrue(shadowOf(send).getNextStartedActivity().getStringExtra("url").contains("action=print&fileId="));
	}
}

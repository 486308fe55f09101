/*
 * Tests the transfer queue end to end under Robolectric, logged in through AppHarness against its
 * server. Each test writes a file to external storage and queues it with Util.uploadFile or
 * AndroidApplication.addToTransferQueue. It then polls the rows CacheDatabase keeps until one
 * reaches the expected TransferState. It then checks the result through the folder listing
 * ContainerModel holds, the handler's message codes, the posted notifications and the started
 * activities. The cases are a plain upload, a name taken by a file another user locked, an expired
 * session, a failed re-login, an unknown folder, a name without extension and the transfers
 * dialog. The transfer table is emptied before each test so that row() matches only rows that test
 * queued.
 */
package com.jalranix.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.jalranix.android.AndroidApplication;
import com.jalranix.android.AppHarness;
import com.jalranix.android.R;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.client.TransferQueueItem;
import com.jalranix.android.client.TransferQueueItem.TransferState;
import com.jalranix.android.client.cache.CacheDatabase;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.dialog.fragments.TransferQueueFragment;
import com.jalranix.android.model.ContainerModel;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The transfer queue uploading into a folder of the stand-in server's drive, as the app queues
 * files with Util.uploadFile.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferQueueTest extends AppHarness {

	private AndroidApplication app;
	private CacheDatabase db;
	/**
	 * Collects the what code of every message the upload sends to the handler. The tests look for
	 * codes 1987 and 1990.
	 */
	private final List<Integer> messages = Collections.synchronizedList(new ArrayList<Integer>());
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
		}
	};

	@Before
	public void emptyQueue() {
		// The CacheDatabase instance comes from the running application, so the rows read here are
		// the ones the queue writes.
		app = (AndroidApplication) RuntimeEnvironment.getApplication();
		db = CacheDatabase.getInstance(app);
		db.clearAllTransfers();
	}

	/**
	 * Loads a folder's model and returns its first child with exactly this label. If there is none
	 * it throws an AssertionError, so the test fails with a message naming the folder.
	 */
	public static DataItem child(String containerId, String label) {
		ContainerModel folder = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(), containerId);
		folder.loadModel();
		for (DataItem item : folder.getContainerInfo().getData()) {
			if (label.equals(item.getLabel())) {
				return item;
			}
		}
		throw new AssertionError(label + " not in " + containerId);
	}

	/**
	 * Writes the text as UTF-8 into a file at the root of external storage, replacing any file of
	 * that name, and returns it for Uri.fromFile.
	 */
	static File deviceFile(String name, String text) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		OutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/**
	 * Returns the first queue row whose label starts with the given text, or null if none does.
	 * Matching by prefix lets "Minutes" find the row after it becomes "Minutes.txt". Each call
	 * reads the table again, so polling sees state changes.
	 */
	private TransferQueueItem row(final String label) throws Exception {
		for (TransferQueueItem item : db.getTransferQueue()) {
			if (item.getLabel().startsWith(label)) {
				return item;
			}
		}
		return null;
	}

	private void waitForState(final String label, final TransferState state) throws Exception {
		// row() is read twice per check, each a fresh read. The condition holds only once a row
		// exists and has exactly the wanted state.
		waitFor(label + " " + state, () -> row(label) != null && row(label).getState() == state);
	}

	/** The labels of a folder's rows as the app has them now. */
	public static List<String> labels(String containerId) {
		// Reads the folder's current info without loading it. The result is empty while none is
		// held, so waitFor keeps polling until a reload brings the new file.
		List<String> out = new ArrayList<String>();
		ContainerModel folder = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(), containerId);
		if (folder.getContainerInfo() != null) {
			for (DataItem item : folder.getContainerInfo().getData()) {
				out.add(item.getLabel());
			}
		}
		return out;
	}

	@Test
	public void uploadsIntoTheFolderWithNotificationAndReload() throws Exception {
		login("alice", "alice123");
		DataItem engineering = child("projects", "Engineering");
		String folderId = engineering.getId();
		File f = deviceFile("Report.txt", "quarterly report");
		// Queues the file for the Engineering folder, passing that folder's rcid as a string and
		// its id.
		Util.uploadFile(app, Uri.fromFile(f), String.valueOf(engineering.getRcid()), folderId, true, false, handler);
		waitForState("Report.txt", TransferState.Completed);
		// 1987 must reach the handler once the upload is done.
		waitFor("the handler's message", () -> messages.contains(1987));
		waitFor("the folder reloaded", () -> labels(folderId).contains("Report.txt"));
		List<String> titles = new ArrayList<String>();
		// The titles of every posted notification are gathered. The list is printed in the failure
		// message, so a wrong title can be seen at once.
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			titles.add(shadowOf(n).getContentTitle().toString());
		}
		assertTrue(titles.toString(), titles.contains("Report.txt uploaded"));
		// The upload starts an activity to refresh the folder. Its intent names the target folder
		// as parentId and sets onlyRefresh to true.
		Intent refresh = shadowOf(app).getNextStartedActivity();
		assertEquals(folderId, refresh.getStringExtra("parentId"));
		assertTrue(refresh.getBooleanExtra("onlyRefresh", false));
	}

	@Test
	public void fileLockedBySomeoneElseIsUploadedUnderTheUsersName() throws Exception {
		login("alice", "alice123");
		DataItem engineering = child("projects", "Engineering");
		String notesId = child(engineering.getId(), "Notes.txt").getId();
		// bob locks the file on the server
		HttpURLConnection login = (HttpURLConnection) new URL(server.getUrl() + "/clientapi/user:login").openConnection();
		login.setDoOutput(true);
		login.getOutputStream().write("username=bob%40acme.example&password=bob123".getBytes("UTF-8"));
		// Reading the header sends the request. Only the name=value part before the first ';' of
		// the cookie is sent back.
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		HttpURLConnection lock = (HttpURLConnection) new URL(server.getUrl() + "/clientapi/file:lock?fileID=" + notesId).openConnection();
		lock.setRequestProperty("Cookie", cookie);
		lock.setDoOutput(true);
		lock.getOutputStream().write("rnd=1".getBytes("UTF-8"));
		// getResponseCode sends the lock request, and a 200 confirms the file is locked before the
		// upload starts.
		assertEquals(200, lock.getResponseCode());

		File f = deviceFile("Notes.txt", "my notes");
		// Uploads a file with the same name as the locked one into the same folder. This call
		// passes false as its first flag.
		Util.uploadFile(app, Uri.fromFile(f), String.valueOf(engineering.getRcid()), engineering.getId(), false, false, handler);
		// The queue finishes the upload under the logged-in user's name inserted before the
		// extension, and sends code 1990.
		waitForState("Notes (alice).txt", TransferState.Completed);
		assertTrue(messages.contains(1990));
		waitFor("the renamed file", () -> labels(engineering.getId()).contains("Notes (alice).txt"));
	}

	@Test
	public void expiredSessionLogsInAgainAndUploads() throws Exception {
		login("alice", "alice123");
		DataItem marketing = child("projects", "Marketing");
		// Every session on the server is dropped after login. The upload still completes, so the
		// queue must log in again by itself.
		server.expireSessions();
		File f = deviceFile("Plan.txt", "launch plan");
		Util.uploadFile(app, Uri.fromFile(f), String.valueOf(marketing.getRcid()), marketing.getId(), true, false, handler);
		waitForState("Plan.txt", TransferState.Completed);
		waitFor("the folder reloaded", () -> labels(marketing.getId()).contains("Plan.txt"));
	}

	@Test
	public void failedReloginCountsAsAFailure() throws Exception {
		login("alice", "alice123");
		DataItem marketing = child("projects", "Marketing");
		// The stored password no longer matches, so the automatic re-login fails. That counts as a
		// transfer failure, and the row ends Failed after 3 attempts.
		Model.setPassword("changed-elsewhere");
		server.expireSessions();
		File f = deviceFile("Agenda.txt", "agenda");
		Util.uploadFile(app, Uri.fromFile(f), String.valueOf(marketing.getRcid()), marketing.getId(), true, false, handler);
		waitForState("Agenda.txt", TransferState.Failed);
		assertEquals(3, row("Agenda.txt").getFailCount());
	}

	@Test
	public void threeFailuresMarkTheRowFailed() throws Exception {
		login("alice", "alice123");
		DataItem engineering = child("projects", "Engineering");
		File f = deviceFile("Lost.txt", "nowhere to go");
		// a folder that the server does not know
		Util.uploadFile(app, Uri.fromFile(f), String.valueOf(engineering.getRcid()), "999999", true, false, handler);
		waitForState("Lost.txt", TransferState.Failed);
		assertEquals(3, row("Lost.txt").getFailCount());
	}

	@Test
	public void nameWithoutExtensionGetsTheOneOfItsMimeType() throws Exception {
		login("alice", "alice123");
		DataItem engineering = child("projects", "Engineering");
		File f = deviceFile("upload-source", "plain words");
		// The item is built directly with the label "Minutes" and MIME type "text/plain". The name
		// of the file on the device plays no part in the label.
		TransferQueueItem item = new TransferQueueItem(null, "Minutes", String.valueOf(engineering.getRcid()),
				Long.parseLong(engineering.getId()), true, Uri.fromFile(f), System.currentTimeMillis(), TransferState.Pending,
				false, "text/plain", false, 0, false);
		app.addToTransferQueue(app, item);
		waitForState("Minutes", TransferState.Completed);
		// A label without extension gets the one belonging to its MIME type, here ".txt", before
		// it is uploaded.
		assertEquals("Minutes.txt", row("Minutes").getLabel());
		waitFor("the folder reloaded", () -> labels(engineering.getId()).contains("Minutes.txt"));
	}

	/** The first text of each row as the list draws it. */
	private static List<String> rows(ListView list) {
		// Builds every adapter row with getView and reads its label. It uses transfers_label when
		// the row has that view and item_label otherwise, so rows of both layouts are read.
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			android.widget.TextView label = (android.widget.TextView) row.findViewById(
					row.findViewById(R.id.transfers_label) != null ? R.id.transfers_label : R.id.item_label);
			out.add(label.getText().toString());
		}
		return out;
	}

	@Test
	public void transfersDialogListsRowsByStateAndClearsCompleted() throws Exception {
		MainActivity main = login("alice", "alice123");
		// With no data connection reported, the two rows added below stay as written. The flag is
		// static on Model, so finally turns it back on for later tests.
		Model.connectionState.setDataConnectionAvailable(false);
		try {
			// Rows are added straight to the database, one Completed and one Pending. The queue
			// does not produce them.
			db.addTransferItem(new TransferQueueItem(null, "Done.txt", "1", 5L, true, Uri.parse("file:///sdcard/a"), 1L,
					TransferState.Completed, false, null, false, 0, false));
			db.addTransferItem(new TransferQueueItem(null, "Waiting.txt", "1", 5L, true, Uri.parse("file:///sdcard/b"), 2L,
					TransferState.Pending, false, null, false, 0, false));
			shadowOf(main).clickMenuItem(R.id.menu_transfers);
			// The menu click commits the dialog fragment on the main looper, which must be idled
			// before findFragmentByTag can find it.
			shadowOf(Looper.getMainLooper()).idle();
			TransferQueueFragment dialog = (TransferQueueFragment) main.getSupportFragmentManager().findFragmentByTag("transfers_dialog");
			ListView list = (ListView) dialog.getView().findViewById(R.id.transfers_list);
			// Waiting rows are listed before completed ones, each group under its own heading row.
			assertEquals(java.util.Arrays.asList("Waiting", "Waiting.txt", "Completed", "Done.txt"), rows(list));
			dialog.getView().findViewById(R.id.transfer_clear_completed).performClick();
			// Clearing completed rows updates the adapter at once: no idling is needed before
			// reading the list again.
			assertEquals(java.util.Arrays.asList("Waiting", "Waiting.txt"), rows(list));
		} finally {
			Model.connectionState.setDataConnectionAvailable(true);
		}
	}
}

/*
 * Checks the transfer-queue table through the CacheDatabase instance. The test adds rows in
 * several states and asks for the next pending row, both with and without regard to the edit flag.
 * It then adds an item a second time to replace its row, and finally clears completed rows. Setup
 * empties the table first, because the sizes asserted only hold on a fresh queue.
 */
package com.jalranix.android.client.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.jalranix.android.client.TransferQueueItem;
import com.jalranix.android.client.TransferQueueItem.TransferState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The transfer-queue rows the upload queue works from. */
@RunWith(RobolectricTestRunner.class)
public class CacheDatabaseTest {

	private CacheDatabase db;

	@Before
	public void emptyQueue() {
		db = CacheDatabase.getInstance(RuntimeEnvironment.getApplication());
		// The database comes from getInstance rather than being built for each test. Without this
		// clear, rows left by an earlier test would change the sizes asserted below.
		db.clearAllTransfers();
	}

	private TransferQueueItem add(String label, TransferState state, boolean edited) {
		TransferQueueItem item = new TransferQueueItem(null, label, "remote-" + label, 7L, true,
				Uri.parse("file:///sdcard/" + label), 1000L, state, false, "text/plain", false, 0, edited);
		db.addTransferItem(item);
		return item;
	}

	@Test
	public void pendingRowsSkipEditedAndFinishedOnesAndKeepTheirFailCount() {
		add("done.txt", TransferState.Completed, false);
		add("editing.txt", TransferState.Pending, true);
		assertNull("an edited row waits for its edit to end", db.getPendingItem());
		assertEquals("editing.txt", db.getPendingItemIgnoreEditFlag().getLabel());

		TransferQueueItem next = add("next.txt", TransferState.Pending, false);
		next.setFailCount(2);
		// add already gave this item an id, so adding it again replaces its row instead of making
		// a fourth, as the size of three below shows. The fail count of two, set in between, must
		// survive the replace.
		db.addTransferItem(next);
		TransferQueueItem pending = db.getPendingItem();
		assertEquals("next.txt", pending.getLabel());
		assertEquals(next.getId(), pending.getId());
		assertEquals("a replaced row keeps its fail count", 2, pending.getFailCount());
		assertEquals(Uri.parse("file:///sdcard/next.txt"), pending.getSourceUri());
		// The three rows are done.txt, editing.txt and next.txt. Clearing completed rows drops
		// only done.txt and leaves two, and editing.txt is the one edited file still waiting for
		// upload.
		assertEquals(3, db.getTransferQueue().size());

		db.clearCompletedTransfers();
		assertEquals(2, db.getTransferQueue().size());
		assertEquals(1, db.getEditFilesWaitingForUpload().size());
	}
}

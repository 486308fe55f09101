/*
 * Tests the offline-sync rules under Robolectric. The tests cover which favourites
 * Util.isUsableOffline counts as stored, which items OfflineState.reset puts in the queue, and how
 * OfflineService's binder runs, pauses, goes on and records failed downloads. Every test and the
 * service work on the one OfflineState returned by its static getter. setUp first gives the app
 * mounted storage, an initialised cache and a wifi connection its receiver has seen, then empties
 * the queue and resumes syncing. That way a queue, a current item or a pause left by an earlier
 * test cannot carry over. Stored files are faked as empty files at the cache paths
 * CacheFileIdentificator gives.
 */
package com.jalranix.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.client.cache.CacheManager;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.client.json.ViewerContext.UrlType;
import com.jalranix.android.util.Util;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The rules the offline sync rests on: which favourites are usable offline, which ones the queue
 * skips, and how failed and paused downloads go on.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSyncRulesTest {

	/**
	 * The same object the service reads and updates, so the assertions see what the sync thread
	 * did.
	 */
	private final OfflineState state = OfflineState.getOfflineState();

	@Before
	public void setUp() {
		// The cache is set up only after storage reads as mounted, since store() below creates
		// files through it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CacheManager.init(RuntimeEnvironment.getApplication());
		// on wifi, as the connectivity receiver reports it
		Context app = RuntimeEnvironment.getApplication();
		// The active network is made a connected wifi one. The broadcast below makes the app's
		// connectivity receiver notice it.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Robolectric delivers the broadcast on the main looper, so it must be idled before any
		// test relies on the app knowing about wifi.
		shadowOf(Looper.getMainLooper()).idle();
		// An empty reset and a resume undo what an earlier test left, such as the pause in the
		// third test.
		state.reset(Collections.<DataItem>emptyList());
		state.resumeSync();
	}

	/**
	 * Parses one JSON object into a DataItem. nextToken moves the parser onto the opening brace,
	 * which is where DataItem.valueOf starts reading.
	 */
	static DataItem item(String json) throws Exception {
		JsonParser jp = new JsonFactory().createParser(json);
		jp.nextToken();
		return DataItem.valueOf(jp);
	}

	/**
	 * Only the file's existence is checked by the rules under test, so an empty file at the cache
	 * path for this id and URL type is enough.
	 */
	private static void store(String id, UrlType type) throws Exception {
		File f = new CacheFileIdentificator("images", id, type).getFile();
		f.getParentFile().mkdirs();
		f.createNewFile();
	}

	@Test
	public void usableOfflineNeedsTheFavouritesStoredFiles() throws Exception {
		DataItem plain = item("{\"id\":\"11\",\"type\":\"item\",\"favorite\":true,\"contentsURL\":\"/media/11/contents\"}");
		DataItem pdf = item("{\"id\":\"12\",\"type\":\"item\",\"favorite\":true,\"contentsURL\":\"/c\",\"pdfURL\":\"/p\",\"viewerContextId\":\"12\"}");
		DataItem image = item("{\"id\":\"13\",\"type\":\"item\",\"favorite\":true,\"contentsURL\":\"/c\",\"viewerContextId\":\"g1\"}");
		// A non-favourite is never usable offline, and a favourite container is usable without any
		// stored file.
		assertFalse(Util.isUsableOffline(item("{\"id\":\"10\",\"type\":\"item\",\"favorite\":false}")));
		assertTrue(Util.isUsableOffline(item("{\"id\":\"9\",\"type\":\"container\",\"favorite\":true}")));
		// A plain item is usable only once its CONTENTS file exists.
		assertFalse(Util.isUsableOffline(plain));
		store("11", UrlType.CONTENTS);
		assertTrue(Util.isUsableOffline(plain));
		store("12", UrlType.CONTENTS);
		// With a pdfURL, the contents alone are not enough: the PDF file must be stored as well.
		assertFalse(Util.isUsableOffline(pdf));
		store("12", UrlType.PDF);
		assertTrue(Util.isUsableOffline(pdf));
		store("13", UrlType.CONTENTS);
		store("13", UrlType.MEDIUM);
		// With a viewerContextId other than its id, contents plus MEDIUM are not enough, and LARGE
		// is also required.
		assertFalse(Util.isUsableOffline(image));
		store("13", UrlType.LARGE);
		assertTrue(Util.isUsableOffline(image));
	}

	@Test
	public void queueSkipsFoldersStoredItemsAndTheCurrentDownload() throws Exception {
		store("21", UrlType.CONTENTS);
		DataItem waiting = item("{\"id\":\"22\",\"type\":\"item\",\"favorite\":true,\"contentsURL\":\"/c\"}");
		DataItem other = item("{\"id\":\"23\",\"type\":\"item\",\"favorite\":true,\"contentsURL\":\"/c\"}");
		// Of the four favourites, the container 20 and the already stored 21 are skipped, leaving
		// 22 and 23 in order. The equality check compares separate OfflineItem wrappers of the
		// same DataItems.
		state.reset(Arrays.asList(item("{\"id\":\"20\",\"type\":\"container\",\"favorite\":true}"),
				item("{\"id\":\"21\",\"type\":\"item\",\"favorite\":true,\"contentsURL\":\"/c\"}"), waiting, other));
		assertEquals(Arrays.asList(new OfflineItem(waiting), new OfflineItem(other)), state.getRemainingItems());
		// Takes 22 off the queue as the current download. The next reset must leave it out of the
		// queue but keep it as current.
		OfflineItem current = state.getNextDowloadingItem();
		state.reset(Arrays.asList(waiting, other));
		assertEquals(Arrays.asList(new OfflineItem(other)), state.getRemainingItems());
		assertEquals(current, state.getCurrentlyDownloadingItem());
		// Clears the current item so it does not stay set for later tests.
		state.resetCurrentItem();
	}

	/** Without a session every download fails here. */
	@Test
	public void failedItemIsNotAvailableUntilQueuedAgainAndPausedSyncGoesOnWhenResumed() throws Exception {
		ServiceController<OfflineService> service = Robolectric.buildService(OfflineService.class).create();
		// The binder that starts a sync comes from the service's onBind. The intent passed is
		// null, and the binder is used directly.
		OfflineBinder sync = (OfflineBinder) service.get().onBind(null);
		DataItem item = item("{\"id\":\"31\",\"type\":\"item\",\"favorite\":true,\"contentsURL\":\"/media/31/contents\"}");
		state.reset(Arrays.asList(item));
		// Pausing before start makes the run end with item 31 still queued and not yet counted as
		// failed.
		state.pauseSync();
		sync.start();
		waitForSyncEnd();
		assertEquals(1, state.getRemainingItemsSize());
		assertTrue(state.getUnableStoreOffline().isEmpty());

		// Resuming alone, with no second start, continues the sync. The download fails, the queue
		// empties and 31 is listed as unable to store offline.
		state.resumeSync();
		waitForSyncEnd();
		assertEquals(0, state.getRemainingItemsSize());
		assertTrue(state.getUnableStoreOffline().contains("31"));

		// Queuing the item again clears the failure list and puts it back in the queue.
		state.reset(Arrays.asList(item));
		assertTrue(state.getUnableStoreOffline().isEmpty());
		assertEquals(1, state.getRemainingItemsSize());
		service.destroy();
	}

	/**
	 * Waits up to about 4.1 s for the sync thread. The first 100 ms give the thread time to mark
	 * itself running; without that pause isRunning could still be false before the thread starts.
	 * After that it polls 200 times at 20 ms, and the final assertion fails the test if the sync
	 * is still running.
	 */
	private void waitForSyncEnd() throws InterruptedException {
		Thread.sleep(100);
		for (int i = 0; i < 200 && state.isRunning(); i++) {
			Thread.sleep(20);
		}
		assertFalse(state.isRunning());
	}
}

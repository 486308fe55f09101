/*
 * Exercises favourites from the main screen through to offline use, with Robolectric shadows
 * standing in for connectivity, notifications and the package manager. Network changes are made by
 * setting the active network on the shadow connectivity manager, sending the connectivity
 * broadcast and draining the main looper, so the app reacts before the next check. Rows are found
 * by the label on each visible row's DataItemAdapter holder. A favourite counts as stored once the
 * favourites container lists it as usable offline and the offline state is no longer running.
 */
package com.jalranix.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.jalranix.android.AppHarness;
import com.jalranix.android.R;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.adapters.DataItemAdapter;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.model.ContainerModel;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.service.OfflineState;
import com.jalranix.android.util.Util;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Favourites starred on the main screen, kept offline by the sync, and the list going offline and
 * back, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesOfflineTest extends AppHarness {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The device's network changes, as the connectivity broadcast reports it (type -1: none). */
	private void network(int type) {
		// A negative type clears the active network, which the app then sees as no connection. Any
		// other type becomes a connected, available network of that type, with subtype 0.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast's receivers run on the main looper, so it is idled here to let the app
		// react before the caller asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(MainActivity main) {
		return (ListView) main.getContainerFragment().getView().findViewById(R.id.container_list);
	}

	private static View row(MainActivity main, String label) {
		ListView list = list(main);
		for (int i = 0; i < list.getChildCount(); i++) {
			Object holder = list.getChildAt(i).getTag();
			// Only rows currently laid out as children of the list are searched, and children
			// whose tag is not a holder are passed over.
			if (holder instanceof DataItemAdapter.Holder && label.equals(((DataItemAdapter.Holder) holder).data.getLabel())) {
				return list.getChildAt(i);
			}
		}
		// Null means the label is not among the visible rows. The waits poll on this until the row
		// appears.
		return null;
	}

	private static CheckBox star(MainActivity main, String label) {
		// row is dereferenced with no null check, so the row must already be laid out before its
		// star is used.
		return (CheckBox) row(main, label).findViewById(R.id.favoriteStar);
	}

	/** The favourite with that label as the favourites list has it, or null. */
	private static DataItem favourite(String label) {
		// The favourites list is read from the FAVORITES container model rather than from the
		// screen. It therefore reflects what the app has recorded, even while that segment is not
		// showing.
		ContainerModel favourites = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(), ContainerModel.FAVORITES);
		// The container info is null until the model has loaded, which counts here as no
		// favourite.
		if (favourites.getContainerInfo() != null) {
			for (DataItem item : favourites.getContainerInfo().getData()) {
				if (label.equals(item.getLabel())) {
					return item;
				}
			}
		}
		return null;
	}

	private static boolean stored(String label) {
		DataItem item = favourite(label);
		// A file counts as stored only when its item is usable offline and the offline state has
		// stopped running. Either condition alone is not enough.
		return item != null && Util.isUsableOffline(item) && !OfflineState.getOfflineState().isRunning();
	}

	private MainActivity loginOnRecent(int network) throws Exception {
		network(network);
		final MainActivity main = login("alice", "alice123");
		waitFor("the recent files", () -> main.getContainerFragment() != null && row(main, "Todo.txt") != null
				&& row(main, "Logo.png") != null);
		return main;
	}

	@Test
	public void starringAddsToFavouritesAndUnstarringRemoves() throws Exception {
		final MainActivity main = loginOnRecent(ConnectivityManager.TYPE_WIFI);
		star(main, "Logo.png").performClick();
		// Starring is checked two ways: the favourites model gains the item, and the row's box
		// shows it checked. The unstar wait checks the reverse of both.
		waitFor("the favourite", () -> favourite("Logo.png") != null && star(main, "Logo.png").isChecked());
		star(main, "Logo.png").performClick();
		waitFor("the favourite gone", () -> favourite("Logo.png") == null && !star(main, "Logo.png").isChecked());
	}

	@Test
	public void starredFilesAreStoredForOfflineUse() throws Exception {
		final MainActivity main = loginOnRecent(ConnectivityManager.TYPE_WIFI);
		star(main, "Notes.txt").performClick();
		star(main, "Beach.jpg").performClick();
		waitFor("both favourites stored", () -> stored("Notes.txt") && stored("Beach.jpg"));
		// The saved string appearing among the screen's texts shows that at least one row reports
		// its stored state.
		waitFor("the rows saying so", () -> texts(main).toString().contains(app.getString(R.string.saved)));
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(notifications).getNotification(0) != null);
		// The notification with id 0 is the one checked, and its content text must be the
		// offline-finished message.
		assertEquals(app.getString(R.string.info_offline_finished),
				shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
	}

	@Test
	public void offlineOnlyStoredFavouritesOpenAndTheSyncGoesOnWhenBack() throws Exception {
		final MainActivity main = loginOnRecent(ConnectivityManager.TYPE_MOBILE);
		star(main, "Todo.txt").performClick();
		waitFor("the favourite", () -> favourite("Todo.txt") != null);
		// no offline sync on a mobile network by default: the favourites list shows it waiting
		ViewPager pager = (ViewPager) main.findViewById(R.id.container_pager);
		// Page 1 is the favourites segment and page 0 the recent one, as the tab ids checked
		// further down confirm.
		pager.setCurrentItem(1);
		waitFor("the favourites segment", () -> row(main, "Todo.txt") != null);
		assertTrue(texts(main).contains(app.getString(R.string.sync_waiting)));
		assertFalse(stored("Todo.txt"));

		network(-1);
		// With no network, a favourite that has not been stored has its row disabled in the
		// adapter and its star hidden.
		assertFalse(list(main).getAdapter().isEnabled(labels(main).indexOf("Todo.txt")));
		assertEquals(View.GONE, star(main, "Todo.txt").getVisibility());
		// the other segment the pager holds shows offline too
		pager.setCurrentItem(0);
		waitFor("the recent segment", () -> "recent".equals(main.getContainerFragment().getTabId()) && row(main, "Logo.png") != null);
		assertEquals(View.GONE, star(main, "Logo.png").getVisibility());
		// Offline, the recent segment's rows also hide their stars and disable their label views.
		assertFalse(((DataItemAdapter.Holder) row(main, "Logo.png").getTag()).labelView.get().isEnabled());
		pager.setCurrentItem(1);
		// The wait is on the tab id, so that getContainerFragment returns the favourites fragment
		// again before the network comes back.
		waitFor("the favourites segment again", () -> "favorites".equals(main.getContainerFragment().getTabId()) && row(main, "Todo.txt") != null);

		network(ConnectivityManager.TYPE_WIFI);
		// Once the connectivity broadcast reports Wi-Fi, the waiting sync finishes with no further
		// action from the test.
		waitFor("the favourite stored", () -> stored("Todo.txt"));

		network(-1);
		// A stored favourite keeps its row enabled with no network, unlike the same row before the
		// sync.
		assertTrue(list(main).getAdapter().isEnabled(labels(main).indexOf("Todo.txt")));
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
		text.addDataType("text/plain");
		// A viewer for text/plain is registered so opening the file has an activity to go to. The
		// chooser's wrapped intent then carries the local file the app passed on.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, text);
		open(main, "Todo.txt");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		File file = new File(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath());
		// Reading that file with no network proves the stored copy holds the document's contents.
		assertTrue(FileUtils.readFileToString(file, "UTF-8").startsWith("Call the printer"));
	}
}

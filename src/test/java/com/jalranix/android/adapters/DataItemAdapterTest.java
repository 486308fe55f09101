/*
 * Checks DataItemAdapter's sorting. Each run builds a container of two folders and three files
 * from JSON and gives it to an adapter, with the sort field and direction set beforehand in the
 * default shared preferences. The second test calls the date and size comparators directly, on
 * items that lack those fields or are of another type.
 */
package com.jalranix.android.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.jalranix.android.client.json.ContainerInfo;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.model.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataItemAdapterTest {

	/**
	 * Templates for container (folder) and item (file) entries; FILE takes id, label, size and
	 * file date in that order.
	 */
	private static final String FOLDER = "{\"id\":\"%s\",\"type\":\"container\",\"label\":\"%s\"}";
	private static final String FILE = "{\"id\":\"%s\",\"type\":\"item\",\"label\":\"%s\",\"contentSize\":%d,\"filedate\":\"%s\"}";

	private List<String> sorted(String by, boolean ascending) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// commit writes synchronously, so both values are stored before the adapter is built.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("sortValue", by)
				.putBoolean("sortOrder", ascending).commit();
		// The files have sizes 10, 30 and 20, distinct dates, and names in mixed case, so each
		// sort key orders them differently. The folders are placed between files so the check
		// shows they are moved ahead.
		String json = "{\"id\":\"7\",\"data\":[" + String.format(FILE, "1", "c.txt", 10, "2024-01-02 10:00:00") + ","
				+ String.format(FOLDER, "2", "b-folder") + "," + String.format(FILE, "3", "a.txt", 30, "2024-01-01 10:00:00") + ","
				+ String.format(FOLDER, "4", "A-folder") + "," + String.format(FILE, "5", "B.txt", 20, "2024-01-03 10:00:00") + "]}";
		JsonParser jp = new JsonFactory().createParser(json);
		// Puts the parser on the opening brace before ContainerInfo.valueOf reads it.
		jp.nextToken();
		DataItemAdapter adapter = new DataItemAdapter(activity, "projects");
		adapter.replaceAllItems(ContainerInfo.valueOf(jp), Model.UpdateType.FROM_MEMORY_CACHE, false);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			labels.add(adapter.getItem(i).getLabel());
		}
		return labels;
	}

	@Test
	public void foldersComeFirstInEverySortOrder() throws Exception {
		List<String> folders = Arrays.asList("A-folder", "b-folder");
		for (String by : new String[] { "name", "size", "filedate" }) {
			// Only the first two positions are checked, as a set, so the folders' order between
			// themselves may vary by sort.
			assertTrue(by, sorted(by, true).subList(0, 2).containsAll(folders));
			assertTrue(by, sorted(by, false).subList(0, 2).containsAll(folders));
		}
	}

	@Test
	public void filesWithoutADateOrSizeOrOfOtherTypesCompareTheSameBothWays() throws Exception {
		JsonParser jp = new JsonFactory().createParser("{\"id\":\"7\",\"data\":[{\"id\":\"1\",\"type\":\"item\",\"label\":\"a\"},"
				+ "{\"id\":\"2\",\"type\":\"item\",\"label\":\"b\"},{\"id\":\"3\",\"type\":\"note\",\"label\":\"c\",\"contentSize\":5}]}");
		jp.nextToken();
		List<DataItem> items = ContainerInfo.valueOf(jp).getData();
		DataItemAdapter adapter = new DataItemAdapter(Robolectric.buildActivity(Activity.class).setup().get(), "projects");
		Comparator<DataItem> size = adapter.new SizeComparator(DataItemAdapter.SortOrder.ASCENDING);
		for (Comparator<DataItem> c : Arrays.asList(adapter.new DateComparator(DataItemAdapter.SortOrder.ASCENDING), size)) {
			// Two files with neither a date nor a size must compare equal in both directions.
			assertEquals(0, c.compare(items.get(0), items.get(1)));
			assertEquals(0, c.compare(items.get(1), items.get(0)));
		}
		// Comparing a file that has no size with a note that has a size must give opposite signs
		// in the two directions, or zero both ways, so the comparator stays consistent.
		assertEquals(-Integer.signum(size.compare(items.get(0), items.get(2))), Integer.signum(size.compare(items.get(2), items.get(0))));
	}
}

/*
 * Checks that the viewer model sends the checksum of the viewer context it last loaded. The
 * brochure's viewer-context id is taken from its row in the Marketing folder. The first request
 * has nothing after the colon; once the reply's checksum has been added to the parameter, a
 * not-modified answer keeps the pages already loaded.
 */
package com.jalranix.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import com.jalranix.android.AppHarness;
import com.jalranix.android.R;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.client.json.DataItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewerModelTest extends AppHarness {

	@Test
	public void sendsTheChecksumAndKeepsThePagesWhenNotModified() throws Exception {
		final MainActivity main = login("alice", "alice123");
		selectTab(main, 1);
		open(main, "Marketing");
		waitFor("the folder", () -> labels(main).contains("Brochure.pdf"));
		ListView list = (ListView) main.getContainerFragment().getView().findViewById(R.id.container_list);
		DataItem brochure = (DataItem) list.getAdapter().getItem(labels(main).indexOf("Brochure.pdf"));

		ViewerModel model = ViewerModel.getViewerModel(InterfaceModel.getInterfaceModel(), brochure.getViewerContextId());
		// Before any load, the parameter is the id followed by a colon and nothing after it.
		assertEquals(brochure.getViewerContextId() + ":", model.getParameters().get("viewercontextid"));
		model.loadModel(false);
		assertEquals(Model.NetworkResultType.SC_OK, model.getNetworkResultType());
		String checksum = model.getViewerContext().getChecksum();
		assertNotNull(checksum);
		// The first load comes from the network with status OK and fills in both the checksum and
		// the two pages.
		assertEquals(2, model.getViewerContext().getData().size());
		// the next request names the checksum, and the server's "not modified" keeps the pages
		assertEquals(brochure.getViewerContextId() + ":" + checksum, model.getParameters().get("viewercontextid"));
		model.loadModel(true);
		// A not-modified answer from the network still counts as success, and the two pages and
		// the checksum stay as they were.
		assertEquals(Model.NetworkResultType.SC_NOT_MODIFIED, model.getNetworkResultType());
		assertEquals(Model.ModelResult.SUCCESS, model.getModelResultType());
		assertEquals(2, model.getViewerContext().getData().size());
		assertEquals(checksum, model.getViewerContext().getChecksum());
	}
}

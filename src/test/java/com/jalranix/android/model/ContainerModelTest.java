/*
 * Loads the projects container model directly through the model layer against the harness's
 * server. It logs in first via LoginModel, using the username and password set on Model. One test
 * expires the server's sessions, so the load must log in again before it succeeds. The other loads
 * twice and expects the second reply to be not modified, with the rows then coming from the cache.
 */
package com.jalranix.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalranix.android.AppHarness;
import com.jalranix.android.client.json.DataItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContainerModelTest extends AppHarness {

	private static List<String> rows(ContainerModel model) {
		List<String> out = new ArrayList<String>();
		for (DataItem item : model.getContainerInfo().getData()) {
			out.add(item.getLabel());
		}
		return out;
	}

	private static void logIn() {
		Model.setUsername("alice");
		Model.setPassword("alice123");
		LoginModel.getLoginModel().loadModel();
		// Each test needs a successful login first, and a failure here stops the test before any
		// container load.
		assertEquals(Model.ModelResult.SUCCESS, LoginModel.getLoginModel().getModelResultType());
	}

	@Test
	public void expiredSessionLogsInAgainAndLoads() throws Exception {
		logIn();
		// Expiring sessions after the login means the load below starts with a session the server
		// no longer knows.
		server.expireSessions();
		ContainerModel projects = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(), "projects");
		projects.loadModel(true);
		assertEquals(Model.ModelResult.SUCCESS, projects.getModelResultType());
		assertTrue(rows(projects).contains("Marketing"));
	}

	@Test
	public void unchangedContainerComesFromTheCache() throws Exception {
		logIn();
		ContainerModel projects = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(), "projects");
		projects.loadModel(true);
		assertEquals(Model.NetworkResultType.SC_OK, projects.getNetworkResultType());
		projects.loadModel(true);
		assertEquals(Model.CacheResultType.SC_OK, projects.getCacheResultType());
		// On the second load the cache is read and the network answers not modified, yet the
		// overall result is success and the cached rows are still there.
		assertEquals(Model.NetworkResultType.SC_NOT_MODIFIED, projects.getNetworkResultType());
		assertEquals(Model.ModelResult.SUCCESS, projects.getModelResultType());
		assertTrue(rows(projects).contains("Engineering"));
	}
}

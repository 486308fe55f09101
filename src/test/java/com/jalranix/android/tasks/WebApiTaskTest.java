/*
 * Runs WebApiTask against a local com.sun HttpServer and checks what it puts into a
 * WebApiResponse. One path answers with a fixed XML reply and one with a 404. A helper runs the
 * task from a real Robolectric activity. It waits until the response's observers are notified,
 * then returns the response so the tests can read the command, code and message from it.
 */
package com.jalranix.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalranix.android.client.soonrwebapi.WebApiResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebApiTaskTest {

	/**
	 * A fresh server is started before each test and stopped after it, so every test has its own
	 * port.
	 */
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which run() reads back. A backlog of 0 leaves
		// it to the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/ok", exchange -> {
			// The reply carries command "user:share", response code 0 and default message
			// "Shared", which the first test expects to find parsed.
			byte[] body = ("<soonrApiResponse><command>user:share</command><responseCode>0</responseCode>"
					+ "<defaultMessage>Shared</defaultMessage></soonrApiResponse>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/api/missing", exchange -> {
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Stops at once, without waiting for open exchanges to finish.
		server.stop(0);
	}

	private WebApiResponse run(String path) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WebApiResponse response = new WebApiResponse();
		// Holds the Observable passed to update. A non-null value shows the task told observers it
		// had ended.
		AtomicReference<Object> notified = new AtomicReference<>();
		response.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				notified.set(o);
			}
		});
		new WebApiTask(activity, "http://127.0.0.1:" + server.getAddress().getPort() + path, response).execute();
		// Polls for about 4 s. Idling the main looper on each round lets the task's results posted
		// to the main thread run, so the observer can be called.
		for (int i = 0; i < 200 && notified.get() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertNotNull("observers are told when the task ends", notified.get());
		return response;
	}

	@Test
	public void parsesTheServersReply() throws Exception {
		WebApiResponse response = run("/api/ok");
		assertEquals("user:share", response.getCommand());
		assertEquals(0, response.getResponseCode());
		assertEquals("Shared", response.getMessage());
	}

	@Test
	public void aFailedRequestLeavesNoCodeAndAMessage() throws Exception {
		WebApiResponse response = run("/api/missing");
		// A failed request leaves the code at -1, and the message includes the requested path.
		assertEquals(-1, response.getResponseCode());
		assertTrue(response.getMessage().contains("/api/missing"));
	}
}

/*
 * Reads sample server replies through the JSON readers and checks that what they keep survives
 * being written and read again. Item definitions are read from org.json objects. Viewer-context
 * and login replies are read from a Jackson streaming parser already moved onto its first token.
 * The item and viewer-context tests each go from JSON to objects, back to JSON, and into objects
 * again, so a field lost by either the writer or the reader shows up as a failed assertion.
 */
package com.jalranix.android.client.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.StringWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The readers of the server's item, viewer-context and login replies. */
@RunWith(RobolectricTestRunner.class)
public class ServerReplyReadersTest {

	@Test
	public void itemDefinitionKeepsItsActionGroupsAndLock() throws Exception {
		JSONObject json = new JSONObject("{\"id\":\"42\",\"label\":\"plan.txt\",\"locked\":true,"
				+ "\"lock\":{\"lockedByMe\":false,\"fullname\":\"Bob Baker\",\"createtime\":\"2026-12-01\"},"
				+ "\"blockActions\":[{\"label\":\"Rename\",\"type\":\"web\",\"webURL\":\"/rename?id=42\"},"
				+ "{\"label\":\"No type\"}],"
				+ "\"gridActions\":[{\"label\":\"Delete\",\"type\":\"web\",\"webURL\":\"/delete?id=42\"}],"
				+ "\"discreteActions\":{\"email\":{\"label\":\"E-mail\",\"type\":\"email\"},"
				+ "\"link\":{\"label\":\"Links\",\"actions\":[{\"label\":\"Public link\",\"type\":\"copy\",\"copyText\":\"http://x/p\"}]}}}");
		// Discrete actions are keyed by name. The email entry is a single action, while the link
		// entry is a labelled group that holds its own actions list.
		ItemDefinition item = ItemDefinition.valueOf(json);

		assertTrue(item.isLocked());
		assertEquals("Bob Baker", item.getLockDefinition().getFullname());
		assertFalse(item.getLockDefinition().isLockedByMe());
		// block actions, the e-mail action, then grid actions; the action without a type is dropped
		assertEquals(3, item.getActions().size());
		assertEquals("Rename", item.getActions().get(0).getLabel());
		assertEquals("email", item.getActions().get(1).getType());
		assertEquals("Delete", item.getActions().get(2).getLabel());
		assertEquals("Links", item.getLinkActionsLabel());
		// For a copy action, the copyText value is what getWebUrl returns.
		assertEquals("http://x/p", item.getLinkActions().get(0).getWebUrl());

		// written back (as a container's cache file holds them) and read again, the groups stay
		StringWriter written = new StringWriter();
		JsonGenerator jg = new JsonFactory().createGenerator(written);
		jg.writeStartObject();
		// writeJSON writes fields into an object the caller has already opened, hence the start
		// and end object calls around it. The cast depends on getActions handing back an Actions
		// instance.
		Actions.writeJSON(jg, (Actions) item.getActions());
		jg.writeEndObject();
		jg.close();
		// parseActions reads org.json, so the Jackson output is turned back into a JSONObject.
		// Finding the email action at index 1 shows the discrete actions keep their place in the
		// list after the round trip.
		Actions again = Actions.parseActions(new JSONObject(written.toString()));
		assertEquals("email", again.get(1).getType());
		assertEquals("Links", again.getLinkActionsLabel());
		assertEquals("http://x/p", again.getLinkAction().get(0).getWebUrl());

		// valueOf answers null, not a definition, when the id is absent, so callers must check the
		// result for null.
		assertNull("an item without an id is dropped", ItemDefinition.valueOf(new JSONObject("{\"label\":\"x\"}")));
	}

	@Test
	public void viewerContextReadsBackWhatItWrites() throws Exception {
		// The unknown field holds an object containing an array, so the reader must skip a whole
		// nested value rather than a single token. statusRefreshSeconds arrives as a string and is
		// read back as the string "5".
		String reply = "{\"status\":{\"hasError\":false},\"viewercontexts\":{\"7\":{\"id\":\"7\",\"label\":\"report.pdf\","
				+ "\"checksum\":\"c1\",\"statusRefreshSeconds\":\"5\",\"unknown\":{\"a\":[1,2]},"
				+ "\"data\":[{\"id\":\"7p1\",\"label\":\"Page 1\"},{\"id\":\"7p2\",\"label\":\"Page 2\"}]}}}";
		JsonFactory factory = new JsonFactory();
		ViewerContextDefinitionResult read = readResult(factory, reply);
		ViewerContextInfo context = read.getContainers().get("7");
		assertEquals("report.pdf", context.getLabel());
		assertEquals("c1", context.getChecksum());
		assertEquals(2, context.getData().size());

		StringWriter written = new StringWriter();
		JsonGenerator jg = factory.createGenerator(written);
		// writeJson is given the generator at top level and writes the whole reply itself, unlike
		// Actions.writeJSON above, which needs an enclosing object. Its output must therefore be
		// readable by the same valueOf as the original reply.
		ViewerContextDefinitionResult.writeJson(jg, read);
		jg.close();
		ViewerContextInfo again = readResult(factory, written.toString()).getContainers().get("7");
		assertEquals("c1", again.getChecksum());
		assertEquals("5", again.getStatusRefreshSeconds());
		assertEquals("7p2", again.getData().get(1).getId());
	}

	@Test
	public void loginReplyReadsPastFieldsItDoesNotKnow() throws Exception {
		// The later field comes before jsessionid and nests an object inside an array. The session
		// id is only found if the reader skips that entire value.
		JsonParser jp = new JsonFactory().createParser("{\"status\":{\"hasError\":false},\"result\":{\"loginResult\":true,"
				+ "\"later\":{\"a\":[1,{\"b\":2}]},\"jsessionid\":\"s1\"}}");
		// valueOf expects the parser to be sitting on the opening brace already, so the first
		// token is taken here, as readResult also does.
		jp.nextToken();
		LoginResult login = LoginResult.valueOf(jp);
		assertTrue(login.getLoginResult());
		assertEquals("s1", login.getJsessionid());
	}

	private static ViewerContextDefinitionResult readResult(JsonFactory factory, String json) throws Exception {
		JsonParser jp = factory.createParser(json);
		jp.nextToken();
		return ViewerContextDefinitionResult.valueOf(jp);
	}
}

/*
 * Exercises chat add and update through the v3 API, with chat settings switched on by PUT
 * /chat_settings before chats can be made. The second test changes the acting user through the
 * "api.user.id" system property. It shows that a user outside a chat is refused an update, while a
 * technician listed on a request chat may update it. The property is cleared in finally so later
 * calls act as the default user again.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chats over the v3 API (ChatValidator). */
class ChatValidatorTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void chatNeedsTheChatSettingAndAddSetsServerFields() throws Exception {
		JSONObject chat = new JSONObject("{\"chat\":{\"message\":\"Hello\"}}");
		// Chat is off at start, so the first add is refused with 4020.
		assertEquals(4020, code(api("POST", "/api/v3/chats", chat)));
		// Turns chat and requester chat on; the same body is then accepted.
		api("PUT", "/api/v3/chat_settings", new JSONObject("{\"chat_settings\":[{\"parameter\":\"IS_CHAT_ENABLED\",\"value\":\"true\"},"
				+ "{\"parameter\":\"IS_DEFAULT_SITE_ADDED\",\"value\":\"false\"},{\"parameter\":\"IS_REQUESTER_CHAT_ENABLED\",\"value\":\"true\"}]}"));
		JSONObject added = api("POST", "/api/v3/chats", chat);
		assertEquals(2000, code(added));
		// last_mesg_time is filled in by the server, since the request body never sends it.
		assertEquals(true, added.getJSONObject("chat").getLong("last_mesg_time") > 0);
		// a chat with the requester of a shipped request
		assertEquals(2000, code(api("POST", "/api/v3/chats", new JSONObject("{\"chat\":{\"message\":\"Hi\",\"request_chat_association\":{\"request\":{\"id\":9001}}}}"))));
	}

	@Test
	void onlyChatMembersMayUpdateAChat() throws Exception {
		// Technician and collaborator chat are enabled so a chat can list technician 2 alongside a
		// request.
		api("PUT", "/api/v3/chat_settings", new JSONObject("{\"chat_settings\":[{\"parameter\":\"IS_CHAT_ENABLED\",\"value\":\"true\"},"
				+ "{\"parameter\":\"IS_DEFAULT_SITE_ADDED\",\"value\":\"false\"},{\"parameter\":\"IS_TECH_CHAT_ENABLED\",\"value\":\"true\"},"
				+ "{\"parameter\":\"IS_COLLABORATORS_CHAT_ENABLED\",\"value\":\"true\"}]}"));
		long id = api("POST", "/api/v3/chats", new JSONObject("{\"chat\":{\"message\":\"Hi\"}}")).getJSONObject("chat").getLong("id");
		long request = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Printer broken\",\"requester\":{\"id\":3}}}")).getJSONObject("request").getLong("id");
		JSONObject shared = api("POST", "/api/v3/chats", new JSONObject("{\"chat\":{\"message\":\"Printer\",\"request_chat_association\":{\"request\":{\"id\":"
				+ request + "}},\"technician_list\":[{\"id\":2}]}}")).getJSONObject("chat");
		// A chat tied to a request reports that request's id as its entity_id.
		assertEquals(request, shared.getLong("entity_id"));
		assertEquals(2000, code(api("PUT", "/api/v3/chats/" + id, new JSONObject("{\"chat\":{\"message\":\"Edited\"}}"))));
		System.setProperty("api.user.id", "2");
		try {
			JSONObject update = api("PUT", "/api/v3/chats/" + id, new JSONObject("{\"chat\":{\"message\":\"Edited\"}}"));
			// User 2 is not a member of the first chat, so the update is refused with 4002 and
			// HTTP 403. User 2 is listed in technician_list of the request chat, so that update
			// succeeds.
			assertEquals(4002, code(update));
			assertEquals(403, update.getInt("http_status"));
			assertEquals(2000, code(api("PUT", "/api/v3/chats/" + shared.getLong("id"), new JSONObject("{\"chat\":{\"title\":\"Printer\"}}"))));
		} finally {
			System.clearProperty("api.user.id");
		}
	}
}

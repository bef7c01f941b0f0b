package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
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

	private static int status(JSONObject answer) {
		return answer.getJSONObject("response_status").getInt("status_code");
	}

	@Test
	void chatNeedsTheChatSettingAndAddSetsServerFields() throws Exception {
		JSONObject chat = new JSONObject("{\"chat\":{\"message\":\"Hello\"}}");
		assertEquals(4020, status(api("POST", "/api/v3/chats", chat)));
		api("PUT", "/api/v3/chat_settings", new JSONObject("{\"chat_settings\":[{\"parameter\":\"IS_CHAT_ENABLED\",\"value\":\"true\"},"
				+ "{\"parameter\":\"IS_DEFAULT_SITE_ADDED\",\"value\":\"false\"}]}"));
		JSONObject added = api("POST", "/api/v3/chats", chat);
		assertEquals(2000, status(added));
		assertEquals(true, added.getJSONObject("chat").getLong("last_mesg_time") > 0);
	}

	@Test
	void onlyChatMembersMayUpdateAChat() throws Exception {
		api("PUT", "/api/v3/chat_settings", new JSONObject("{\"chat_settings\":[{\"parameter\":\"IS_CHAT_ENABLED\",\"value\":\"true\"},"
				+ "{\"parameter\":\"IS_DEFAULT_SITE_ADDED\",\"value\":\"false\"}]}"));
		long id = api("POST", "/api/v3/chats", new JSONObject("{\"chat\":{\"message\":\"Hi\"}}")).getJSONObject("chat").getLong("id");
		JSONObject update = api("PUT", "/api/v3/chats/" + id, new JSONObject("{\"chat\":{\"message\":\"Edited\"}}"));
		assertEquals(4002, status(update));
		assertEquals(403, update.getInt("http_status"));
	}
}

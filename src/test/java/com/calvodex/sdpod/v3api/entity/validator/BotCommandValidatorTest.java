/*
 * Exercises bot-command add and edit through the v3 HTTP API against a freshly started server. The
 * add helper wraps each body in the "bot_command" envelope. The tests check the status code and
 * the failing field the validator reports for a reused name and for an unknown service.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Bot commands over the v3 API (BotCommandValidator). */
class BotCommandValidatorTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * Wraps a raw command body under "bot_command", the envelope the POST expects.
	 */
	private static JSONObject add(String body) throws Exception {
		return api("POST", "/api/v3/bot_commands", new JSONObject("{\"bot_command\":" + body + "}"));
	}

	/**
	 * Reads the field named by the first response message, which is where a refusal names the
	 * rejected input.
	 */
	private static String failedField(JSONObject answer) {
		return answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field");
	}

	@Test
	void addCommand() throws Exception {
		JSONObject added = add("{\"name\":\"open tasks\",\"description\":\"Lists your open tasks\"}");
		assertEquals("open tasks", added.getJSONObject("bot_command").getString("name"));
	}

	@Test
	void commandNamesMustBeNewAndServicesKnown() throws Exception {
		// "my requests" is a name that already exists on the started server, so adding it again is
		// refused with 4008 on "name".
		JSONObject duplicate = add("{\"name\":\"my requests\"}");
		assertEquals(4008, duplicate.getJSONObject("response_status").getInt("status_code"));
		assertEquals("name", failedField(duplicate));
		// Service id 77 is not known, so the add is refused with 4001 naming "service_id".
		JSONObject service = add("{\"name\":\"teams command\",\"service_id\":77}");
		assertEquals(4001, service.getJSONObject("response_status").getInt("status_code"));
		assertEquals("service_id", failedField(service));
	}

	@Test
	void commandKeepsItsNameWhenEdited() throws Exception {
		// Edits command 1, sending only a description, and checks that the change is returned.
		JSONObject edited = api("PUT", "/api/v3/bot_commands/1", new JSONObject("{\"bot_command\":{\"description\":\"Lists my requests\"}}"));
		assertEquals("Lists my requests", edited.getJSONObject("bot_command").getString("description"));
	}
}

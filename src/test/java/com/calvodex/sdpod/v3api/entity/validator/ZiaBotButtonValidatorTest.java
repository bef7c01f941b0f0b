/*
 * Exercises Zia bot button add and update through the v3 API. The put helper wraps bodies under
 * "zia_bot_button". usertype is stored as the scope inside the properties string. A default button
 * with no next node keeps its command and usertype. A default button added without next_node is
 * accepted unless it names a bot_command_id.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Zia bot buttons over the v3 API (ZiaBotButtonValidator). */
class ZiaBotButtonValidatorTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * Wraps a raw button body under "zia_bot_button" for PUT by id.
	 */
	private static JSONObject put(long id, String body) throws Exception {
		return api("PUT", "/api/v3/zia_bot_buttons/" + id, new JSONObject("{\"zia_bot_button\":" + body + "}"));
	}

	@Test
	void usertypeIsKeptAsTheScopeInProperties() throws Exception {
		JSONObject button = put(2, "{\"is_default\":false,\"next_node\":null,\"usertype\":\"Technician\"}").getJSONObject("zia_bot_button");
		// properties comes back as a JSON string, so it is parsed to read other.scope.
		assertEquals("Technician", new JSONObject(button.getString("properties")).getJSONObject("other").getString("scope"));
	}

	@Test
	void defaultEndButtonsKeepTheirCommand() throws Exception {
		// Button 1 is a default end button; changing its bot_command_id is refused with 4009.
		JSONObject command = put(1, "{\"is_default\":true,\"next_node\":null,\"bot_command_id\":2}");
		assertEquals(4009, command.getJSONObject("response_status").getInt("status_code"));
		// Changing its usertype is refused too, even when properties carries the matching scope,
		// and the refusal names usertype.
		JSONObject usertype = put(1, "{\"is_default\":true,\"next_node\":null,\"usertype\":\"All\",\"properties\":\"{\\\"other\\\":{\\\"scope\\\":\\\"All\\\"}}\"}");
		assertEquals("usertype", usertype.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
	}

	@Test
	void defaultButtonsAddedWithoutNextNodeAreEndButtons() throws Exception {
		// A default button added with a bot_command_id and no next node is refused with 4009;
		// without the command it is accepted.
		JSONObject command = api("POST", "/api/v3/zia_bot_buttons", new JSONObject("{\"zia_bot_button\":{\"name\":\"Agent\",\"is_default\":true,\"bot_command_id\":1}}"));
		assertEquals(4009, command.getJSONObject("response_status").getInt("status_code"));
		JSONObject added = api("POST", "/api/v3/zia_bot_buttons", new JSONObject("{\"zia_bot_button\":{\"name\":\"Menu\",\"is_default\":true}}"));
		assertEquals(2000, added.getJSONObject("response_status").getInt("status_code"));
	}
}

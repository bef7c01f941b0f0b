package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** User notifications through the v3 API, checked by UserNotificationValidator (outside a status: the default rules). */
class UserNotificationValidatorTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	private static int code(JSONObject reply) {
		return reply.getJSONObject("response_status").getInt("status_code");
	}

	@Test
	void typeIsReadOnlyOnAddAndModeCannotBeChanged() throws Exception {
		JSONObject added = api("POST", "/api/v3/user_notifications", new JSONObject("{\"user_notification\":{\"name\":\"Digest\",\"mode\":\"immediate\"}}"));
		assertEquals(2000, code(added));
		long id = added.getJSONObject("user_notification").getLong("id");
		assertEquals(4001, code(api("POST", "/api/v3/user_notifications", new JSONObject("{\"user_notification\":{\"name\":\"T\",\"type\":\"email\"}}"))));
		assertEquals(4001, code(api("PUT", "/api/v3/user_notifications/" + id, new JSONObject("{\"user_notification\":{\"mode\":\"digest\"}}"))));
		assertEquals(2000, code(api("PUT", "/api/v3/user_notifications/" + id, new JSONObject("{\"user_notification\":{\"subject\":\"Daily\"}}"))));
		assertEquals(4001, code(api("POST", "/api/v3/user_notifications", new JSONObject("{\"user_notification\":{\"name\":\"M\",\"mode\":\"hourly\"}}"))));
	}
}

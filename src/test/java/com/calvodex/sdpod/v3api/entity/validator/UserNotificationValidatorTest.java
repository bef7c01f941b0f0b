/*
 * Exercises user notification checks in two settings through the v3 API. Added on its own, a
 * notification's type and mode can be set and changed, but an unknown mode is refused. Nested in a
 * change status's notifications, a type given on add is refused, and neither mode nor type may
 * change on a later PUT.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** User notifications through the v3 API, checked by UserNotificationValidator (outside a status the default rules; nested in a change status, as its sub-request, type is set by no one and mode is fixed). */
class UserNotificationValidatorTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void outsideAStatusTypeAndModeAreEditable() throws Exception {
		JSONObject added = api("POST", "/api/v3/user_notifications", new JSONObject("{\"user_notification\":{\"name\":\"Digest\",\"type\":\"email\",\"mode\":\"immediate\"}}"));
		assertEquals(2000, code(added));
		long id = added.getJSONObject("user_notification").getLong("id");
		assertEquals(2000, code(api("PUT", "/api/v3/user_notifications/" + id, new JSONObject("{\"user_notification\":{\"mode\":\"digest\",\"type\":\"sms\"}}"))));
		// "hourly" is not an accepted mode, so the add fails with 4001.
		assertEquals(4001, code(api("POST", "/api/v3/user_notifications", new JSONObject("{\"user_notification\":{\"name\":\"M\",\"mode\":\"hourly\"}}"))));
	}

	@Test
	void nestedUnderAChangeStatusTypeIsReadOnlyOnAddAndModeAndTypeCannotBeChanged() throws Exception {
		// The %s slot lets the same nested body be sent with and without a type.
		String notification = "\"notification_template\":{\"subject\":\"s\"},\"notifications\":[{\"name\":\"On wait\",\"mode\":\"immediate\"%s}]}}";
		assertEquals(4001, code(api("POST", "/api/v3/change_statuses", new JSONObject("{\"change_status\":{\"name\":\"Held\",\"stage\":{\"id\":2},"
				+ String.format(notification, ",\"type\":\"email\"")))));
		JSONObject status = api("POST", "/api/v3/change_statuses", new JSONObject("{\"change_status\":{\"name\":\"Waiting\",\"stage\":{\"id\":2},"
				+ String.format(notification, "")));
		assertEquals(2000, code(status));
		String path = "/api/v3/change_statuses/" + status.getJSONObject("change_status").getLong("id");
		long id = status.getJSONObject("change_status").getJSONArray("notifications").getJSONObject(0).getLong("id");
		// The nested notification is addressed by its id inside the change status PUT; changing
		// either mode or type is refused with 4001.
		assertEquals(4001, code(api("PUT", path, new JSONObject("{\"change_status\":{\"notifications\":[{\"id\":" + id + ",\"mode\":\"digest\"}]}}"))));
		assertEquals(4001, code(api("PUT", path, new JSONObject("{\"change_status\":{\"notifications\":[{\"id\":" + id + ",\"type\":\"sms\"}]}}"))));
	}
}

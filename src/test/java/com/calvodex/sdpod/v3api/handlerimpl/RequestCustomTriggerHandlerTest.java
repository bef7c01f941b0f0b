/*
 * Checks custom triggers end to end: a trigger carries its criteria and actions in one body and
 * runs after a request is written. The description helper adds a request with status id 1, then
 * reads it back with a separate GET. What it returns is the stored description after triggers have
 * run, or JSONObject.NULL when none fired. The server starts once for the class, so a trigger from
 * one test stays active in the other.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Custom triggers of requests over HTTP: RequestCustomTriggerHandler, and triggers run after a request is written. */
class RequestCustomTriggerHandlerTest {
	private static final String TRIGGERS = "/api/v3/request_custom_triggers";

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * Returns Object, not String, because an untouched description comes back as JSONObject.NULL.
	 */
	private static Object description(String subject) throws Exception {
		long id = api("POST", "/api/v3/requests", new JSONObject().put("request", new JSONObject().put("subject", subject).put("status", new JSONObject().put("id", 1))))
				.getJSONObject("request").getLong("id");
		return api("GET", "/api/v3/requests/" + id, null).getJSONObject("request").get("description");
	}

	@Test
	void addRunListUpdateDelete() throws Exception {
		long group = api("POST", "/api/v3/request_rule_groups", new JSONObject("{\"request_rule_group\":{\"name\":\"Network\"}}")).getJSONObject("request_rule_group").getLong("id");
		// Trigger placed in the group, matching subjects that contain VPN and setting the
		// description to network team.
		long id = api("POST", TRIGGERS, new JSONObject("{\"request_custom_trigger\":{\"name\":\"Tag VPN\",\"group\":{\"id\":" + group + "},"
				+ "\"criteria\":[{\"field\":\"subject\",\"condition\":\"contains\",\"value\":\"VPN\"}],"
				+ "\"actions\":[{\"type\":\"field_update\",\"field_update\":{\"description\":\"network team\"}}]}}")).getJSONObject("request_custom_trigger").getLong("id");
		assertEquals("network team", description("VPN down"));
		// A subject that does not match leaves the description null.
		assertEquals(JSONObject.NULL, description("Mouse broken"));
		// Listing works when search_criteria is an array that names the group by its id.
		assertEquals(1, api("GET", TRIGGERS, new JSONObject("{\"list_info\":{\"search_criteria\":[{\"field\":\"group\",\"condition\":\"is\",\"value\":" + group + "}]}}"))
				.getJSONArray("request_custom_triggers").length());
		// A PUT carrying only is_enabled false keeps the trigger but stops it from firing.
		api("PUT", TRIGGERS + "/" + id, new JSONObject("{\"request_custom_trigger\":{\"is_enabled\":false}}"));
		assertEquals(JSONObject.NULL, description("VPN slow"));
		assertEquals(2000, code(api("DELETE", TRIGGERS + "/" + id, null)));
	}

	@Test
	void listNeedsGroupAndMetainfoHidesModuleType() throws Exception {
		// Listing without criteria gives 4012, and criteria on name alone gets an error that names
		// group as the field.
		assertEquals(4012, code(api("GET", TRIGGERS, null)));
		assertEquals("group", api("GET", TRIGGERS, new JSONObject("{\"list_info\":{\"search_criteria\":[{\"field\":\"name\",\"condition\":\"is\",\"value\":\"x\"}]}}"))
				.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		// Here metainfo needs no module_type input and still leaves module_type out of its fields.
		assertFalse(api("GET", TRIGGERS + "/metainfo", null).getJSONObject("request_custom_trigger").getJSONObject("fields").has("module_type"));
	}
}

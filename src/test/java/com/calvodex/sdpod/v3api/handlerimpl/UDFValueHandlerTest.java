/*
 * Exercises additional fields end to end: fields are created through the udf_fields endpoint, then
 * values are written and read on a request and on a task of that request. The store is started
 * once, and the single test's steps depend on their order. A field must exist before a request
 * names it, and the field is deleted last to show its value then drops out of reads.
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

/** Values of additional fields on requests and their tasks: written and read through the fields' tables. */
class UDFValueHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * Builds the udf_field body with the same text as name and display_name and returns the new
	 * field's id; the test uses the category 1 field on a request and the category 2 field on a
	 * task.
	 */
	private static long addField(String name, String type, long category) throws Exception {
		JSONObject f = new JSONObject().put("name", name).put("display_name", name).put("field_type", type).put("category", new JSONObject().put("id", category));
		return api("POST", "/api/v3/udf_fields", new JSONObject().put("udf_field", f)).getJSONObject("udf_field").getLong("id");
	}

	@Test
	void requestAndTaskHoldTheirAdditionalFields() throws Exception {
		long field = addField("udf_cost", "Single Line", 1);
		addField("udf_hours", "Numeric", 2);
		JSONObject request = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Desk\",\"udf_fields\":{\"udf_cost\":\"CC-1\"}}}")).getJSONObject("request");
		String path = "/api/v3/requests/" + request.getString("id");
		assertEquals("CC-1", request.getJSONObject("udf_fields").getString("udf_cost"));
		// An update may name the field directly under request, without the udf_fields wrapper, and
		// the read back still finds it under udf_fields.
		api("PUT", path, new JSONObject("{\"request\":{\"udf_cost\":\"CC-2\"}}"));
		assertEquals("CC-2", api("GET", path, null).getJSONObject("request").getJSONObject("udf_fields").getString("udf_cost"));
		// An unknown field name is refused with 4001 instead of being ignored.
		assertEquals(4001, code(api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Bad\",\"udf_fields\":{\"udf_none\":\"x\"}}}"))));
		JSONObject task = api("POST", path + "/tasks", new JSONObject("{\"request_task\":{\"title\":\"Count\",\"udf_fields\":{\"udf_hours\":5}}}")).getJSONObject("request_task");
		assertEquals(5, task.getJSONObject("udf_fields").getInt("udf_hours"));
		// The Numeric field refuses text, so the same task body that passed with 5 fails with 4001
		// when the value is "five".
		assertEquals(4001, code(api("POST", path + "/tasks", new JSONObject("{\"request_task\":{\"title\":\"Count\",\"udf_fields\":{\"udf_hours\":\"five\"}}}"))));
		api("DELETE", "/api/v3/udf_fields/" + field, null);
		// Once the field is deleted, its stored value no longer appears among the request's
		// udf_fields.
		assertFalse(api("GET", path, null).getJSONObject("request").getJSONObject("udf_fields").has("udf_cost"));
	}
}

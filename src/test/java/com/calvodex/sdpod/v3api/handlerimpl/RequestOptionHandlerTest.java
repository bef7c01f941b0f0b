/*
 * Takes one request option through add, search, update, delete and the name checks. All of it goes
 * over HTTP except getPartialData, which is called on a RequestOptionHandler built directly from
 * the request_option entity. The option is created with additional_attributes, and the direct call
 * shows those attributes are left out of the partial data. Status codes are read by hand from
 * response_status, because this file does not use the code helper.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Request options through the v3 API over HTTP: RequestOptionHandler strips additional_attributes. */
class RequestOptionHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void addListGetUpdateDeleteAndErrors() throws Exception {
		JSONObject added = api("POST", "/api/v3/request_options", new JSONObject("{\"request_option\":{\"name\":\"Email\",\"field\":\"mode\",\"additional_attributes\":{\"color\":\"red\"}}}"));
		assertEquals(2000, added.getJSONObject("response_status").getInt("status_code"));
		long id = added.getJSONObject("request_option").getLong("id");

		// The search on name is Email returns exactly one option, the one just added in the fresh
		// data.
		JSONObject list = api("GET", "/api/v3/request_options", new JSONObject("{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"condition\":\"is\",\"value\":\"Email\"}}}"));
		assertEquals(1, list.getJSONArray("request_options").length());

		// Built outside the HTTP layer so the handler's partial form can be inspected without a
		// request.
		JSONObject partial = new RequestOptionHandler(com.calvodex.sdpod.v3api.entity.Entity.getByName("request_option")).getPartialData(id);
		assertFalse(partial.has("additional_attributes"));

		JSONObject updated = api("PUT", "/api/v3/request_options/" + id, new JSONObject("{\"request_option\":{\"name\":\"Phone\"}}"));
		assertEquals("Phone", updated.getJSONObject("request_option").getString("name"));

		// A missing name gives status code 4012 with HTTP 400.
		JSONObject missing = api("POST", "/api/v3/request_options", new JSONObject("{\"request_option\":{\"field\":\"mode\"}}"));
		assertEquals(4012, missing.getJSONObject("response_status").getInt("status_code"));
		assertEquals(400, missing.getInt("http_status"));
		// A name of only blanks on update is treated like a missing one.
		assertEquals(4012, api("PUT", "/api/v3/request_options/" + id, new JSONObject("{\"request_option\":{\"name\":\"  \"}}")).getJSONObject("response_status").getInt("status_code"));

		assertEquals(2000, api("DELETE", "/api/v3/request_options/" + id, null).getJSONObject("response_status").getInt("status_code"));
		// Once deleted, the option answers with HTTP 404.
		assertEquals(404, api("GET", "/api/v3/request_options/" + id, null).getInt("http_status"));
	}
}

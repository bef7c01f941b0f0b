package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requests through the v3 API: a new request is Open on the default template; a subject is required. */
class WorkOrderHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void newRequestIsOpenOnTheDefaultTemplateAndNeedsASubject() throws Exception {
		JSONObject request = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Printer jams\",\"requester\":{\"id\":3}}}")).getJSONObject("request");
		assertEquals("Open", request.getJSONObject("status").getString("name"));
		assertEquals("Default Request", request.getJSONObject("template").getString("name"));
		assertTrue(request.getJSONObject("created_time").getLong("value") > 0);
		JSONObject missing = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"description\":\"no subject\"}}"));
		assertEquals(4012, missing.getJSONObject("response_status").getInt("status_code"));
	}
}

/*
 * Checks request creation and updates over the v3 API against one store started for the class. It
 * covers the defaults of a new request, the technician kept through a close and reopen, a
 * resolution copied to linked requests, and the open and closed status placeholders in list
 * criteria. Each test creates its own requests and works only on their ids, so the tests do not
 * depend on each other's rows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requests through the v3 API: a new request is Open on the default template; a subject is required; a reopened request keeps its active technician; a resolution reaches linked requests. */
class WorkOrderHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void newRequestIsOpenOnTheDefaultTemplateAndNeedsASubject() throws Exception {
		// Requester 3 is seeded data; no status or template is sent, so both are filled from the
		// defaults.
		JSONObject request = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Printer jams\",\"requester\":{\"id\":3}}}")).getJSONObject("request");
		assertEquals("Open", request.getJSONObject("status").getString("name"));
		assertEquals("Default Request", request.getJSONObject("template").getString("name"));
		// created_time is an object whose value field holds the time; it need only be set, not
		// equal to a given moment.
		assertTrue(request.getJSONObject("created_time").getLong("value") > 0);
		JSONObject missing = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"description\":\"no subject\"}}"));
		// A request without a subject is refused with 4012, read here from response_status
		// directly.
		assertEquals(4012, missing.getJSONObject("response_status").getInt("status_code"));
	}

	@Test
	void reopenedRequestKeepsItsActiveTechnician() throws Exception {
		// Technician 1 is the seeded user whom the assertion below reads back as Admin.
		long id = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Reopen\",\"technician\":{\"id\":1}}}")).getJSONObject("request").getLong("id");
		// Status 3 is the status the placeholder test uses for its closed request; status 1 then
		// reopens this one.
		api("PUT", "/api/v3/requests/" + id, new JSONObject("{\"request\":{\"status\":{\"id\":3}}}"));
		JSONObject reopened = api("PUT", "/api/v3/requests/" + id, new JSONObject("{\"request\":{\"status\":{\"id\":1}}}")).getJSONObject("request");
		assertEquals("Admin", reopened.getJSONObject("technician").getString("name"));
	}

	@Test
	void resolutionGivenForLinkedRequestsIsCopiedToThoseInProgress() throws Exception {
		long[] ids = new long[3];
		for (int i = 0; i < 3; i++) {
			ids[i] = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Toner " + i + "\"}}")).getJSONObject("request").getLong("id");
		}
		// Links request 0 to 1, then request 2 to 0, so request 0 has both as linked, whichever
		// side made the link.
		api("POST", "/api/v3/requests/" + ids[0] + "/request_links", new JSONObject("{\"request_link\":{\"linked_request\":{\"id\":" + ids[1] + "}}}"));
		api("POST", "/api/v3/requests/" + ids[2] + "/request_links", new JSONObject("{\"request_link\":{\"linked_request\":{\"id\":" + ids[0] + "}}}"));
		// Request 2 is moved to status 4 before the resolution is given, so it is no longer in
		// progress and must be skipped.
		api("PUT", "/api/v3/requests/" + ids[2], new JSONObject("{\"request\":{\"status\":{\"id\":4}}}"));
		JSONObject put = api("PUT", "/api/v3/requests/" + ids[0], new JSONObject("{\"request\":{\"resolution\":{\"content\":\"Replaced\",\"add_to_linked_requests\":true}}}"));
		assertEquals("Replaced", api("GET", "/api/v3/requests/" + ids[1], null).getJSONObject("request").getJSONObject("resolution").getString("content"));
		assertTrue(api("GET", "/api/v3/requests/" + ids[2], null).getJSONObject("request").isNull("resolution"));
		// The skipped request's id appears in brackets in the reply's response_status.
		assertTrue(put.get("response_status").toString().contains("[" + ids[2] + "]"));
	}

	@Test
	void openAndClosedStatusPlaceholdersFindTheirRequests() throws Exception {
		String open = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Open one\"}}")).getJSONObject("request").getString("id");
		String closed = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Closed one\",\"status\":{\"id\":3}}}")).getJSONObject("request").getString("id");
		// $(open_status) and $(closed_status) are filled in by String.format and expanded by the
		// server into the matching statuses.
		String criteria = "{\"list_info\":{\"row_count\":100,\"search_criteria\":[{\"field\":\"status\",\"condition\":\"is\",\"value\":\"$(%s_status)\"}]}}";
		String opened = api("GET", "/api/v3/requests", new JSONObject(String.format(criteria, "open"))).getJSONArray("requests").toString();
		String closedOnes = api("GET", "/api/v3/requests", new JSONObject(String.format(criteria, "closed"))).getJSONArray("requests").toString();
		// Ids appear as quoted strings in the list JSON, so the match is on that quoted form.
		assertTrue(opened.contains("\"id\":\"" + open + "\"") && !opened.contains("\"id\":\"" + closed + "\""));
		assertTrue(closedOnes.contains("\"id\":\"" + closed + "\"") && !closedOnes.contains("\"id\":\"" + open + "\""));
	}
}

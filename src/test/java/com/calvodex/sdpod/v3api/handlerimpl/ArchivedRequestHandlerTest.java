package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Archived requests and their notifications over HTTP: ArchivedRequestHandler with ArcWorkOrderTransformer (costs, multi-select values, recipients). */
class ArchivedRequestHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void listAndGet() throws Exception {
		JSONObject listed = api("GET", "/api/v3/archive_requests", null).getJSONArray("archive_requests").getJSONObject(0);
		assertEquals("12.50", listed.getString("service_cost"));
		assertEquals("20.00", listed.getString("total_cost"));
		assertEquals(new JSONArray("[\"printer\",\"floor2\"]").toList(), listed.getJSONArray("tags").toList());
		JSONObject got = api("GET", "/api/v3/archive_requests/9001", null).getJSONObject("archive_request");
		assertEquals(new JSONArray("[\"it@example.com\",\"desk@example.com\"]").toList(), got.getJSONArray("email_ids_to_notify").toList());
		assertEquals(404, api("GET", "/api/v3/archive_requests/424242", null).getInt("http_status"));
	}

	@Test
	void recipientsOnlyOnASingleNotification() throws Exception {
		JSONObject one = api("GET", "/api/v3/archive_requests/9001/notifications/9101", null).getJSONObject("archive_notification");
		assertEquals(new JSONArray("[\"rita@example.com\"]").toList(), one.getJSONArray("email_to").toList());
		assertEquals(2, one.getJSONArray("email_cc").length());
		assertFalse(api("GET", "/api/v3/archive_requests/9001/notifications", null).getJSONArray("archive_notifications").getJSONObject(0).has("email_to"));
	}
}

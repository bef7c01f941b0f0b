/*
 * Starts a fresh test server once, posts one approval prediction for release 1 through the v3 API,
 * and checks that the write succeeds and the returned record still points at release 1. Only the
 * response is asserted, so the listener is run but its own effects are not inspected.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Approval predictions over the v3 API; ZIAPredictionListener runs after each write. */
class ZIAPredictionListenerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void addingAnUnverifiedPredictionRunsTheListener() throws Exception {
		JSONObject added = api("POST", "/api/v3/zia_approval_predictions", new JSONObject("{\"zia_approval_prediction\":{\"module\":\"Release\","
				+ "\"release\":{\"id\":1},\"mail_content\":\"Approved\",\"prediction\":\"Approve\",\"action_date\":{\"value\":1765756800000}}}"));
		assertEquals(2000, added.getJSONObject("response_status").getInt("status_code"));
		assertEquals(1, added.getJSONObject("zia_approval_prediction").getJSONObject("release").getLong("id"));
	}
}

/*
 * Updates the seeded closure rule 1 and reads it back to show that the sent display_name is
 * dropped while other fields in the same update are stored.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Request closure rules over HTTP: ClosureRuleListener keeps display_name out of an update. */
class ClosureRuleListenerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void updateIgnoresDisplayName() throws Exception {
		// One body sends a new display_name beside is_resolution_mandatory, so the two outcomes
		// can be told apart.
		JSONObject rule = api("PUT", "/api/v3/request_closure_rules/1",
				new JSONObject("{\"request_closure_rule\":{\"display_name\":\"Renamed\",\"is_resolution_mandatory\":true}}")).getJSONObject("request_closure_rule");
		assertTrue(rule.getBoolean("is_resolution_mandatory"));
		// A separate GET reads the stored rule; its display name is still the seeded one.
		assertEquals("Request closing rules", api("GET", "/api/v3/request_closure_rules/1", null).getJSONObject("request_closure_rule").getString("display_name"));
	}
}

package com.calvodex.servicedesk.release.utils;

import static com.calvodex.servicedesk.release.ReleaseCalls.asSystemUser;
import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static com.calvodex.servicedesk.release.ReleaseCalls.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Release permissions (ReleaseAuthUtil) through the release API: the release module licence check stays in force. */
class ReleaseAuthUtilTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void readingAReleaseIsHeldByTheLicenceEvenForTheSystemUser() throws Exception {
		assertEquals("Quarterly rollout", call("GET", "/releases", null).getJSONArray("releases").getJSONObject(0).getString("title"));
		assertTrue(message(call("GET", "/releases/1", null)).getString("message").contains("Release module is not enabled"));
		JSONObject bySystem = asSystemUser(() -> call("GET", "/releases/1", null));
		assertTrue(message(bySystem).getString("message").contains("Release module is not enabled"));
	}
}

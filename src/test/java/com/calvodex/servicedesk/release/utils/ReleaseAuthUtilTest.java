/*
 * Checks the release permissions. Through the HTTP API, reading releases is refused by the release
 * module licence for both the API user and the system user. Called directly through SDPAPIUtil,
 * the list call returns releases according to the calling user's scope: user 1 sees the seeded
 * release and user 3 sees none.
 */
package com.calvodex.servicedesk.release.utils;

import static com.calvodex.servicedesk.release.ReleaseCalls.asSystemUser;
import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static com.calvodex.servicedesk.release.ReleaseCalls.message;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.server.ApiTestSupport;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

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
		// The list read returns code 4002 for the API user.
		assertEquals(4002, code(call("GET", "/releases", null)));
		// Running as the system user does not change the result.
		assertEquals(4002, code(asSystemUser(() -> call("GET", "/releases", null))));
		assertTrue(message(call("GET", "/releases/1", null)).getString("message").contains("Release module is not enabled"));
		// Reading a single release as the system user is refused with the same module message.
		JSONObject bySystem = asSystemUser(() -> call("GET", "/releases/1", null));
		assertTrue(message(bySystem).getString("message").contains("Release module is not enabled"));
	}

	@Test
	void aListBehindTheCheckHoldsOnlyTheReleasesOfTheUsersScope() throws Exception {
		// Calls the list directly for user id 1, with the boolean flags passed as they are here,
		// and reads its result JSON.
		APIRequest byAdmin = SDPAPIUtil.invokeListAPICall("release", null, "/releases", 1L, true, false);
		assertEquals("Quarterly rollout", byAdmin.result.getResultJSON(null).getJSONArray("releases").getJSONObject(0).getString("title"));
		// User id 3 gets a successful call with an empty releases array, so the scope filters
		// rather than refuses.
		APIRequest byRequester = SDPAPIUtil.invokeListAPICall("release", null, "/releases", 3L, true, false);
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(byRequester));
		assertEquals(0, byRequester.result.getResultJSON(null).getJSONArray("releases").length());
	}
}

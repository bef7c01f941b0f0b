/*
 * Checks that leaving stage 8 for stage 9 is stopped by template 1's closure rule until review
 * details are given, and that a release without a template moves freely. A client PUT is first
 * shown to fail with the release-module message, so moveToClose drives the move through an
 * in-process update as the system user. Failures are read from the returned request's er, and
 * success is read through SDPAPIUtil.isAPICallSuccessfull.
 */
package com.calvodex.servicedesk.release.validator;

import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static com.calvodex.servicedesk.release.ReleaseCalls.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.server.ApiTestSupport;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Leaving the review stage through ReleaseReviewValidator's closure rule (template closure rules). A
 * client's release update is held by the release licence, so the rule is reached the way the
 * program's own (workflow) updates reach it: an internal update as the system user.
 */
class ReleaseReviewValidatorTest {

	@BeforeAll
	static void start() throws Exception {
		// Loaded once for the class; each release here is created fresh, so the single load is
		// enough.
		ApiTestSupport.startFresh();
	}

	/**
	 * Sends stage 9 with status 9 for the given release id as the system user, and returns the
	 * request so the caller can inspect er.
	 */
	private static APIRequest moveToClose(long releaseId) throws Exception {
		JSONObject input = new JSONObject("{\"release\":{\"stage\":{\"id\":9},\"status\":{\"id\":9}}}");
		return SDPAPIUtil.invokeUpdateAPI("release", releaseId, "/releases/" + releaseId, input, ServiceDeskUtil.getInstance().getSystemUser(), true, false, true, false, null, false, false);
	}

	@Test
	void leavingReviewNeedsTheReviewDetailsTheTemplateAsksFor() throws Exception {
		// Shared stage-8/status-8 fragment spliced into both add payloads, so the two releases
		// differ only in whether they name template 1.
		String review = "\"stage\":{\"id\":8},\"status\":{\"id\":8}";
		long withRule = call("POST", "/releases", "{\"release\":{\"title\":\"x\",\"template\":{\"id\":1}," + review + "}}").getJSONObject("release").getLong("id");
		// The HTTP update is refused with the release-module message before any stage rule is
		// reached.
		assertTrue(message(call("PUT", "/releases/" + withRule, "{\"release\":{\"stage\":{\"id\":9}}}")).getString("message").contains("Release module is not enabled"));
		APIRequest refused = moveToClose(withRule);
		// With template 1 the move fails with 4001, and the failing field contains review_details.
		assertEquals(4001, refused.er.getFirstFailure().getErrorCode());
		assertTrue(refused.er.getFirstFailure().getField().contains("review_details"));
		// The same stage without a template has no closure rule to meet, so the same move
		// succeeds.
		long noRule = call("POST", "/releases", "{\"release\":{\"title\":\"y\"," + review + "}}").getJSONObject("release").getLong("id");
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(moveToClose(noRule)));
	}
}

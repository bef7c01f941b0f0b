/*
 * Exercises the release association paths for changes and projects, which the release and change
 * licence checks hold for ordinary callers. The links themselves are added through
 * SDPAPIUtil.invokeAddAPI and listed through invokeListAPICall rather than through call. The
 * project test relies on that link to see the release from the project side, and to have a second
 * link refused.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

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

/** Changes and projects of a release (/releases/{id}/changes, /releases/{id}/projects) through ReleaseAssociationHandler: held by the licence checks. */
class ReleaseAssociationHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void changeAssociationsAreHeldByTheReleaseAndChangeLicences() throws Exception {
		assertTrue(message(call("GET", "/releases/1/changes", null)).getString("message").contains("Release module is not enabled"));
		// Both callers are refused: the default caller with the release licence message, the
		// system user with code 4002.
		assertEquals(4002, code(asSystemUser(() -> call("GET", "/releases/1/changes", null))));
	}

	@Test
	void aProjectIsLinkedToOneLiveReleaseAndReachedFromBothSides() throws Exception {
		long project = call("POST", "/projects", "{\"project\":{\"title\":\"Data centre move\"}}").getJSONObject("project").getLong("id");
		assertTrue(message(call("GET", "/releases/1/projects", null)).getString("message").contains("Release module is not enabled"));
		assertEquals(4002, code(call("GET", "/projects/" + project + "/releases", null)));
		JSONObject link = new JSONObject().put("project", new JSONObject().put("id", project));
		// Adds the link through the API utility, with the project id as the only input.
		APIRequest linked = SDPAPIUtil.invokeAddAPI("release_project_association", "/releases/1/projects", link, null, true, false, true, false, null, false, false);
		// If the add fails, the answer's JSON becomes the assertion message.
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(linked), linked.result.getResultJSON(null).toString());
		APIRequest list = SDPAPIUtil.invokeListAPICall("release_project_association", null, "/projects/" + project + "/releases", null, true, false);
		// Read from the project side, the first linked release is release 1, titled Quarterly
		// rollout.
		assertEquals("Quarterly rollout", list.result.getResultJSON(null).getJSONArray("releases").getJSONObject(0).getJSONObject("release").getString("title"));
		long other = call("POST", "/releases", "{\"release\":{\"title\":\"Second wave\"}}").getJSONObject("release").getLong("id");
		// The same project is now linked to a new release. A project holds one live release, so
		// this add is refused with the message below.
		APIRequest again = SDPAPIUtil.invokeAddAPI("release_project_association", "/releases/" + other + "/projects", link, null, true, false, true, false, null, false, false);
		assertEquals("This project is already associated with a release.", message(again.result.getResultJSON(null)).getString("message"));
	}
}

/*
 * Exercises stage data under a release: listing as the system user, the order of checks an add
 * passes through, and refusal of a stage that the release's workflow does not include. An add
 * without a stage fails its required-field check before any licence check. An add with a stage
 * reaches the licence refusal.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.release.ReleaseCalls.asSystemUser;
import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static com.calvodex.servicedesk.release.ReleaseCalls.message;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Release stage data (/releases/{id}/stage_data) through ReleaseStageDataHandler. */
class ReleaseStageDataHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void stageDataIsListedUnderTheReleaseBehindItsLicence() throws Exception {
		JSONObject data = asSystemUser(() -> call("GET", "/releases/1/stage_data", null)).getJSONArray("release_stage_data").getJSONObject(0);
		assertEquals("implementation", data.getJSONObject("stage").getString("internal_name"));
		assertTrue(message(call("GET", "/releases/1/stage_data", null)).getString("message").contains("Release module is not enabled"));
	}

	@Test
	void addNeedsAStageAndThenEditRightsOnItBehindTheLicence() throws Exception {
		JSONObject noStage = call("POST", "/releases/1/stage_data", "{\"release_stage_data\":{\"description\":\"x\"}}");
		// 4012 with field stage shows that the missing stage is reported before the licence check
		// runs.
		assertEquals(4012, code(noStage));
		assertEquals("stage", message(noStage).getString("field"));
		// A stage may be given by name instead of by id.
		JSONObject withStage = call("POST", "/releases/1/stage_data", "{\"release_stage_data\":{\"description\":\"x\",\"stage\":{\"name\":\"Testing\"}}}");
		assertTrue(message(withStage).getString("message").contains("Release module is not enabled"));
	}

	@Test
	void aStageTheReleaseWorkflowLeavesOutIsRefused() throws Exception {
		// Creates a release on workflow 3 at stage 2. The test then asks for stage data at stage
		// 3, which that workflow leaves out.
		long id = call("POST", "/releases", "{\"release\":{\"title\":\"Routed\",\"workflow\":{\"id\":3},\"stage\":{\"id\":2},\"status\":{\"id\":2}}}").getJSONObject("release").getLong("id");
		// Even the system user, which can list stage data, is refused here with 4002.
		assertEquals(4002, code(asSystemUser(() -> call("POST", "/releases/" + id + "/stage_data", "{\"release_stage_data\":{\"description\":\"x\",\"stage\":{\"id\":3}}}"))));
	}
}

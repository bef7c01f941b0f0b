/*
 * Adds releases over HTTP and checks how role entries and stages are validated. A role entry that
 * gives only ids comes back filled in from the stored role and user, with the role's internal name
 * and the user's email. Unknown roles, entries without a user, and user 3 are refused. The stage
 * test makes the same stage check fail twice on the stage field: once when adding a release in
 * stage 8 under workflow 3, and once when an internal update as the system user moves an accepted
 * stage-2 release to stage 8.
 */
package com.calvodex.servicedesk.release.validator;

import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static com.calvodex.servicedesk.release.ReleaseCalls.message;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.server.ApiTestSupport;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Release roles, and stages against the workflow, through ReleaseCommonValidator (via the release entity validator). */
class ReleaseCommonValidatorTest {

	@BeforeAll
	static void start() throws Exception {
		// Loaded once per class, so releases made by one test remain for the next.
		ApiTestSupport.startFresh();
	}

	@Test
	void rolesAreFilledInFromTheRoleAndTheTechnician() throws Exception {
		// Role 2 with user 1 is accepted, and the first entry of the answer's roles array is the
		// one checked.
		JSONObject role = call("POST", "/releases", "{\"release\":{\"title\":\"x\",\"roles\":[{\"role\":{\"id\":2},\"user\":{\"id\":1}}]}}")
				.getJSONObject("release").getJSONArray("roles").getJSONObject(0);
		// The input held only ids, so the internal name and the user's email below show the entry
		// was filled in from stored data.
		assertEquals("release_engineer", role.getJSONObject("role").getString("internal_name"));
		assertEquals("admin@example.com", role.getJSONObject("user").getString("email_id"));
	}

	@Test
	void rolesNeedAKnownRoleAUserAndATechnician() throws Exception {
		// Unknown role 99 and user 3 both draw 4014, while an entry with no user at all draws
		// 4012.
		assertEquals(4014, code(call("POST", "/releases", "{\"release\":{\"title\":\"x\",\"roles\":[{\"role\":{\"id\":99},\"user\":{\"id\":1}}]}}")));
		assertEquals(4012, code(call("POST", "/releases", "{\"release\":{\"title\":\"x\",\"roles\":[{\"role\":{\"id\":2}}]}}")));
		assertEquals(4014, code(call("POST", "/releases", "{\"release\":{\"title\":\"x\",\"roles\":[{\"role\":{\"id\":2},\"user\":{\"id\":3}}]}}")));
	}

	/**
	 * The shipped release workflow (3) drives the stages (ONLY_WF_STAGES) and its statements hold Submission,
	 * Planning and Close: a release naming only its id gets no other stage, on add nor on update (a client's
	 * update is held by the licence, so the program's own update as the system user).
	 */
	@Test
	void aReleaseTakesOnlyTheStagesItsStoredWorkflowAllows() throws Exception {
		// Stage 8 with status 8 under workflow 3 is refused at add time.
		JSONObject review = call("POST", "/releases", "{\"release\":{\"title\":\"x\",\"workflow\":{\"id\":3},\"stage\":{\"id\":8},\"status\":{\"id\":8}}}");
		assertEquals(4002, code(review));
		// The refusal names stage as its field, not status, although both were given as 8.
		assertEquals("stage", message(review).getString("field"));
		// The same workflow with stage 2 and status 2 is accepted, and its id is kept for the
		// update below.
		long id = call("POST", "/releases", "{\"release\":{\"title\":\"x\",\"workflow\":{\"id\":3},\"stage\":{\"id\":2},\"status\":{\"id\":2}}}").getJSONObject("release").getLong("id");
		JSONObject input = new JSONObject("{\"release\":{\"stage\":{\"id\":8},\"status\":{\"id\":8}}}");
		// The update runs in-process rather than over HTTP, so its outcome is read from the
		// returned request's er instead of a response_status.
		APIRequest moved = SDPAPIUtil.invokeUpdateAPI("release", id, "/releases/" + id, input, ServiceDeskUtil.getInstance().getSystemUser(), true, false, true, false, null, false, false);
		// The update fails with the same code and field as the add, so the stage check applies on
		// both paths.
		assertEquals(4002, moved.er.getFirstFailure().getErrorCode());
		assertEquals("stage", moved.er.getFirstFailure().getField());
	}
}

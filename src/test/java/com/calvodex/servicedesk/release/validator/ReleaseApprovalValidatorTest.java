/*
 * Exercises the approval-level endpoints of release 1 and checks the v3 status code each call
 * returns. One test adds a level on stage 2, resets that stage, and reads back an empty list. The
 * other sends payloads that are refused, including a valid one sent without the system user. Both
 * tests share data that is loaded once for the class.
 */
package com.calvodex.servicedesk.release.validator;

import static com.calvodex.servicedesk.release.ReleaseCalls.asSystemUser;
import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Release approval levels (/releases/{id}/approval_levels) through ReleaseApprovalValidator. */
class ReleaseApprovalValidatorTest {

	@BeforeAll
	static void start() throws Exception {
		// Data is reloaded once for the whole class, not before each test, so a level left by one
		// test is still there for the other.
		ApiTestSupport.startFresh();
	}

	@Test
	void aLevelIsAddedAndResetOnceItsStageIsVisitedAgain() throws Exception {
		// A level named CAB on stage 2 with rule value 50 is accepted with 2000, the same code the
		// reset below answers with.
		assertEquals(2000, code(asSystemUser(() -> call("POST", "/releases/1/approval_levels", "{\"release_approval_level\":{\"name\":\"CAB\",\"stage\":{\"id\":2},\"rule\":{\"value\":\"50\"}}}"))));
		assertEquals(2000, code(asSystemUser(() -> call("PUT", "/releases/1/approval_levels/reset", "{\"stage_ids\":[2]}"))));
		// The list is empty after resetting stage 2, so the reset removed the level added above
		// rather than leaving it in place.
		assertEquals(0, asSystemUser(() -> call("GET", "/releases/1/approval_levels", null)).getJSONArray("release_approval_levels").length());
	}

	@Test
	void rulesAndResetsAreChecked() throws Exception {
		// A level with no name and rule value 60 draws 4201, while one with no rule at all draws
		// 4012, so the two refusals are told apart by code.
		assertEquals(4201, code(asSystemUser(() -> call("POST", "/releases/1/approval_levels", "{\"release_approval_level\":{\"stage\":{\"id\":2},\"rule\":{\"value\":\"60\"}}}"))));
		assertEquals(4012, code(asSystemUser(() -> call("POST", "/releases/1/approval_levels", "{\"release_approval_level\":{\"stage\":{\"id\":2}}}"))));
		// Resetting stage 4, where no level was added here, is refused with 4201.
		assertEquals(4201, code(asSystemUser(() -> call("PUT", "/releases/1/approval_levels/reset", "{\"stage_ids\":[4]}"))));
		// This is the payload accepted in the other test, sent without asSystemUser; it gets 4000,
		// so the acting user alone turns acceptance into refusal.
		assertEquals(4000, code(call("POST", "/releases/1/approval_levels", "{\"release_approval_level\":{\"stage\":{\"id\":2},\"rule\":{\"value\":\"50\"}}}")));
	}
}

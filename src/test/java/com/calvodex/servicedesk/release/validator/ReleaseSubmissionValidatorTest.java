/*
 * Adds releases over HTTP and checks the defaults and date and group validation. A release with
 * only a title starts in the submission stage with requested status. A release given only a stage
 * takes that stage's first status, with or without workflow 3. The second test sends inconsistent
 * times and an unknown group, and asserts the field that each refusal names.
 */
package com.calvodex.servicedesk.release.validator;

import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static com.calvodex.servicedesk.release.ReleaseCalls.message;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Adding and updating releases through ReleaseSubmissionValidator (via the release entity validator). */
class ReleaseSubmissionValidatorTest {

	@BeforeAll
	static void start() throws Exception {
		// One load per class is enough, since every call here adds a new release.
		ApiTestSupport.startFresh();
	}

	@Test
	void aNewReleaseStartsInTheDefaultStageAndStatus() throws Exception {
		// No stage, status or workflow is given, so both come from defaults.
		JSONObject release = call("POST", "/releases", "{\"release\":{\"title\":\"Mail server upgrade\"}}").getJSONObject("release");
		assertEquals("submission", release.getJSONObject("stage").getString("internal_name"));
		assertEquals("requested", release.getJSONObject("status").getString("internal_name"));
		// given only a stage, it takes that stage's first status, with and without a workflow
		assertEquals("testing_in_progress", call("POST", "/releases", "{\"release\":{\"title\":\"x\",\"stage\":{\"id\":4}}}")
				.getJSONObject("release").getJSONObject("status").getString("internal_name"));
		// With workflow 3, stage 2 still gets a first status, planning_in_progress, just as stage
		// 4 did without a workflow.
		assertEquals("planning_in_progress", call("POST", "/releases", "{\"release\":{\"title\":\"x\",\"workflow\":{\"id\":3},\"stage\":{\"id\":2}}}")
				.getJSONObject("release").getJSONObject("status").getString("internal_name"));
	}

	@Test
	void datesAndSupportGroupAreChecked() throws Exception {
		// The start value 1769904000000 is larger than the end value 1767225600000, so the end
		// time is the field that gets refused.
		JSONObject swapped = call("POST", "/releases", "{\"release\":{\"title\":\"x\",\"scheduled_start_time\":{\"value\":\"1769904000000\"},\"scheduled_end_time\":{\"value\":\"1767225600000\"}}}");
		assertEquals("scheduled_end_time", message(swapped).getString("field"));
		// A created_time given on its own is refused on that field.
		JSONObject created = call("POST", "/releases", "{\"release\":{\"title\":\"x\",\"created_time\":{\"value\":\"1765000000000\"}}}");
		assertEquals("created_time", message(created).getString("field"));
		// A completed_time given on its own is likewise refused on its own field.
		JSONObject completed = call("POST", "/releases", "{\"release\":{\"title\":\"x\",\"completed_time\":{\"value\":\"1764000000000\"}}}");
		assertEquals("completed_time", message(completed).getString("field"));
		// Group 987 is refused with 4001 on the group field.
		JSONObject group = call("POST", "/releases", "{\"release\":{\"title\":\"x\",\"group\":{\"id\":987}}}");
		assertEquals(4001, code(group));
		assertEquals("group", message(group).getString("field"));
	}
}

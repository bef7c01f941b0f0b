/*
 * Checks release downtimes, all handled as the system user except the final licence check. The
 * time_type is derived from the times given: scheduled-only times give SCHEDULED, actual-only
 * times give ACTUAL, and a time_type given in the request is kept. The stage passed as input data
 * filters the list: planning lists downtimes with scheduled times and deployment lists those with
 * actual times. Copying the scheduled times to the actual ones makes a downtime show at
 * deployment. Downtime times must lie within the release schedule, and other fields are locked
 * once the release is past planning.
 */
package com.calvodex.servicedesk.release.utils;

import static com.calvodex.servicedesk.release.ReleaseCalls.asSystemUser;
import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static com.calvodex.servicedesk.release.ReleaseCalls.message;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Release downtimes (/releases/{id}/downtimes) through the release module's rules (ReleaseDowntimesUtil). */
class ReleaseDowntimesUtilTest {

	/**
	 * Start and end are 3600000 ms apart, so the downtime is one hour long. replace("scheduled",
	 * "actual") turns both keys into actual_start_time and actual_end_time.
	 */
	private static final String SCHEDULE = "\"scheduled_start_time\":{\"value\":\"1767312000000\"},\"scheduled_end_time\":{\"value\":\"1767315600000\"}";

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void downtimesAreAddedAndListedByStage() throws Exception {
		// Only scheduled times are given, so time_type comes out as SCHEDULED.
		JSONObject added = asSystemUser(() -> call("POST", "/releases/1/downtimes", "{\"downtime\":{\"service_to_be_down\":\"Mail\",\"configuration_items\":[{\"id\":1}]," + SCHEDULE + "}}"));
		assertEquals("SCHEDULED", added.getJSONObject("downtime").getString("time_type"));
		// The stage filter travels as input data on the GET.
		JSONArray planned = asSystemUser(() -> call("GET", "/releases/1/downtimes", "{\"stage\":\"planning\"}")).getJSONArray("downtimes");
		assertEquals(1, planned.length());
		// The list entries leave out configuration_items, even though one was given when the
		// downtime was added.
		assertFalse(planned.getJSONObject(0).has("configuration_items"));
		// Nothing is listed at deployment yet, because no downtime has actual times.
		assertEquals(0, asSystemUser(() -> call("GET", "/releases/1/downtimes", "{\"stage\":\"deployment\"}")).getJSONArray("downtimes").length());
		// the time type comes from the times given: actual ones only are listed at deployment; a given type is kept
		asSystemUser(() -> call("POST", "/releases/1/downtimes", "{\"downtime\":{" + SCHEDULE.replace("scheduled", "actual") + "}}"));
		JSONArray deployed = asSystemUser(() -> call("GET", "/releases/1/downtimes", "{\"stage\":\"deployment\"}")).getJSONArray("downtimes");
		// Count and type are joined into one string so a failure shows both.
		assertEquals("1 ACTUAL", deployed.length() + " " + deployed.getJSONObject(0).getString("time_type"));
		// Planning still lists one downtime, so the actual-only downtime is not listed there.
		assertEquals(1, asSystemUser(() -> call("GET", "/releases/1/downtimes", "{\"stage\":\"planning\"}")).getJSONArray("downtimes").length());
		// SCHEDULED_ACTUAL is given with actual times only and is kept as given.
		assertEquals("SCHEDULED_ACTUAL", asSystemUser(() -> call("POST", "/releases/1/downtimes", "{\"downtime\":{\"time_type\":\"SCHEDULED_ACTUAL\","
				+ SCHEDULE.replace("scheduled", "actual") + "}}")).getJSONObject("downtime").getString("time_type"));
		// Without asSystemUser, the API user is refused with the module message.
		assertTrue(message(call("GET", "/releases/1/downtimes", null)).getString("message").contains("Release module is not enabled"));
	}

	@Test
	void scheduledTimesAreCopiedToActual() throws Exception {
		// A new release keeps this test's downtimes apart from those of release 1. The path ends
		// in a slash so ids can be appended to it.
		String path = "/releases/" + call("POST", "/releases", "{\"release\":{\"title\":\"Copy\"}}").getJSONObject("release").getLong("id") + "/downtimes/";
		long id = asSystemUser(() -> call("POST", path, "{\"downtime\":{" + SCHEDULE + "}}")).getJSONObject("downtime").getLong("id");
		// The copy call takes no input and returns the updated downtime.
		JSONObject copied = asSystemUser(() -> call("PUT", path + id + "/copy_scheduled_to_actual", null)).getJSONObject("downtime");
		// The actual end equals the scheduled end (1767315600000), and the actual start equals the
		// scheduled start.
		assertEquals("1767315600000", copied.getJSONObject("actual_end_time").getString("value"));
		assertEquals("1767312000000", copied.getJSONObject("actual_start_time").getString("value"));
		assertEquals("SCHEDULED_ACTUAL", copied.getString("time_type"));
		// After the copy the downtime has actual times, so it is now listed at deployment.
		assertEquals(1, asSystemUser(() -> call("GET", path, "{\"stage\":\"deployment\"}")).getJSONArray("downtimes").length());
	}

	@Test
	void downtimesStayInTheReleaseScheduleAndLockOtherFieldsAfterPlanning() throws Exception {
		// The start here, 1767139200000, is earlier than SCHEDULE's start, and the error names
		// scheduled_start_time.
		JSONObject early = asSystemUser(() -> call("POST", "/releases/1/downtimes",
				"{\"downtime\":{\"scheduled_start_time\":{\"value\":\"1767139200000\"},\"scheduled_end_time\":{\"value\":\"1767315600000\"}}}"));
		assertEquals("scheduled_start_time", message(early).getString("field"));
		// This release is in stage 3, with a schedule from 1767225600000 to 1769904000000. That
		// range encloses SCHEDULE (1767312000000 to 1767315600000), so the downtime added below is
		// accepted.
		long releaseId = call("POST", "/releases", "{\"release\":{\"title\":\"Built\",\"stage\":{\"id\":3},\"status\":{\"id\":3},"
				+ "\"scheduled_start_time\":{\"value\":\"1767225600000\"},\"scheduled_end_time\":{\"value\":\"1769904000000\"}}}").getJSONObject("release").getLong("id");
		String path = "/releases/" + releaseId + "/downtimes";
		long id = asSystemUser(() -> call("POST", path, "{\"downtime\":{\"service_to_be_down\":\"Mail\"," + SCHEDULE + "}}")).getJSONObject("downtime").getLong("id");
		// Changing service_to_be_down on this release returns code 4009, and the message names the
		// locked field.
		JSONObject locked = asSystemUser(() -> call("PUT", path + "/" + id, "{\"downtime\":{\"service_to_be_down\":\"DNS\"}}"));
		assertEquals(4009, code(locked));
		assertEquals("service_to_be_down", message(locked).getString("field"));
	}
}

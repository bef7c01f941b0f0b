package com.calvodex.servicedesk.release.utils;

import static com.calvodex.servicedesk.release.ReleaseCalls.asSystemUser;
import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static com.calvodex.servicedesk.release.ReleaseCalls.code;
import static com.calvodex.servicedesk.release.ReleaseCalls.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Descriptive fields of a release (/releases/{id}/descriptive_fields) through ReleaseDescriptiveFieldsUtil. */
class ReleaseDescriptiveFieldsUtilTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void fieldsAreReadUnderTheReleaseAddedOnlyByTheSystemAndEditedBehindTheLicence() throws Exception {
		assertEquals("roll_out_plan", asSystemUser(() -> call("GET", "/releases/1/descriptive_fields", null)).getJSONArray("release_descriptive_fields").getJSONObject(0).getString("internal_name"));
		assertTrue(message(call("GET", "/releases/1/descriptive_fields", null)).getString("message").contains("Release module is not enabled"));
		assertEquals(4007, code(call("POST", "/releases/1/descriptive_fields", "{\"release_descriptive_field\":{\"internal_name\":\"checklist\",\"stage\":{\"id\":2}}}")));
		assertTrue(message(call("PUT", "/releases/1/descriptive_fields/1", "{\"release_descriptive_field\":{\"description\":\"Site by site\"}}"))
				.getString("message").contains("Release module is not enabled"));
	}
}

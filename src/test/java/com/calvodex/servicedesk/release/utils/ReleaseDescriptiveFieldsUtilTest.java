/*
 * Checks the descriptive fields of a release. The first test repeats the pattern used for
 * attachment fields: the system user can read them, an add by the API user returns code 4007, and
 * an edit by the API user is refused with the module message. The second test creates a release
 * with stage fields through the API and checks that each field points back to its release. It then
 * shows that an add through the HTTP API is refused even for the system user. Finally it edits the
 * new field through SDPAPIUtil.invokeUpdateAPI directly, which succeeds.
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

/** Descriptive fields of a release (/releases/{id}/descriptive_fields) through ReleaseDescriptiveFieldsUtil. */
class ReleaseDescriptiveFieldsUtilTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void fieldsAreReadUnderTheReleaseAddedOnlyByTheSystemAndEditedBehindTheLicence() throws Exception {
		// Read as the system user, the first field of release 1 is roll_out_plan.
		assertEquals("roll_out_plan", asSystemUser(() -> call("GET", "/releases/1/descriptive_fields", null)).getJSONArray("release_descriptive_fields").getJSONObject(0).getString("internal_name"));
		assertTrue(message(call("GET", "/releases/1/descriptive_fields", null)).getString("message").contains("Release module is not enabled"));
		// Adding a field as the API user returns code 4007.
		assertEquals(4007, code(call("POST", "/releases/1/descriptive_fields", "{\"release_descriptive_field\":{\"internal_name\":\"checklist\",\"stage\":{\"id\":2}}}")));
		assertTrue(message(call("PUT", "/releases/1/descriptive_fields/1", "{\"release_descriptive_field\":{\"description\":\"Site by site\"}}"))
				.getString("message").contains("Release module is not enabled"));
	}

	@Test
	void aReleaseIsAddedWithItsStageFieldsWhichKnowTheirRelease() throws Exception {
		// notes are refused by the release licence (and the release with them)
		assertTrue(message(call("POST", "/releases", "{\"release\":{\"title\":\"With notes\",\"notes\":[{\"description\":\"Kick-off\"}]}}"))
				.getString("message").contains("Release module is not enabled"));
		// Creating a release with descriptive and attachment fields for stage 2 succeeds, unlike
		// the release with notes above.
		JSONObject release = call("POST", "/releases", "{\"release\":{\"title\":\"With plans\","
				+ "\"descriptive_fields\":[{\"internal_name\":\"roll_out_plan\",\"stage\":{\"id\":2},\"description\":\"Region by region\"}],"
				+ "\"attachment_fields\":[{\"internal_name\":\"roll_out_plan_attachments\",\"stage\":{\"id\":2}}]}}").getJSONObject("release");
		JSONObject field = release.getJSONArray("descriptive_fields").getJSONObject(0);
		// The nested release id of the field equals the new release's id, both compared as
		// strings.
		assertEquals(release.getString("id"), field.getJSONObject("release").getString("id"));
		// The attachment field given at creation comes back under the release.
		assertEquals("roll_out_plan_attachments", release.getJSONArray("attachment_fields").getJSONObject(0).getString("internal_name"));
		// Adding a field through the HTTP API as the system user is still refused with the module
		// message.
		JSONObject byStageId = asSystemUser(() -> call("POST", "/releases/1/descriptive_fields", "{\"release_descriptive_field\":{\"internal_name\":\"checklist\",\"stage\":{\"id\":2}}}"));
		assertTrue(message(byStageId).getString("message").contains("Release module is not enabled"));
		String path = "/releases/" + release.getString("id") + "/descriptive_fields/" + field.getString("id");
		// The update is called directly with the new field's path and the given description. The
		// flags are passed positionally, exactly as they are here.
		APIRequest edited = SDPAPIUtil.invokeUpdateAPI("release_descriptive_field", field.getLong("id"), path, new JSONObject().put("description", "Site by site"), null, true, false, true, false, null, false, false);
		// If the update fails, the message shows the result JSON.
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(edited), edited.result.getResultJSON(null).toString());
	}
}

/*
 * Checks the attachment fields of release 1 through the release API. Only the system user can list
 * them; the API user gets the message that the release module is not enabled. Adding a field as
 * the API user returns code 4007, and an edit by the API user is refused with the module message.
 */
package com.calvodex.servicedesk.release.utils;

import static com.calvodex.servicedesk.release.ReleaseCalls.asSystemUser;
import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static com.calvodex.servicedesk.release.ReleaseCalls.message;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Attachment fields of a release (/releases/{id}/attachment_fields) through ReleaseAttachmentFieldsImpl. */
class ReleaseAttachmentFieldsImplTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void fieldsAreReadUnderTheReleaseAddedOnlyByTheSystemAndEditedBehindTheLicence() throws Exception {
		// Read as the system user, the first listed field is roll_out_plan_attachments.
		assertEquals("roll_out_plan_attachments", asSystemUser(() -> call("GET", "/releases/1/attachment_fields", null)).getJSONArray("release_attachment_fields").getJSONObject(0).getString("internal_name"));
		// The same read as the API user is refused with the module message.
		assertTrue(message(call("GET", "/releases/1/attachment_fields", null)).getString("message").contains("Release module is not enabled"));
		// Adding a field as the API user returns code 4007 rather than the module message.
		assertEquals(4007, code(call("POST", "/releases/1/attachment_fields", "{\"release_attachment_field\":{\"internal_name\":\"checklist_attachments\",\"stage\":{\"id\":2}}}")));
		// An edit by the API user, even with an empty attachment list, is refused with the module
		// message.
		assertTrue(message(call("PUT", "/releases/1/attachment_fields/1", "{\"release_attachment_field\":{\"attachments\":[]}}"))
				.getString("message").contains("Release module is not enabled"));
	}
}

/*
 * Exercises release notes: listing as the system user, editing by the author, and the refusals
 * other callers meet. The author edits the note through call. The system user can list the notes
 * but is refused when it edits the same note. Adding and reading as the default caller are held by
 * the release licence.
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

/** Release notes (/releases/{id}/notes) through ReleaseNotesHandler. */
class ReleaseNotesHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void listSortsByLastUpdateAndTheAuthorEditsHisNote() throws Exception {
		JSONObject list = asSystemUser(() -> call("GET", "/releases/1/notes", null));
		assertEquals("last_updated_time", list.getJSONObject("list_info").getString("sort_field"));
		assertEquals("Kick-off held", list.getJSONArray("release_notes").getJSONObject(0).getString("description"));
		// The default caller edits note 1 without meeting the licence refusal that holds its
		// reads.
		JSONObject edited = call("PUT", "/releases/1/notes/1", "{\"release_note\":{\"description\":\"Kick-off held on Monday\"}}");
		assertEquals("Kick-off held on Monday", edited.getJSONObject("release_note").getString("description"));
	}

	@Test
	void onlyTheAuthorEditsAndAddingAndReadingAreHeldByTheReleaseLicence() throws Exception {
		assertTrue(message(call("GET", "/releases/1/notes", null)).getString("message").contains("Release module is not enabled"));
		JSONObject byOther = asSystemUser(() -> call("PUT", "/releases/1/notes/1", "{\"release_note\":{\"description\":\"changed\"}}"));
		// The system user is not the note's author, so its edit is refused with 4002.
		assertEquals(4002, code(byOther));
		JSONObject added = call("POST", "/releases/1/notes", "{\"release_note\":{\"description\":\"Go-live agreed\"}}");
		// The add is refused with 4000 and carries the licence message, unlike the edit, which is
		// refused with 4002.
		assertEquals(4000, code(added));
		assertTrue(message(added).getString("message").contains("Release module is not enabled"));
	}
}

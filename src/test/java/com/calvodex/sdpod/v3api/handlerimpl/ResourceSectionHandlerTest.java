/*
 * Tests resource sections: adding them, laying out questions on a row and column grid, deleting,
 * listing their questions, and putting a section back into its template. The server restarts
 * before every test, because delete and enable_associations change shared sections 1 to 3. put
 * sends an is_expandable flag and a raw JSON association list in one update. message reads the
 * first error text. mapping reads a section's ResourceTemplateMapping row straight from the
 * database and gives null when there is none.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Resource sections over the v3 API (ResourceSectionHandler, ResourceSectionValidator). Shipped data:
 * template 901 holds sections 1 (question 101, answered in request 9001), 2 (parked at order -1) and 3.
 */
class ResourceSectionHandlerTest {

	/**
	 * BeforeEach rather than BeforeAll, so each test starts from the same sections no matter what
	 * earlier tests deleted or moved.
	 */
	@BeforeEach
	void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	private static String message(JSONObject r) {
		return r.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
	}

	private static JSONObject put(long id, boolean expandable, String associations) throws Exception {
		return api("PUT", "/api/v3/resource_sections/" + id, new JSONObject("{\"resource_section\":{\"is_expandable\":" + expandable
				+ ",\"question_associations\":" + associations + "}}"));
	}

	private static Row mapping(long resourceId) throws Exception {
		return DataAccess.get("ResourceTemplateMapping", new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"), resourceId, QueryConstants.EQUAL))
				.getFirstRow("ResourceTemplateMapping");
	}

	@Test
	void addAndLayOutQuestions() throws Exception {
		JSONObject added = api("POST", "/api/v3/resource_sections", new JSONObject("{\"resource_section\":{\"name\":\"Network\",\"is_expandable\":true}}"));
		long id = added.getJSONObject("resource_section").getLong("id");
		// Two questions side by side in row 1, columns 1 and 2, are accepted; the same column 2 is
		// refused below for a section sent with is_expandable false.
		JSONObject updated = put(id, true, "[{\"question\":{\"id\":101},\"position\":{\"row\":1,\"column\":1}},{\"question\":{\"id\":102},\"position\":{\"row\":1,\"column\":2}}]");
		assertEquals(2000, code(updated));
		assertEquals(2, updated.getJSONObject("resource_section").getJSONArray("question_associations").length());
	}

	@Test
	void layoutRules() throws Exception {
		String q1 = "{\"question\":{\"id\":101},\"position\":{\"row\":%d,\"column\":%d}}";
		String q2 = "{\"question\":{\"id\":102},\"position\":{\"row\":%d,\"column\":%d}}";
		// Both questions at row 1, column 1: the error names 102, the second question, which found
		// the place taken.
		JSONObject same = put(2, false, "[" + String.format(q1, 1, 1) + "," + String.format(q2, 1, 1) + "]");
		assertEquals("Two fields cannot be placed in the same position (row 1, column 1, question Id:102).", message(same));
		// Positions are checked in list order: 101 in row 2 comes first, while row 1 is still
		// empty, so it is refused even though 102 fills row 1 later in the list.
		JSONObject gap = put(2, false, "[" + String.format(q1, 2, 1) + "," + String.format(q2, 1, 1) + "]");
		assertEquals("Row 1 is empty: fill the rows in order.", message(gap));
		// Column 2 is refused for a section sent with is_expandable false.
		JSONObject outside = put(2, false, "[" + String.format(q2, 1, 2) + "]");
		assertEquals(4001, code(outside));
		// Question 103 is refused with the does-not-exist message.
		JSONObject notResource = put(2, false, "[{\"question\":{\"id\":103},\"position\":{\"row\":1,\"column\":1}}]");
		assertEquals("The question does not exist.", message(notResource));
		// Every association needs a position.
		JSONObject noPosition = put(2, false, "[{\"question\":{\"id\":102}}]");
		assertEquals(4001, code(noPosition));
		// Question 101 already sits in section 1 of template 901, which section 3 shares.
		JSONObject conflict = put(3, false, "[" + String.format(q1, 1, 1) + "]");
		// The conflict gives 4004, with a message naming both Laptop model and Laptop request.
		assertEquals(4004, code(conflict));
		assertTrue(message(conflict).contains("Laptop model") && message(conflict).contains("Laptop request"));
	}

	@Test
	void deleteKeepsSectionsInUseAndReordersTheRest() throws Exception {
		// Section 1 has an answer in a request, so delete gives 4005, yet the section is marked
		// deleted and its mapping stays in place at order -1.
		JSONObject inUse = api("DELETE", "/api/v3/resource_sections/1", null);
		assertEquals(4005, code(inUse));
		assertTrue(api("GET", "/api/v3/resource_sections/1", null).getJSONObject("resource_section").getBoolean("deleted"));
		assertEquals(-1, ((Number) mapping(1).get("RESOURCE_ORDER")).intValue());

		// Section 3 is unused, so it is removed outright: GET then gives 4007 and its mapping row
		// is gone.
		assertEquals(2000, code(api("DELETE", "/api/v3/resource_sections/3", null)));
		assertEquals(4007, code(api("GET", "/api/v3/resource_sections/3", null)));
		assertNull(mapping(3));
	}

	@Test
	void questionsAreRecordsOfTheSection() throws Exception {
		JSONObject field = new JSONObject("{\"udf_field\":{\"name\":\"udf_ram\",\"display_name\":\"RAM\",\"field_type\":\"Single Line\",\"field_group\":\"resources\",\"category\":{\"id\":1}}}");
		// A new udf field in the resources field group becomes a question that a section can
		// place.
		long question = api("POST", "/api/v3/udf_fields", field).getJSONObject("udf_field").getLong("id");
		assertEquals(2000, code(put(3, false, "[{\"question\":{\"id\":" + question + "},\"position\":{\"row\":1,\"column\":1}}]")));
		JSONObject record = api("GET", "/api/v3/resource_sections/3/resource_questions", null).getJSONArray("resource_questions").getJSONObject(0);
		assertEquals(question, record.getJSONObject("question").getLong("id"));
		// Section 3 sits on template 901 and its question is answered in no request: it goes with its answers.
		assertEquals(2000, code(api("DELETE", "/api/v3/resource_sections/3", null)));
	}

	@Test
	void enableAssociationsPlacesSectionLast() throws Exception {
		// enable_associations gives section 2 the next order after the template's other two
		// sections, 3, in column 1.
		JSONObject enabled = api("PUT", "/api/v3/resource_sections/2/enable_associations", null);
		assertEquals(2000, code(enabled));
		assertEquals(3, ((Number) mapping(2).get("RESOURCE_ORDER")).intValue());
		assertEquals(1, ((Number) mapping(2).get("RESOURCE_COLUMN")).intValue());
	}
}

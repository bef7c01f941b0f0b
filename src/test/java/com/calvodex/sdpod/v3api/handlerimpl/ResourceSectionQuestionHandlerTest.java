/*
 * Drives the resource-section question endpoints over HTTP and checks both the JSON replies and
 * the Resource_Question rows behind them. Each test starts from a freshly seeded store, so the
 * seeded associations 1 and 2 and questions 101 and 102 are in their starting state every time.
 * The helpers read rows straight from the store through DataAccess. This lets the tests see
 * suspended rows that the list endpoint hides.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Questions of resource sections over the v3 API (ResourceSectionQuestionHandler, ResourceQuestionUtil). */
class ResourceSectionQuestionHandlerTest {

	/**
	 * Runs before each test, not once per class, because the tests delete and restore the same
	 * seeded associations and must not see each other's changes.
	 */
	@BeforeEach
	void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	private static DataObject question(long uid) throws Exception {
		// Fetches the rows whose UID equals the given id; an empty DataObject means the
		// association was removed, not just suspended.
		return DataAccess.get("Resource_Question", new Criteria(Column.getColumn("Resource_Question", "UID"), uid, QueryConstants.EQUAL));
	}

	private static int order(long uid) throws Exception {
		// Reads QUESTION_ORDER from the first row, so it throws if the row is gone; call it only
		// on associations that still exist.
		return ((Number) question(uid).getFirstRow("Resource_Question").get("QUESTION_ORDER")).intValue();
	}

	@Test
	void addListAndCount() throws Exception {
		JSONObject added = api("POST", "/api/v3/resource_sections/3/resource_questions", new JSONObject("{\"resource_question\":{\"question\":{\"id\":102},\"order\":1,\"column\":1}}"));
		assertEquals("Monitor size", added.getJSONObject("resource_question").getJSONObject("question").getString("display_name"));
		// The count endpoint takes a question id (102) in its path, not an association id, and
		// returns the count as a string.
		JSONObject count = api("GET", "/api/v3/resource_sections/1/resource_questions/get_question_resource_association_count/102", null);
		assertEquals("2", count.getJSONObject("resources").getString("count"));
		JSONObject unknown = api("GET", "/api/v3/resource_sections/1/resource_questions/get_question_resource_association_count/103", null);
		// Question 103 has no association, so the request is answered with code 4001 rather than a
		// count of zero.
		assertEquals(4001, code(unknown));
	}

	@Test
	void deleteSuspendsAnsweredQuestionsAndRemovesOthers() throws Exception {
		// Question 101 of section 1 is answered in request 9001 (template 901): it is kept, suspended.
		assertEquals(2000, code(api("DELETE", "/api/v3/resource_sections/1/resource_questions/1", null)));
		assertTrue((Boolean) question(1).getFirstRow("Resource_Question").get("IS_DELETED"));
		assertEquals(0, api("GET", "/api/v3/resource_sections/1/resource_questions", null).getJSONArray("resource_questions").length());

		// Restoring goes by question id (101), not by association id, and clears the suspension so
		// the list shows it again.
		assertEquals(2000, code(api("PUT", "/api/v3/resource_sections/1/resource_questions/enable_question_association/101", null)));
		assertEquals(1, api("GET", "/api/v3/resource_sections/1/resource_questions", null).getJSONArray("resource_questions").length());

		assertEquals(2000, code(api("DELETE", "/api/v3/resource_sections/2/resource_questions/2", null)));
		// Association 2 has no answers, so its row is removed outright; isEmpty is true only when
		// no row has that UID.
		assertTrue(question(2).isEmpty());
	}

	@Test
	void restoredQuestionsTakeTheirOwnPlaces() throws Exception {
		// Adds a second association of the same question 101 to section 1 at order 2, so two
		// associations share one question.
		long second = api("POST", "/api/v3/resource_sections/1/resource_questions", new JSONObject("{\"resource_question\":{\"question\":{\"id\":101},\"order\":2,\"column\":1}}"))
				.getJSONObject("resource_question").getLong("id");
		api("DELETE", "/api/v3/resource_sections/1/resource_questions/1", null);
		api("DELETE", "/api/v3/resource_sections/1/resource_questions/" + second, null);
		// One enable call by question id restores both suspended associations at once.
		api("PUT", "/api/v3/resource_sections/1/resource_questions/enable_question_association/101", null);
		// the two associations come back at the end of the column, one after the other (orders 1 and 2)
		assertEquals(3, order(1) + order(second));
	}
}

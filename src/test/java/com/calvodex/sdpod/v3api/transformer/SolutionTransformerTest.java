/*
 * Checks how solutions read back through the v3 API: a plain-text short description made from the
 * HTML body, whole-day counts to the review and expiry dates, counters sent as strings, and a
 * narrower field set when the caller is a requester. It also checks that a solution without a
 * title is refused, that dates left out are not invented, and that filtered lists are refused. The
 * server is started once for the class. The add helper posts an approved solution titled "Reset
 * VPN" with the given body and date values in milliseconds.
 */
package com.calvodex.sdpod.v3api.transformer;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Solutions through the v3 API: SolutionTransformer, and the solution filters (SolutionFilterImpl). */
class SolutionTransformerTest {
	/**
	 * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 86400000L;

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * Dates are sent as objects with a "value" field holding epoch milliseconds, the same form the
	 * GET reads back with a day count added.
	 */
	private static JSONObject add(String description, long review, long expiry) throws Exception {
		JSONObject s = new JSONObject().put("title", "Reset VPN").put("description", description).put("approval_status", "Approved")
				.put("review_date", new JSONObject().put("value", review)).put("expiry_date", new JSONObject().put("value", expiry));
		return api("POST", "/api/v3/solutions", new JSONObject().put("solution", s));
	}

	@Test
	void getGivesShortDescriptionDayCountsAndZeroCounters() throws Exception {
		long now = System.currentTimeMillis();
		// The review date is set 10 days and one minute ahead, so time passing during the request
		// still leaves more than ten whole days. The expiry date, three days back, should read as
		// -3.
		long id = add("<p>Open the <b>VPN</b> client</p>", now + 10 * DAY + 60000, now - 3 * DAY).getJSONObject("solution").getLong("id");
		JSONObject s = api("GET", "/api/v3/solutions/" + id, null).getJSONObject("solution");
		assertEquals("Open the VPN client", s.getString("short_description"));
		assertEquals(10, s.getJSONObject("review_date").getInt("review_days"));
		assertEquals(-3, s.getJSONObject("expiry_date").getInt("expiry_days"));
		// cleared dates read back without them and without day counts
		assertEquals(2000, ApiTestSupport.code(api("PUT", "/api/v3/solutions/" + id, new JSONObject("{\"solution\":{\"review_date\":null,\"expiry_date\":null}}"))));
		assertFalse(api("GET", "/api/v3/solutions/" + id, null).getJSONObject("solution").has("review_date"));
		// These read the record fetched before the dates were cleared. The counters come back as
		// the string "0", not a number.
		assertEquals("0", s.get("likes"));
		assertEquals("0", s.get("public_comment_count"));
	}

	@Test
	void longTextIsCutLiteralNbspBecomesSpaceAndRequesterSeesRequesterFieldsOnly() throws Exception {
		long now = System.currentTimeMillis();
		String longText = "x".repeat(300);
		// The body holds an escaped "&amp;nbsp;" followed by 300 x's, so the text is long enough
		// to be cut.
		long id = add("<p>a&amp;nbsp;b " + longText + "</p>", now, now).getJSONObject("solution").getLong("id");
		JSONObject s = api("GET", "/api/v3/solutions/" + id, null).getJSONObject("solution");
		assertEquals(240, s.getString("short_description").length()); // cut to 245 first, then "&nbsp;" becomes one space
		assertTrue(s.getString("short_description").startsWith("a b xxx"));
		assertTrue(s.has("approval_status"));
		// The api helper acts as the user id in this system property, so the next GET is made as
		// user 1303. Clearing it in finally makes later calls run as the default user again.
		System.setProperty("api.user.id", "1303");
		try {
			JSONObject r = api("GET", "/api/v3/solutions/" + id, null).getJSONObject("solution");
			// Under this user, approval_status and public_comment_count are left out, while title
			// and short_description stay.
			assertFalse(r.has("approval_status"));
			assertFalse(r.has("public_comment_count"));
			assertEquals("Reset VPN", r.getString("title"));
			assertTrue(r.has("short_description"));
		} finally {
			System.clearProperty("api.user.id");
		}
	}

	@Test
	void missingTitleDefaultDatesAndUnlicensedSolutionFilterAreHandled() throws Exception {
		// A solution with a description but no title is refused with 4012.
		assertEquals(4012, api("POST", "/api/v3/solutions", new JSONObject("{\"solution\":{\"description\":\"d\"}}"))
				.getJSONObject("response_status").getInt("status_code"));
		JSONObject noDates = api("POST", "/api/v3/solutions", new JSONObject("{\"solution\":{\"title\":\"No dates\"}}"));
		assertFalse(noDates.getJSONObject("solution").has("review_date"));
		assertFalse(noDates.getJSONObject("solution").has("expiry_date"));
		// SolutionFilterImpl needs the licensed Solutions module: every filter is refused.
		JSONObject filtered = api("GET", "/api/v3/solutions", new JSONObject("{\"list_info\":{\"filter_by\":{\"name\":\"AllSolutions\"}}}"));
		// The named filter is refused with 4002, and the list of view filters comes back empty.
		assertEquals(4002, filtered.getJSONObject("response_status").getInt("status_code"));
		assertEquals(0, api("GET", "/api/v3/solutions/list_view_filters", null).getJSONArray("solutions").length());
	}
}

/*
 * Exercises scheduled requests over HTTP, from the cleaning of their input through history,
 * template checks, suspend and request generation. The add helper posts one fixed schedule:
 * requester 3, a weekly schedule given as a JSON string, and repeated notify addresses and
 * multi-select values. Each test can then check how the server normalizes and renders that input.
 * One check reads the SWorkOrder table directly through DataAccess and bypasses the API. All tests
 * share one server start, so schedules made in one test are still listed in the others.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Scheduled requests over HTTP: RequestMaintenanceHandler with RequestMaintenanceTransformer's input and
 * output forms, the history of an additional pick-list field through RequestUDFUtil, suspend and generating
 * a request.
 */
class RequestMaintenanceHandlerTest {
	private static final String PATH = "/api/v3/maintenance_requests";

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * weekly is sent as a string holding escaped JSON and comes back as an object; the email and
	 * udf_multiselect_401 lists repeat values on purpose.
	 */
	private static JSONObject add() throws Exception {
		return api("POST", PATH, new JSONObject("{\"request_maintenance\":{\"subject\":\"Weekly backup check\",\"requester\":{\"id\":3},\"frequency\":\"weekly\","
				+ "\"weekly\":\"{\\\"days\\\":[\\\"monday\\\"]}\",\"email_ids_to_notify\":[\"ops@example.com\",\"ops@example.com\",\"lead@example.com\"],"
				+ "\"udf_multiselect_401\":[\"a\",\"b\",\"a\"]}}")).getJSONObject("request_maintenance");
	}

	@Test
	void addListGetUpdateDelete() throws Exception {
		JSONObject added = add();
		long id = added.getLong("id");
		// Duplicates are dropped and first-seen order is kept: ops, ops, lead becomes ops, lead.
		assertEquals(new JSONArray("[\"ops@example.com\",\"lead@example.com\"]").toList(), added.getJSONArray("email_ids_to_notify").toList());
		// The same holds for the multi-select field: a, b, a becomes a, b.
		assertEquals(new JSONArray("[\"a\",\"b\"]").toList(), added.getJSONArray("udf_multiselect_401").toList());
		assertEquals("monday", added.getJSONObject("weekly").getJSONArray("days").getString(0));
		// At least one, not exactly one, because other tests in the class may already have added
		// schedules.
		assertTrue(api("GET", PATH, null).getJSONArray("request_maintenances").length() >= 1);
		JSONObject got = api("GET", PATH + "/" + id, null).getJSONObject("request_maintenance");
		// A new schedule has generated no requests yet, so its events list is empty.
		assertEquals(0, got.getJSONArray("request_events").length());
		assertEquals("weekly", got.getString("frequency"));
		// Sending an empty array clears the multi-select field.
		JSONObject updated = api("PUT", PATH + "/" + id, new JSONObject("{\"request_maintenance\":{\"frequency\":\"monthly\",\"udf_multiselect_401\":[]}}"))
				.getJSONObject("request_maintenance");
		assertEquals("monthly", updated.getString("frequency"));
		assertEquals(0, updated.getJSONArray("udf_multiselect_401").length());
		// hourly is not an accepted frequency, and a weekly value that is not valid JSON is
		// refused the same way.
		assertEquals(4001, code(api("PUT", PATH + "/" + id, new JSONObject("{\"request_maintenance\":{\"frequency\":\"hourly\"}}"))));
		assertEquals(4001, code(api("PUT", PATH + "/" + id, new JSONObject("{\"request_maintenance\":{\"weekly\":\"{days\"}}"))));
		assertEquals(2000, code(api("DELETE", PATH + "/" + id, null)));
		// After delete, a GET reply carries http_status 404.
		assertEquals(404, api("GET", PATH + "/" + id, null).getInt("http_status"));
	}

	@Test
	void pickListHistoryShowsOptionNames() throws Exception {
		// Two options for the field mode; the pick-list field stores their ids.
		long email = api("POST", "/api/v3/request_options", new JSONObject("{\"request_option\":{\"name\":\"Email\",\"field\":\"mode\"}}")).getJSONObject("request_option").getLong("id");
		long phone = api("POST", "/api/v3/request_options", new JSONObject("{\"request_option\":{\"name\":\"Phone\",\"field\":\"mode\"}}")).getJSONObject("request_option").getLong("id");
		long id = add().getLong("id");
		// Two updates leave two history entries: nothing to Email, then Email to Phone.
		api("PUT", PATH + "/" + id, new JSONObject().put("request_maintenance", new JSONObject().put("udf_pick_402", new JSONObject().put("id", email))));
		api("PUT", PATH + "/" + id, new JSONObject().put("request_maintenance", new JSONObject().put("udf_pick_402", new JSONObject().put("id", phone))));
		JSONArray history = api("GET", PATH + "/" + id + "/history", null).getJSONArray("history");
		// The last history entry holds the latest change, and its diff shows option names, not the
		// ids that were stored.
		JSONObject diff = history.getJSONObject(history.length() - 1).getJSONArray("diff").getJSONObject(0);
		assertEquals("udf_pick_402", diff.getJSONObject("field").getString("name"));
		assertEquals("Email", diff.getString("previous_value"));
		assertEquals("Phone", diff.getString("current_value"));
		// The entry before it shows Email, the value set by the first update.
		assertEquals("Email", history.getJSONObject(history.length() - 2).getJSONArray("diff").getJSONObject(0).getString("current_value"));
	}

	@Test
	void catalogTemplateIsRefusedWithoutItsLicenceAndOthersAreStoredAsNoCatalog() throws Exception {
		// Template 2 is refused with 4002 whether it is given by id or by its name Laptop Order,
		// so the check applies after the name is resolved.
		assertEquals(4002, code(api("POST", PATH, new JSONObject("{\"request_maintenance\":{\"subject\":\"Laptop refresh\",\"template\":{\"id\":2}}}"))));
		assertEquals(4002, code(api("POST", PATH, new JSONObject("{\"request_maintenance\":{\"subject\":\"Laptop refresh\",\"template\":{\"name\":\"Laptop Order\"}}}"))));
		// Template 1 is accepted, and its SWorkOrder row, read straight from the table, has
		// IS_CATALOG_TEMPLATE false.
		long id = api("POST", PATH, new JSONObject("{\"request_maintenance\":{\"subject\":\"Backup\",\"template\":{\"id\":1}}}")).getJSONObject("request_maintenance").getLong("id");
		assertEquals(Boolean.FALSE, DataAccess.get("SWorkOrder", new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), id, 0)).getFirstValue("SWorkOrder", "IS_CATALOG_TEMPLATE"));
		// A request template added through the API is not a service template either.
		assertFalse(api("POST", "/api/v3/request_templates", new JSONObject("{\"request_template\":{\"name\":\"VPN form\"}}"))
				.getJSONObject("request_template").getBoolean("is_service_template"));
	}

	@Test
	void frequencyChangeReachesTheHistoryAndAMissingScheduleIsNotFound() throws Exception {
		long id = add().getLong("id");
		// The frequency change is recorded in history with display labels, Weekly to Monthly, not
		// the lowercase values that were sent.
		api("PUT", PATH + "/" + id, new JSONObject("{\"request_maintenance\":{\"frequency\":\"monthly\"}}"));
		JSONArray history = api("GET", PATH + "/" + id + "/history", null).getJSONArray("history");
		JSONObject diff = history.getJSONObject(history.length() - 1).getJSONArray("diff").getJSONObject(0);
		assertEquals("Weekly", diff.getString("previous_value"));
		assertEquals("Monthly", diff.getString("current_value"));
		// Generating from an id that has no schedule gives 4007.
		assertEquals(4007, code(api("POST", PATH + "/424242/generate_request", null)));
	}

	@Test
	void suspendAndGenerateRequest() throws Exception {
		long id = add().getLong("id");
		// Suspend is a PUT with no body and returns the schedule with is_enabled false.
		assertFalse(api("PUT", PATH + "/" + id + "/suspend", null).getJSONObject("request_maintenance").getBoolean("is_enabled"));
		// Generation still works on the suspended schedule, copying the subject and resolving
		// requester 3 to its name.
		JSONObject request = api("POST", PATH + "/" + id + "/generate_request", null).getJSONObject("request");
		assertEquals("Weekly backup check", request.getString("subject"));
		assertEquals("Rita Requester", request.getJSONObject("requester").getString("name"));
		// the generated request is linked to its schedule and shown among its events
		JSONArray events = api("GET", PATH + "/" + id, null).getJSONObject("request_maintenance").getJSONArray("request_events");
		assertEquals(request.getString("id"), events.getJSONObject(0).getString("id"));
	}
}

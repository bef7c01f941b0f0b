/*
 * Checks the migration of the request additional fields to OD. Each test posts
 * entity=request_udf_field to the servlet and looks up the converted field through odField, which
 * maps an OP id to its OD record. The first test covers how options, defaults, constraints and
 * field types are converted, including a field added through the API. The second covers resuming:
 * a second run sends nothing that was already migrated. Each test starts a fresh server, so the
 * seeded fields 9101 to 9104 are the baseline.
 */
package com.calvodex.servicedesk.optood.handlers;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Migration of the request additional fields to OD, read back from the OD API. */
class UDFMigrationHandlerTest {

	@BeforeEach
	void fresh() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * Scans the run's migrated list for the entry whose id equals opId, then fetches the OD field
	 * by that entry's od_id. If no entry matches, it throws an AssertionError naming the id so the
	 * test fails with a clear message.
	 */
	private static JSONObject odField(JSONObject run, long opId) throws Exception {
		for (Object o : run.getJSONArray("migrated")) {
			JSONObject m = (JSONObject) o;
			if (m.getLong("id") == opId) {
				return api("GET", "/api/v3/od_udf_fields/" + m.getLong("od_id"), null).getJSONObject("od_udf_field");
			}
		}
		throw new AssertionError("not migrated: " + opId);
	}

	@Test
	void migratesFieldsWithOptionsAndConstraints() throws Exception {
		// a field added through the API reads its options from its category's option entity
		long added = api("POST", "/api/v3/udf_fields", new JSONObject("{\"udf_field\":{\"name\":\"udf_room\",\"display_name\":\"Room\",\"field_type\":\"Pick List\",\"category\":{\"id\":1}}}"))
				.getJSONObject("udf_field").getLong("id");
		// The field is read back to learn the table_name and column_name the server gave it, which
		// the option record needs.
		JSONObject room = api("GET", "/api/v3/udf_fields/" + added, null).getJSONObject("udf_field");
		// Adds one option "R1" with index 1 to the new Pick List field.
		api("POST", "/api/v3/udf_pick_list_values", new JSONObject().put("udf_pick_list_value", new JSONObject().put("field", new JSONObject().put("id", added))
				.put("table_name", room.getString("table_name")).put("column_name", room.getString("column_name")).put("value", "R1").put("index", 1)));
		JSONObject run = call("POST", "/OPtoODMigrationServlet", "entity=request_udf_field");
		// 5 is the four seeded fields plus the one added above.
		assertEquals(5, run.getInt("success_count"), run.toString());
		// The added field's only option, R1, arrives as its first allowed value.
		assertEquals("R1", odField(run, added).getJSONArray("allowed_values").getJSONObject(0).getString("value"));
		JSONObject floor = odField(run, 9102);
		assertEquals("Pick List", floor.getString("field_type"));
		// options in index order, the deleted one left out, commas dropped; the default id becomes its text
		assertEquals(new JSONArray("[{\"display_value\":\"Ground\",\"value\":\"Ground\"},{\"display_value\":\"First East\",\"value\":\"First East\"}]").toString(),
				floor.getJSONArray("allowed_values").toString());
		assertEquals("First East", floor.getString("default_value"));
		JSONObject cost = odField(run, 9103);
		assertEquals("Numeric Field", cost.getString("field_type"));
		// The numeric range arrives as a single constraint_value string, "0:99999".
		assertEquals("0:99999", cost.getJSONArray("constraints").getJSONObject(0).getString("constraint_value"));
		JSONObject tag = odField(run, 9101);
		assertEquals("none", tag.getString("default_value"));
		// Field 9101's default and its one constraint both arrive as strings.
		assertEquals("40", tag.getJSONArray("constraints").getJSONObject(0).getString("constraint_value"));
		// The module is given in upper case, REQUEST.
		assertEquals("REQUEST", tag.getString("udf_module"));
		// a choice field without options gets one placeholder option; request radios stay radios, unencrypted, without pii
		JSONObject shift = odField(run, 9104);
		assertEquals("Radio Button", shift.getString("field_type"));
		assertEquals("dummy_entry", shift.getJSONArray("allowed_values").getJSONObject(0).getString("value"));
		assertEquals(false, shift.getBoolean("encrypted"));
		// isNull is true whether pii is missing or set to JSON null, so either outcome passes.
		assertEquals(true, shift.isNull("pii"));
	}

	@Test
	void secondRunResumesAfterTheLastProcessedIdAndSendsNothingTwice() throws Exception {
		call("POST", "/OPtoODMigrationServlet", "entity=request_udf_field");
		// The second run is made with no change to the source data in between.
		JSONObject again = call("POST", "/OPtoODMigrationServlet", "entity=request_udf_field");
		// Nothing is sent again, because the run resumes after the last processed id.
		assertEquals(0, again.getJSONArray("migrated").length());
		// success_count is 4 even though this run migrated nothing, so it also counts the
		// successes of the earlier run.
		assertEquals(4, again.getInt("success_count"));
		// Exactly four fields exist on the OD side, so no field was created twice.
		assertEquals(4, api("GET", "/api/v3/od_udf_fields", null).getJSONArray("od_udf_fields").length());
		// A GET to the servlet returns the migration status for the entity rather than starting a
		// run.
		JSONObject status = call("GET", "/OPtoODMigrationServlet", "entity=request_udf_field");
		// After both runs the status reports 9101 as the last processed id.
		assertEquals(9101, status.getLong("last_processed_id"));
	}
}

/*
 * Exercises the migration of field and form rules. Each test posts entity=ffr to the migration
 * servlet, takes the od_id of a migrated entry and reads that rule back from the od_request_fafrs
 * API. Every test starts a fresh server, so each run begins from the seeded rules: rule 9401 and a
 * change-module rule. The last test follows a failing rule through the failed_ids list and the
 * pre-validation report file. A rerun=true pass then migrates it once the source record has been
 * mended.
 */
package com.calvodex.servicedesk.optood.handlers;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Migration of field and form rules to OD, read back from the OD API. */
class FFRMigrationHandlerTest {

	@BeforeEach
	void fresh() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void migratesRequestRulesWithRenamedEventsActionsAndAliasedFields() throws Exception {
		// Here only the seeded rules exist, and the change-module rule is skipped, so the run
		// reports one rule. The message argument prints the whole run result if the assertion
		// fails.
		JSONObject run = call("POST", "/OPtoODMigrationServlet", "entity=ffr");
		// the change-module rule is not migrated
		assertEquals(1, run.getInt("total_count"), run.toString());
		assertEquals(9401, run.getJSONArray("migrated").getJSONObject(0).getLong("id"));
		JSONObject rule = api("GET", "/api/v3/od_request_fafrs/" + run.getJSONArray("migrated").getJSONObject(0).getLong("od_id"), null)
				.getJSONObject("od_request_fafr");
		assertEquals("Show asset tag new", rule.getString("name"));
		// The OP event arrives renamed as "add", and the field that triggers the rule is addressed
		// by its alias under udf_fields.
		assertEquals("add", rule.getString("event"));
		assertEquals("udf_fields.Asset Tag", rule.getString("on_field_change"));
		assertEquals("udf_fields.Asset Tag", rule.getJSONArray("criteria").getJSONObject(0).getString("field"));
		JSONObject action = rule.getJSONArray("actions").getJSONObject(0);
		// The show action keeps both fields, in the order given, in an array named show_fields.
		assertEquals("[\"udf_fields.Asset Tag\",\"subject\"]", action.getJSONObject("show_fields").getJSONArray("field").toString());
		// A length of 1 means the converted action holds show_fields and no other key.
		assertEquals(1, action.length());
	}

	@Test
	void ruleWithoutCriteriaHasItsActionsConverted() throws Exception {
		// This rule has actions but no criteria key at all. Its action names the column udf_char12
		// rather than a field alias.
		api("POST", "/api/v3/ffrs", new JSONObject("{\"ffr\":{\"name\":\"Show floor\",\"module\":\"request\",\"event\":\"create\",\"execute_on\":\"onform_load\","
				+ "\"actions\":[{\"id\":1,\"show_action\":{\"field\":[\"udf_char12\"]}}],\"request_templates\":[]}}"));
		JSONObject run = call("POST", "/OPtoODMigrationServlet", "entity=ffr");
		JSONObject rule = api("GET", "/api/v3/od_request_fafrs/" + run.getJSONArray("migrated").getJSONObject(0).getLong("od_id"), null)
				.getJSONObject("od_request_fafr");
		// The column name comes out as its alias, udf_fields.Floor, and show_action is converted
		// to show_fields.
		assertEquals("[\"udf_fields.Floor\"]", rule.getJSONArray("actions").getJSONObject(0).getJSONObject("show_fields").getJSONArray("field").toString(), rule.toString());
	}

	@Test
	void ruleThatFailedIsMigratedByAReRunOnceMended() throws Exception {
		// execute_on is left out on purpose so that the first run fails on this rule. The event
		// value "both" is checked again after the migration succeeds.
		long id = api("POST", "/api/v3/ffrs", new JSONObject("{\"ffr\":{\"name\":\"Hide subject\",\"module\":\"request\",\"event\":\"both\","
				+ "\"actions\":[{\"id\":2,\"hide_action\":{\"field\":[\"subject\"]}}],\"criteria\":[],\"request_templates\":[]}}")).getJSONObject("ffr").getLong("id");
		// without execute_on the rule cannot be shaped
		JSONObject run = call("POST", "/OPtoODMigrationServlet", "entity=ffr");
		// Only the rule added here fails, and its id is listed in failed_ids.
		assertEquals("[" + id + "]", run.getJSONArray("failed_ids").toString());
		// The run writes a pre-validation report file; it is deleted so the file does not outlive
		// the test.
		new java.io.File(run.getString("prevalidation_report")).delete();
		// The source record is mended between the two runs; without this the rerun would fail on
		// the same rule again.
		api("PUT", "/api/v3/ffrs/" + id, new JSONObject("{\"ffr\":{\"execute_on\":\"onform_load\"}}"));
		// rerun=true retries the failed ids. The assertion that follows expects none of them to
		// fail this time.
		JSONObject rerun = call("POST", "/OPtoODMigrationServlet", "entity=ffr&rerun=true");
		assertEquals(0, rerun.getJSONArray("failed_ids").length(), rerun.toString());
		JSONObject rule = api("GET", "/api/v3/od_request_fafrs/" + rerun.getJSONArray("migrated").getJSONObject(0).getLong("od_id"), null)
				.getJSONObject("od_request_fafr");
		// The OP event "both" arrives as "all", and hide_action becomes hide_fields with the same
		// field list.
		assertEquals("all", rule.getString("event"));
		assertEquals("[\"subject\"]", rule.getJSONArray("actions").getJSONObject(0).getJSONObject("hide_fields").getJSONArray("field").toString());
		// the next ordinary run goes on after the first run's last record and sends none again
		assertEquals(0, call("POST", "/OPtoODMigrationServlet", "entity=ffr").getJSONArray("migrated").length());
	}
}

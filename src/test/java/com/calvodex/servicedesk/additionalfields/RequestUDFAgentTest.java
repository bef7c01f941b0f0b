/*
 * Drives the request additional-field API end to end on a freshly started server and checks both
 * the JSON replies and the database rows they leave behind. The static helpers are shared with the
 * task-field test. add posts a field definition, and capacity lowers the per-table room in
 * UDF_Category so that a full table can be reached with only a few adds. columnDefinitions reads
 * the column rows kept for a field id, so a test can see a column appear, change type and
 * disappear.
 */
package com.calvodex.servicedesk.additionalfields;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.server.ApiTestSupport;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Request additional fields over /api/v3/udf_fields (category 1 "request", agent RequestUDFAgent through
 * UDFFieldListener). Shipped data: field 103 is used by business rule 7201, field 104 is a system field;
 * category tables hold 50 fields each (capacity lowers it).
 */
class RequestUDFAgentTest {

	/**
	 * Runs before every test, so each one starts from the shipped data (fields 103 and 104,
	 * business rule 7201) and sees no fields added by an earlier test.
	 */
	@BeforeEach
	void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * Returns the whole reply rather than the field, so a caller can either read udf_field from it
	 * or pass it to code for the status. putOpt leaves field_group out of the payload when group
	 * is null.
	 */
	static JSONObject add(String name, String displayName, String type, String group, long category) throws Exception {
		JSONObject f = new JSONObject().put("name", name).put("display_name", displayName).put("field_type", type)
				.put("category", new JSONObject().put("id", category)).putOpt("field_group", group);
		return api("POST", "/api/v3/udf_fields", new JSONObject().put("udf_field", f));
	}

	/** Sets the room of each table of a category (UDF_Category.MAX_COLUMNS). */
	static void capacity(long category, int columns) throws Exception {
		// The update touches only the UDF_Category row of the given category, and it acts on
		// fields added afterwards. For example, capacity(1, 2) means each request table takes two
		// more fields at most.
		UpdateQueryImpl query = new UpdateQueryImpl("UDF_Category");
		query.setCriteria(new Criteria(Column.getColumn("UDF_Category", "CATEGORY_ID"), category, 0));
		query.setUpdateColumn("MAX_COLUMNS", columns);
		DataAccess.update(query);
	}

	/**
	 * The row count tells how many tables carry the field's column, and an empty list shows that
	 * the column is gone.
	 */
	static List<Row> columnDefinitions(long fieldId) throws Exception {
		return DataAccessUtil.rows(DataAccessUtil.getInstance().get(DefaultUDFAgent.COLUMN_DEFINITION,
				DataAccessUtil.eq(DefaultUDFAgent.COLUMN_DEFINITION, "FIELDID", fieldId)), DefaultUDFAgent.COLUMN_DEFINITION);
	}

	@Test
	void addAlterAndRemoveField() throws Exception {
		// Category 1 with no group places a text field in one of the request tables. The test
		// checks only the prefixes of the table and column names, because the numbered suffix
		// depends on which slot is free.
		JSONObject field = add("udf_budget", "Budget code", "Single Line", null, 1).getJSONObject("udf_field");
		long id = field.getLong("id");
		assertTrue(field.getString("table_name").startsWith("Request_Additional_Fields_"));
		assertTrue(field.getString("column_name").startsWith("UDF_CHAR_"));
		// the field's table and its archive copy get the column
		assertEquals(2, columnDefinitions(id).size());
		// A type change alters the existing column rather than adding a new one. Only the first
		// definition row is read, on the expectation that both tables change together.
		api("PUT", "/api/v3/udf_fields/" + id, new JSONObject("{\"udf_field\":{\"field_type\":\"Numeric\"}}"));
		assertEquals("BIGINT", columnDefinitions(id).get(0).get("DATATYPE"));
		// An unknown field type is refused with 4001 on update, just as it is on add.
		assertEquals(4001, code(api("PUT", "/api/v3/udf_fields/" + id, new JSONObject("{\"udf_field\":{\"field_type\":\"Sparkly\"}}"))));
		// The pick-list value is tied to the field by id, table and column, so the delete below
		// has a dependent row to remove.
		api("POST", "/api/v3/udf_pick_list_values", new JSONObject().put("udf_pick_list_value", new JSONObject().put("field", new JSONObject().put("id", id))
				.put("table_name", field.getString("table_name")).put("column_name", field.getString("column_name")).put("value", "East")));
		assertEquals(2000, code(api("DELETE", "/api/v3/udf_fields/" + id, null)));
		assertTrue(columnDefinitions(id).isEmpty());
		// its pick-list values go with it
		assertTrue(DataAccessUtil.getInstance().get("UDF_PickListValues", DataAccessUtil.eq("UDF_PickListValues", "FIELD_ID", id)).isEmpty());
	}

	@Test
	void addRules() throws Exception {
		// Display names must be unique within the category. The shipped "Cost center" field makes
		// this add a duplicate, which is refused with 4009 even though the name udf_dup is new.
		JSONObject duplicate = add("udf_dup", "Cost center", "Single Line", null, 1);
		assertEquals(4009, code(duplicate));
		assertEquals("An additional field named Cost center already exists.", duplicate.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
		// Putting a Numeric field in the "resources" group is refused with the same 4001 as a bad
		// type.
		assertEquals(4001, code(add("udf_q", "Screen", "Numeric", "resources", 1)));
		assertEquals(4001, code(add("udf_badge", "Badge", "Sparkly", null, 1)));
		// A field with no category is refused with 4012 before any table is chosen.
		assertEquals(4012, code(api("POST", "/api/v3/udf_fields", new JSONObject("{\"udf_field\":{\"name\":\"x\",\"display_name\":\"X\",\"field_type\":\"Single Line\"}}"))));
		// a dozen text fields fit the shipped tables; with room for 2 fields a table they fill up
		// (Request_Additional_Fields_1 only once the UDF migration is done), then 16000
		for (int i = 0; i < 12; i++) {
			assertEquals(2000, code(add("udf_text" + i, "Text " + i, "Single Line", null, 1)));
		}
		// Lowering the room after the twelve adds makes the tables count as already full, or
		// nearly so. The loop below then reaches 16000 within a few adds.
		capacity(1, 2);
		int last = 0;
		// Stops at the first 16000 or after five tries. Only the final code is asserted, because
		// how many adds succeed first depends on how many request tables exist.
		for (int i = 0; i < 5 && last != 16000; i++) {
			last = code(add("udf_f" + i, "Field " + i, "Single Line", null, 1));
		}
		assertEquals(16000, last);
	}

	@Test
	void deleteRules() throws Exception {
		// Field 104 is a system field, so deleting it is refused with 4005.
		JSONObject system = api("DELETE", "/api/v3/udf_fields/104", null);
		assertEquals(4005, code(system));
		// the refused delete leaves the field in the default template
		assertTrue(WOTemplateUtil.getInstance().getTemplateFieldsJSON(1L, "view", "Technician").has("udf_char104"));
		// Field 103 is referenced by business rule 7201. The refusal uses the same 4005 code, but
		// its message starts with the rules prefix.
		JSONObject used = api("DELETE", "/api/v3/udf_fields/103", null);
		assertEquals(4005, code(used));
		assertTrue(used.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message").startsWith("The field is used in rules and cannot be deleted: "));
		long id = add("udf_site", "Site", "Single Line", null, 1).getJSONObject("udf_field").getLong("id");
		// a rule names an additional field udf_fields.<name>, not by its own name
		assertEquals(4001, code(api("POST", "/api/v3/request_business_rules", new JSONObject("{\"request_business_rule\":{\"name\":\"Own\",\"criteria\":[{\"field\":\"udf_site\",\"condition\":\"is\",\"value\":\"S1\"}]}}"))));
		// The field reference sits in a child criterion, which shows that nested criteria are
		// searched as well.
		long rule = api("POST", "/api/v3/request_business_rules", new JSONObject("{\"request_business_rule\":{\"name\":\"Site\",\"criteria\":[{\"field\":\"subject\",\"condition\":\"is\",\"value\":\"a\",\"children\":[{\"field\":\"udf_fields.udf_site\",\"condition\":\"is\",\"value\":\"S1\",\"logical_operator\":\"and\"}]}]}}"))
				.getJSONObject("request_business_rule").getLong("id");
		assertEquals(4005, code(api("DELETE", "/api/v3/udf_fields/" + id, null)));
		// custom triggers and timers count too; a timer, like a rule, names the field udf_fields.<name>
		String criteria = "\"criteria\":[{\"field\":\"udf_fields.udf_site\",\"condition\":\"is\",\"value\":\"S1\"}]";
		long trigger = api("POST", "/api/v3/request_custom_triggers", new JSONObject("{\"request_custom_trigger\":{\"name\":\"Site\"," + criteria + "}}"))
				.getJSONObject("request_custom_trigger").getLong("id");
		assertEquals(4001, code(api("POST", "/api/v3/request_timers", new JSONObject("{\"request_timer\":{\"name\":\"Own\",\"criteria\":[{\"field\":\"udf_site\",\"condition\":\"is\",\"value\":\"S1\"}]}}"))));
		long timer = api("POST", "/api/v3/request_timers", new JSONObject("{\"request_timer\":{\"name\":\"Site\"," + criteria + "}}")).getJSONObject("request_timer").getLong("id");
		api("DELETE", "/api/v3/request_business_rules/" + rule, null);
		// With the rule gone, the trigger and the timer still block the delete. The message counts
		// each kind of referencing item.
		assertTrue(api("DELETE", "/api/v3/udf_fields/" + id, null).toString().contains("Custom Triggers (1), During timer rules (1)"));
		api("DELETE", "/api/v3/request_custom_triggers/" + trigger, null);
		// One timer still references the field, so the delete is refused until that timer is
		// removed too.
		assertEquals(4005, code(api("DELETE", "/api/v3/udf_fields/" + id, null)));
		api("DELETE", "/api/v3/request_timers/" + timer, null);
		assertEquals(2000, code(api("DELETE", "/api/v3/udf_fields/" + id, null)));
	}

	@Test
	void aFieldAddedAfterADeleteShowsNoOldValues() throws Exception {
		// Request 9001 is a shipped request. Its value is written into the new field's column, and
		// after the delete a new field may be given that same column.
		long id = add("udf_vendor_ref", "Vendor ref", "Single Line", null, 1).getJSONObject("udf_field").getLong("id");
		api("PUT", "/api/v3/requests/9001", new JSONObject("{\"request\":{\"udf_fields\":{\"udf_vendor_ref\":\"V-77b\"}}}"));
		api("DELETE", "/api/v3/udf_fields/" + id, null);
		add("udf_site_code", "Site code", "Single Line", null, 1);
		// The new field must read as null on request 9001. If the deleted field's column were
		// reused without clearing it, "V-77b" would show through here.
		assertTrue(api("GET", "/api/v3/requests/9001", null).getJSONObject("request").getJSONObject("udf_fields").isNull("udf_site_code"));
	}
}

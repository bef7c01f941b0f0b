/*
 * Checks what task additional fields (category 2) do to their table and to TaskMandatoryFields,
 * reusing the add and capacity helpers of the request-field test. Each test starts a fresh server.
 * One test shows that a mandatory-field row lives exactly as long as its field. The other fills
 * the single Task_Fields table, one numbered column at a time, until an add is refused.
 */
package com.calvodex.servicedesk.additionalfields;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Task additional fields (category 2 "task", TaskUDFAgent): a mandatory-field row while the field lives. */
class TaskUDFAgentTest {

	@BeforeEach
	void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * Counts the TaskMandatoryFields rows whose FIELDNAME is the field's name; the name used is
	 * the field's name, not its id.
	 */
	private static int mandatoryRows(String name) throws Exception {
		return DataAccessUtil.rows(DataAccessUtil.getInstance().get("TaskMandatoryFields", DataAccessUtil.eq("TaskMandatoryFields", "FIELDNAME", name)), "TaskMandatoryFields").size();
	}

	@Test
	void taskFieldKeepsMandatoryRow() throws Exception {
		JSONObject field = RequestUDFAgentTest.add("udf_checklist", "Checklist", "Single Line", null, 2).getJSONObject("udf_field");
		assertEquals("Task_Fields", field.getString("table_name"));
		assertEquals(1, mandatoryRows("udf_checklist"));
		api("DELETE", "/api/v3/udf_fields/" + field.getLong("id"), null);
		assertEquals(0, mandatoryRows("udf_checklist"));
	}

	@Test
	void taskFieldsGetColumnsUntilTheirTableIsFull() throws Exception {
		// Numeric fields and text fields draw on separate column series, so the first Numeric
		// field gets UDF_BIGINT_1 and the text fields still start at UDF_CHAR_1.
		assertEquals("UDF_BIGINT_1", RequestUDFAgentTest.add("udf_hours", "Hours", "Numeric", null, 2).getJSONObject("udf_field").getString("column_name"));
		// the shipped table holds a dozen more; with room for those 13 it is full
		for (int i = 1; i <= 12; i++) {
			assertEquals("UDF_CHAR_" + i, RequestUDFAgentTest.add("udf_step" + i, "Step " + i, "Single Line", null, 2).getJSONObject("udf_field").getString("column_name"));
		}
		// One BIGINT column plus twelve CHAR columns make 13, so with a room of 13 the fourteenth
		// add is refused with 16000.
		RequestUDFAgentTest.capacity(2, 13);
		assertEquals(16000, code(RequestUDFAgentTest.add("udf_more", "More", "Single Line", null, 2)));
	}
}

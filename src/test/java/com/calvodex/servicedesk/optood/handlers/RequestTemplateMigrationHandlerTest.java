/*
 * Runs the request template migration through the servlet and reads the results back from
 * od_request_templates. The first test checks how template 9301 is converted: its flags, its
 * additional field value, and its layouts with sections and field positions. It then follows
 * template 9302, which fails and is written to the pre-validation report, through a rerun=true
 * pass. The other tests check a template added through the API without a task configuration, and
 * that questions are skipped without the service catalog licence. Each test starts a fresh server.
 */
package com.calvodex.servicedesk.optood.handlers;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Request templates migrate through the servlet to the OD template entity; one the OP API cannot give in
 * full fails into the pre-validation report, and a re-run retries only it.
 */
class RequestTemplateMigrationHandlerTest {

	@BeforeEach
	void fresh() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void templateMigratesWithItsLayoutsAndIncompleteOneIsReportedAndRetried() throws Exception {
		// 4 successes come from the shipped data alone, because nothing is added in this test.
		JSONObject run = call("POST", "/OPtoODMigrationServlet", "entity=request_template");
		assertEquals(4, run.getInt("success_count"), run.toString());
		JSONObject migrated = run.getJSONArray("migrated").getJSONObject(0);
		// The first migrated entry is template 9301; its od_id is read as a string here.
		assertEquals(9301, migrated.getLong("id"));
		JSONObject od = api("GET", "/api/v3/od_request_templates/" + migrated.getString("od_id"), null).getJSONObject("od_request_template");
		// a disabled template arrives inactive; OP names and keys are renamed to the OD ones
		assertTrue(od.getBoolean("inactive"));
		assertEquals("Laptop order form", od.getString("comments"));
		// The trigger_after_approved flag is read from inside task_configuration.
		assertTrue(od.getJSONObject("task_configuration").getBoolean("trigger_after_approved"));
		// An additional field value is keyed by the display name "Asset Tag" under
		// request.udf_fields.
		assertEquals("AT-1", od.getJSONObject("request").getJSONObject("udf_fields").getString("Asset Tag"));
		JSONArray layouts = od.getJSONArray("layouts");
		assertEquals(2, layouts.length());
		// The sections of the first layout: section 0 starts with the requester field, and section
		// 1 holds the Asset Tag field, service_approvers and a third field.
		JSONArray tech = layouts.getJSONObject(0).getJSONArray("sections");
		assertEquals("requester", tech.getJSONObject(0).getJSONArray("fields").getJSONObject(0).getString("name"));
		JSONArray laptop = tech.getJSONObject(1).getJSONArray("fields");
		assertEquals("udf_fields.Asset Tag", laptop.getJSONObject(0).getString("name"));
		assertEquals("service_approvers", laptop.getJSONObject(1).getString("name"));
		// three columns are re-laid two per row
		assertEquals(2, laptop.getJSONObject(2).getJSONObject("position").getInt("row"));
		// Sections 2 and 3 are checked by their own names, description and Resolution, rather than
		// by their fields.
		assertEquals("description", tech.getJSONObject(2).getString("name"));
		assertEquals("Resolution", tech.getJSONObject(3).getString("name"));
		// The second layout has a single section.
		assertEquals(1, layouts.getJSONObject(1).getJSONArray("sections").length());

		// the shipped non-catalog templates migrate too (the catalog template 2 is not tried); the one without layouts fails
		assertEquals("[9302]", run.getJSONArray("failed_ids").toString());
		// The report is a spreadsheet read with jxl. Its first data row, row 1, holds the entity
		// in column 0, the record id in column 1 and a reason that mentions layouts in column 2.
		File xls = new File(run.getString("prevalidation_report"));
		Workbook book = Workbook.getWorkbook(xls);
		Sheet sheet = book.getSheet(0);
		assertEquals("request_template", sheet.getCell(0, 1).getContents());
		assertEquals("9302", sheet.getCell(1, 1).getContents());
		assertTrue(sheet.getCell(2, 1).getContents().contains("layouts"));
		// The workbook is closed before the file is deleted.
		book.close();
		xls.delete();

		JSONObject rerun = call("POST", "/OPtoODMigrationServlet", "entity=request_template&rerun=true");
		// rerun=true tries only the failed id 9302, so the total is 1.
		assertEquals(1, rerun.getInt("total_count"));
		// the id fails again but is counted once
		assertEquals(1, rerun.getInt("failure_count"));
		// Each run writes its own report file, so this one is deleted as well.
		new File(rerun.getString("prevalidation_report")).delete();
	}

	@Test
	void templateAddedThroughTheApiWithoutTaskConfigurationMigrates() throws Exception {
		// Reuses template 1's layouts so the new template has layouts but no task_configuration.
		Object layouts = api("GET", "/api/v3/request_templates/1", null).getJSONObject("request_template").get("layouts");
		long id = api("POST", "/api/v3/request_templates", new JSONObject().put("request_template", new JSONObject().put("name", "Dock form").put("layouts", layouts)))
				.getJSONObject("request_template").getLong("id");
		JSONObject run = call("POST", "/OPtoODMigrationServlet", "entity=request_template");
		// The new template must be the first migrated entry of this run.
		assertEquals(id, run.getJSONArray("migrated").getJSONObject(0).getLong("id"), run.toString());
		// A report is written in this run too, and it is removed.
		new File(run.getString("prevalidation_report")).delete();
	}

	@Test
	void questionsAreNotMigratedWithoutTheServiceCatalogLicence() throws Exception {
		// Without the service catalog licence the question entity is not read at all.
		JSONObject run = call("POST", "/OPtoODMigrationServlet", "entity=question");
		assertEquals(0, run.getInt("total_count"), run.toString());
		// nothing is read either: no record is tried and none fails
		assertEquals(0, run.getInt("failure_count"));
		assertEquals(0, run.getJSONArray("migrated").length());
	}
}

package com.calvodex.servicedesk.optood.handlers;

import static com.calvodex.servicedesk.server.ApiTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Request templates the OP API cannot give in full fail into the pre-validation report; a re-run retries them. */
class RequestTemplateMigrationHandlerTest {

	@BeforeAll
	static void fresh() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void incompleteTemplateIsListedInThePreValidationReportAndReRunRetriesOnlyFailedIds() throws Exception {
		JSONObject run = call("POST", "/OPtoODMigrationServlet", "entity=request_template");
		assertEquals(1, run.getInt("failure_count"), run.toString());
		File xls = new File(run.getString("prevalidation_report"));
		Workbook book = Workbook.getWorkbook(xls);
		Sheet sheet = book.getSheet(0);
		assertEquals("request_template", sheet.getCell(0, 1).getContents());
		assertEquals("9301", sheet.getCell(1, 1).getContents());
		assertTrue(sheet.getCell(2, 1).getContents().contains("is_enabled"));
		book.close();
		xls.delete();

		JSONObject rerun = call("POST", "/OPtoODMigrationServlet", "entity=request_template&rerun=true");
		assertEquals(1, rerun.getInt("total_count"));
		// the id fails again but is counted once
		assertEquals(1, rerun.getInt("failure_count"));
		new File(rerun.getString("prevalidation_report")).delete();
	}

	@Test
	void questionsAreNotMigratedWithoutTheServiceCatalogLicence() throws Exception {
		JSONObject run = call("POST", "/OPtoODMigrationServlet", "entity=question");
		assertEquals(0, run.getInt("total_count"), run.toString());
		// nothing is read either: no record is tried and none fails
		assertEquals(0, run.getInt("failure_count"));
		assertEquals(0, run.getJSONArray("migrated").length());
	}
}

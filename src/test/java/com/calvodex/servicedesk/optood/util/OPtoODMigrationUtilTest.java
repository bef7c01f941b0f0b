/*
 * Tests the migration servlet in two ways: how it answers requests it refuses, and how it reports
 * records when the OD server cannot be reached. Each test starts a fresh server. The second test
 * points the servlet at a port where nothing listens through a system property, then reads the
 * Excel reports it writes.
 */
package com.calvodex.servicedesk.optood.util;

import static com.calvodex.servicedesk.server.ApiTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import java.io.File;
import java.net.ServerSocket;

import jxl.Workbook;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Starting a migration: refused requests, and an OD server that does not answer. */
class OPtoODMigrationUtilTest {

	@BeforeEach
	void fresh() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void startWithoutOrWithAnUnknownEntityIsRefused() throws Exception {
		// An empty entity value is refused with 400, just as an unknown name is.
		assertEquals(400, call("POST", "/OPtoODMigrationServlet", "entity=").getInt("http_status"));
		JSONObject unknown = call("POST", "/OPtoODMigrationServlet", "entity=asset");
		assertEquals(400, unknown.getInt("http_status"));
		assertTrue(unknown.getString("error").contains("asset"));
		// The same unknown entity sent by GET gets 404, not 400.
		assertEquals(404, call("GET", "/OPtoODMigrationServlet", "entity=asset").getInt("http_status"));
	}

	@Test
	void recordsFailWhenTheOdServerDoesNotAnswer() throws Exception {
		int closedPort;
		// Port 0 makes the OS pick a free port; the socket closes as the try ends, so connections
		// to that port are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		System.setProperty("optood.od.url", "http://127.0.0.1:" + closedPort);
		try {
			JSONObject run = call("POST", "/OPtoODMigrationServlet", "entity=ffr");
			assertEquals(0, run.getInt("success_count"));
			assertEquals("OD did not answer", run.getJSONArray("failures").getJSONObject(0).getString("reason"));
			// the report keeps the failures of the fields migrated first beside the rule's own
			JSONObject dependent = run.getJSONArray("dependents").getJSONObject(0);
			Workbook report = Workbook.getWorkbook(new File(run.getString("prevalidation_report")));
			// The sheet has one row beyond the failures: with 2 dependent and 3 own failures it
			// holds 6 rows.
			assertEquals(1 + dependent.getInt("failure_count") + run.getInt("failure_count"), report.getSheet(0).getRows());
			report.close();
			Workbook dependentReport = Workbook.getWorkbook(new File(dependent.getString("prevalidation_report")));
			// jxl takes the column first, so this is column 0 of the second row.
			assertEquals("request_udf_field", dependentReport.getSheet(0).getCell(0, 1).getContents());
			dependentReport.close();
			new File(run.getString("prevalidation_report")).delete();
			new File(dependent.getString("prevalidation_report")).delete();
		} finally {
			// Cleared in finally so a failed assertion does not leave the dead URL for later
			// tests.
			System.clearProperty("optood.od.url");
		}
	}
}

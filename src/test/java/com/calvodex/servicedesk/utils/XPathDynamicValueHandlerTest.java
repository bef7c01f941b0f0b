/*
 * Checks, after a single data load, the XPATH values that three EscalateToN rows end up with: one
 * role value is rewritten to a role-id path, one is dropped to null and one plain value is kept.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.server.ApiTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** XPathDynamicValueHandler rewrites the EscalateToN XPATH values while the data file is populated. */
class XPathDynamicValueHandlerTest {

	/**
	 * Loaded once for the class because the test only reads.
	 */
	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * Finds the row by ESCALATIONID and returns its raw XPATH value, which may be null.
	 */
	private static Object xpath(long id) throws Exception {
		return DataAccessUtil.getInstance().getFirstRow("EscalateToN", DataAccessUtil.eq("EscalateToN", "ESCALATIONID", id)).get("XPATH");
	}

	@Test
	void changeRoleBecomesRoleIdPathUnknownRoleIsDroppedOtherValuesStay() throws Exception {
		assertEquals("change.roles[?(@.role.id==1)].user", xpath(1));
		assertNull(xpath(2));
		assertEquals("request.technician", xpath(3));
	}
}

package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.release.ReleaseCalls.asSystemUser;
import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static com.calvodex.servicedesk.release.ReleaseCalls.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The release summary (/releases/{id}/summary) through ReleaseSummaryHandler: held by the change module licence. */
class ReleaseSummaryHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void summaryIsRefusedWithoutTheChangeModuleLicence() throws Exception {
		assertEquals(7001, code(call("GET", "/releases/1/summary", null)));
		assertEquals(7001, code(asSystemUser(() -> call("GET", "/releases/1/summary", null))));
	}
}

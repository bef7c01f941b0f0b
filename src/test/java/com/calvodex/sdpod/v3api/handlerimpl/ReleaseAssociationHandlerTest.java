package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.release.ReleaseCalls.asSystemUser;
import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static com.calvodex.servicedesk.release.ReleaseCalls.code;
import static com.calvodex.servicedesk.release.ReleaseCalls.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Changes of a release (/releases/{id}/changes) through ReleaseAssociationHandler: held by the licence checks. */
class ReleaseAssociationHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void changeAssociationsAreHeldByTheReleaseAndChangeLicences() throws Exception {
		assertTrue(message(call("GET", "/releases/1/changes", null)).getString("message").contains("Release module is not enabled"));
		assertEquals(4002, code(asSystemUser(() -> call("GET", "/releases/1/changes", null))));
	}
}

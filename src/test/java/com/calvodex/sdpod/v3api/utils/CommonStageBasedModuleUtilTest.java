/*
 * Starts a fresh server and reads the change stage list through the v3 API. It checks that there
 * are seven stages, beginning with Submission and ending with Close, which shows the list comes
 * back in stage order.
 */
package com.calvodex.sdpod.v3api.utils;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The change stage list (/changes/stage) reads the stage entity CommonStageBasedModuleUtil names
 * for the change module, in stage order.
 */
class CommonStageBasedModuleUtilTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void changeStagesAreListedInStageOrder() throws Exception {
		JSONArray stages = api("GET", "/api/v3/changes/stage", null).getJSONArray("stage");
		assertEquals(7, stages.length());
		assertEquals("Submission", stages.getJSONObject(0).getString("internal_name"));
		assertEquals("Close", stages.getJSONObject(6).getString("internal_name"));
	}
}

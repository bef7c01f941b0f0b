/*
 * Checks the release summary. The change module licence refuses both the default caller and the
 * system user, so the counting is reached by calling the handler's private getReleaseSummary
 * through reflection. The project link is added first through the add utility, so the summary of
 * release 1 has one project to count.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.release.ReleaseCalls.asSystemUser;
import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.server.ApiTestSupport;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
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

	/** Past the licence check (the summary query that follows it, as the admin): a linked project is counted. */
	@Test
	void theSummaryCountsTheProjectsLinkedToTheRelease() throws Exception {
		long project = call("POST", "/projects", "{\"project\":{\"title\":\"Data centre move\"}}").getJSONObject("project").getLong("id");
		JSONObject link = new JSONObject().put("project", new JSONObject().put("id", project));
		APIRequest linked = SDPAPIUtil.invokeAddAPI("release_project_association", "/releases/1/projects", link, null, true, false, true, false, null, false, false);
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(linked));
		Entity entity = Entity.getByName("release_summary");
		// The parameter types must match the declared ArrayList and List exactly, or
		// getDeclaredMethod does not find the method.
		Method summary = ReleaseSummaryHandler.class.getDeclaredMethod("getReleaseSummary", ArrayList.class, List.class);
		summary.setAccessible(true);
		// Sets the user the summary query runs as. The finally block clears this thread state so
		// it does not leak into later tests on the same thread.
		MDHThreadLocal.setUserId(1L);
		try {
			// List.of is copied into an ArrayList to match the declared parameter type. counts[0]
			// is the summary of release 1.
			JSONObject[] counts = (JSONObject[]) summary.invoke(new ReleaseSummaryHandler(entity), new ArrayList<>(List.of(1L)), entity.getFields());
			assertEquals(1, counts[0].getJSONObject("projects").getInt("all"));
			// The release id comes back as a string.
			assertEquals("1", counts[0].getString("id"));
		} finally {
			MDHThreadLocal.removeHelpdesk();
		}
	}
}

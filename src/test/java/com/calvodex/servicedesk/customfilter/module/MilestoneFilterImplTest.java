/*
 * Checks the list filters of projects and milestones, both public and shared ones, against one
 * project created once for the class. start builds the project and its single milestone, and
 * stores the milestones path that every test uses. filter reduces each filtered list call to its
 * status code, so that visibility can be asserted as 2000, 4002 or 4001. The last test briefly
 * switches the calling user through a system property.
 */
package com.calvodex.servicedesk.customfilter.module;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * List filters of projects (ProjectFilterImpl) and milestones (MilestoneFilterImpl) through list_info
 * filter_by; shared filters are checked against the groups and org roles SDAccessControlManager gives.
 */
class MilestoneFilterImplTest {
	/**
	 * Set once in start and read by both tests; it holds the milestones path of the project
	 * created there.
	 */
	private static String milestones;

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
		// Owner 1 is the default caller, so that user's own-project filters can select this
		// project.
		long project = api("POST", "/api/v3/projects", new JSONObject("{\"project\":{\"title\":\"Move office\",\"owner\":{\"id\":1}}}")).getJSONObject("project").getLong("id");
		milestones = "/api/v3/projects/" + project + "/milestones";
		api("POST", milestones, new JSONObject("{\"milestone\":{\"title\":\"Pack\"}}"));
	}

	/**
	 * Only the status code is returned, since the tests here care whether the filter is allowed,
	 * not which rows it yields.
	 */
	private static int filter(String path, String name) throws Exception {
		return api("GET", path, new JSONObject().put("list_info", new JSONObject().put("filter_by", new JSONObject().put("name", name))))
				.getJSONObject("response_status").getInt("status_code");
	}

	@Test
	void publicMilestoneFilterListsTheProjectsMilestones() throws Exception {
		JSONObject list = api("GET", milestones, new JSONObject("{\"list_info\":{\"filter_by\":{\"name\":\"AllMilestones\"}}}"));
		assertEquals("Pack", list.getJSONArray("milestones").getJSONObject(0).getString("title"));
		// The run-time filter of all milestones (MilestoneFilterImpl.getDynamicFilters) heads the list and narrows nothing.
		org.json.JSONArray filters = api("GET", milestones + "/list_view_filters", null).getJSONArray("milestones");
		// Four filters are listed, and the run-time all-milestones filter comes first with its
		// untranslated display key.
		assertEquals(4, filters.length());
		assertEquals("sdp.project.gantt.allmilestones", filters.getJSONObject(0).getString("display_name"));
		// Filter id "0" is that run-time filter, and it returns the one milestone created in
		// start.
		JSONObject all = api("GET", milestones, new JSONObject("{\"list_info\":{\"filter_by\":{\"id\":\"0\"}}}"));
		assertEquals(1, all.getJSONArray("milestones").length());
	}

	@Test
	void sharedFiltersFollowGroupsAndOrgRolesProjectsTheRoleAndUnknownFiltersAreRefused() throws Exception {
		// TeamMilestones and LeadMilestones are shared with the caller's group or org role.
		// OtherTeamMilestones is shared elsewhere and is refused with 4002, while an unknown name
		// gets 4001.
		assertEquals(2000, filter(milestones, "TeamMilestones"));
		assertEquals(2000, filter(milestones, "LeadMilestones"));
		assertEquals(4002, filter(milestones, "OtherTeamMilestones"));
		assertEquals(4001, filter(milestones, "NoSuchFilter"));
		// The projects tab needs the ViewProjects role: the caller has it, user 1303 has not.
		assertEquals(2000, filter("/api/v3/projects", "MyProjects"));
		// MyProjects is the second entry of the projects filter list.
		assertEquals("MyProjects", api("GET", "/api/v3/projects/list_view_filters", null).getJSONArray("projects").getJSONObject(1).getString("name"));
		// The api.user.id property makes later calls run as user 1303. The finally block clears it
		// so that other tests run as the default caller again.
		System.setProperty("api.user.id", "1303");
		try {
			assertEquals(4002, filter("/api/v3/projects", "MyProjects"));
		} finally {
			System.clearProperty("api.user.id");
		}
	}
}

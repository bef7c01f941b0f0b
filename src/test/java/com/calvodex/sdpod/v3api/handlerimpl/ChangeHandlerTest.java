/*
 * Runs the change module end to end over HTTP against one server started in a fresh temporary home
 * before all tests. Each test adds the changes it needs, sends v3 API requests through the api and
 * call helpers, and checks the status_code values and the returned JSON. Where the API does not
 * show the data, the test reads rows straight from the store through DataAccessUtil. All tests
 * share that one server and its stored data, so they read ids back from responses and never assume
 * they see only their own changes. The server.home property is swapped for the temporary directory
 * while the tests run and put back afterwards.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.call;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.server.ApiTestSupport;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Changes through the v3 API over HTTP: ChangeValidator against the template, ChangeListener's template
 * plans, the stage handlers, change tasks (ChangeTaskHandler) and worklogs (ChangeWorklogHandler), the
 * cached change admin entities (CMCachedAdminEntityHandler, CMAdminEntityValidator,
 * CMAdminEntityTransformer, CMAdminListener), the trash (ChangeTrashDeleteUtil), copy (CopyChangeUtil)
 * approval levels (ChangeApprovalValidator), status mails (ChangeNotificationJobExecutor), bell notifications
 * (ChangeListener, CMReleaseListener), change filters (ChangeModuleCustomFilter), default stage and status
 * (PlaceHolderUtilExt) and the licence-gated change page (ChangeAction).
 */
class ChangeHandlerTest {
	/**
	 * Value of server.home before the tests ran, or null if it was unset; restoreHome puts it
	 * back.
	 */
	private static String home;

	/**
	 * Runs once before all tests. The current server.home is saved before it is overwritten so it
	 * can be restored later.
	 */
	@BeforeAll
	static void start() throws Exception {
		home = System.getProperty("server.home");
		// The property is set before startFresh runs, so the server started on the next line sees
		// the new temporary directory, whose name has the chg prefix.
		System.setProperty("server.home", Files.createTempDirectory("chg").toString());
		ApiTestSupport.startFresh();
	}

	/**
	 * Runs once after all tests and restores server.home to its value from before start.
	 */
	@AfterAll
	static void restoreHome() {
		// A property that was unset must be cleared rather than set, because System.setProperty
		// throws NullPointerException on a null value.
		if (home == null) {
			System.clearProperty("server.home");
		} else {
			System.setProperty("server.home", home);
		}
	}

	/**
	 * Reads the rows of table whose column equals value, straight from the store and not through
	 * the API. The tests use it for notifications, mails and approval rows, which have no endpoint
	 * here.
	 */
	private static List<Row> rows(String table, String column, Object value) throws Exception {
		return DataAccessUtil.rows(DataAccessUtil.getInstance().get(table, DataAccessUtil.eq(table, column, value)), table);
	}

	/**
	 * Reports whether a bell was raised for a change: true when any DynamicNotifications row
	 * matched on MODULEID equal to the change id has NOTIFY_TYPE equal to type. Calling
	 * type.equals keeps a null NOTIFY_TYPE from throwing.
	 */
	private static boolean bellSent(long changeId, String type) throws Exception {
		for (Row r : rows("DynamicNotifications", "MODULEID", changeId)) {
			if (type.equals(r.get("NOTIFY_TYPE"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a change on template 1, stage 1 and status 1. If the code is not 2000 it fails the
	 * calling test with the whole response as the message; otherwise it returns the new id from
	 * the change object.
	 */
	private static long addChange(String title) throws Exception {
		JSONObject added = api("POST", "/api/v3/changes", new JSONObject().put("change", new JSONObject().put("title", title)
				.put("template", new JSONObject().put("id", 1)).put("stage", new JSONObject().put("id", 1)).put("status", new JSONObject().put("id", 1))));
		assertEquals(2000, code(added), added.toString());
		return added.getJSONObject("change").getLong("id");
	}

	/**
	 * Adding a change fills in template 1's plans: the roll-out plan description, a close_details
	 * record with an id, and test_plan as the first attachment field. Sending only status 3 is
	 * refused with 4001, while stage 2 and status 2 sent together move the change into Planning.
	 */
	@Test
	void changeAddedWithTemplatePlanAndUpdatedIntoPlanning() throws Exception {
		long id = addChange("Upgrade DB");
		JSONObject change = api("GET", "/api/v3/changes/" + id, null).getJSONObject("change");
		assertEquals("Roll out in steps", change.getJSONObject("roll_out_plan").getString("description"));
		assertTrue(change.getJSONObject("close_details").has("id"));
		assertEquals("test_plan", api("GET", "/api/v3/changes/" + id + "/attachment_fields", null).getJSONArray("attachment_fields").getJSONObject(0).getString("internal_name"));
		// a status of another stage (Approved is of Approval)
		assertEquals(4001, code(api("PUT", "/api/v3/changes/" + id, new JSONObject("{\"change\":{\"status\":{\"id\":3}}}"))));
		JSONObject updated = api("PUT", "/api/v3/changes/" + id, new JSONObject("{\"change\":{\"title\":\"Upgrade DB 2\",\"stage\":{\"id\":2},\"status\":{\"id\":2}}}"));
		assertEquals("Planning", updated.getJSONObject("change").getJSONObject("stage").getString("internal_name"));
	}

	/**
	 * Reads a change back and joins its stage and status internal names with a slash, e.g.
	 * Close/Completed, so one assertion checks both at once.
	 */
	private static String stageAndStatus(long id) throws Exception {
		JSONObject change = api("GET", "/api/v3/changes/" + id, null).getJSONObject("change");
		return change.getJSONObject("stage").getString("internal_name") + "/" + change.getJSONObject("status").getString("internal_name");
	}

	/** CMCloseHandler: the bulk close (ids) and the close of one change by the name of a Close-stage status. */
	@Test
	void changesAreClosedTogetherOrOneByOne() throws Exception {
		long a = addChange("Close A");
		long b = addChange("Close B");
		long c = addChange("Close C");
		// One close body is reused by the calls below. It picks the status by name and adds close
		// details.
		JSONObject close = new JSONObject("{\"change\":{\"status\":{\"name\":\"Completed\"},\"close_details\":{\"description\":\"Done\"}}}");
		// answered per id, as a bulk delete is: an unknown id does not stop the others
		JSONArray statuses = api("PUT", "/api/v3/changes/close?ids=424242," + a + "," + b, close).getJSONArray("response_status");
		// The entries of response_status follow the order of the ids in the query: 424242 is
		// unknown and gets 4007, then a and b get 2000. The next assertion confirms that entry 1
		// carries a's id.
		assertEquals("4007 2000 2000", statuses.getJSONObject(0).getInt("status_code") + " " + statuses.getJSONObject(1).getInt("status_code") + " " + statuses.getJSONObject(2).getInt("status_code"));
		assertEquals(a, statuses.getJSONObject(1).getLong("id"));
		// A close with no ids, or with an id that is not a number, is refused as a whole with
		// 4001.
		assertEquals(4001, code(api("PUT", "/api/v3/changes/close", close)));
		assertEquals(4001, code(api("PUT", "/api/v3/changes/close?ids=abc", close)));
		assertEquals("Close/Completed", stageAndStatus(a));
		// The close details sent with the bulk close are stored on each closed change, here b.
		assertEquals("Done", api("GET", "/api/v3/changes/" + b, null).getJSONObject("change").getJSONObject("close_details").getString("description"));
		// Builds eleven attachment ids. Sending them with the close of c fails, and the first
		// error message names the close_details field.
		JSONArray files = new JSONArray();
		for (int i = 1; i <= 11; i++) {
			files.put(new JSONObject().put("id", i));
		}
		JSONObject tooMany = api("PUT", "/api/v3/changes/close?ids=" + c, new JSONObject().put("change", new JSONObject("{\"status\":{\"name\":\"Completed\"}}").put("attachments", files)));
		assertEquals("close_details", tooMany.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		// The refused close changed nothing: b keeps its earlier close and c is still where
		// addChange put it.
		assertEquals("Close/Completed", stageAndStatus(b));
		assertEquals("Submission/Requested", stageAndStatus(c));
		// The single-change close_change endpoint takes the status name as a plain string.
		// Requested is not a Close-stage status, so the call answers 4000 and c stays unchanged;
		// Canceled with a comment closes it.
		assertEquals(4000, code(api("PUT", "/api/v3/changes/" + c + "/close_change", new JSONObject("{\"status\":\"Requested\"}"))));
		assertEquals("Submission/Requested", stageAndStatus(c));
		assertEquals(2000, code(api("PUT", "/api/v3/changes/" + c + "/close_change", new JSONObject("{\"status\":\"Canceled\",\"comment\":\"not needed\"}"))));
		assertEquals("Close/Canceled", stageAndStatus(c));
	}

	/** CMPlanningHandler's _addandassociate: a change added from a request is listed as initiated by it. */
	@Test
	void changeAddedFromARequestIsInitiatedByIt() throws Exception {
		// One call adds the change and links it to request 9001. The response wraps the new change
		// in request_initiated_change.
		JSONObject added = api("POST", "/api/v3/changes/_addandassociate", new JSONObject("{\"change\":{\"title\":\"From request\",\"template\":{\"id\":1}},\"associate_to\":{\"entity\":\"request\",\"id\":9001}}"));
		long id = added.getJSONObject("request_initiated_change").getJSONObject("change").getLong("id");
		JSONArray requests = api("GET", "/api/v3/changes/" + id + "/initiated_by_requests", null).getJSONArray("initiated_by_requests");
		assertEquals(1, requests.length());
		assertEquals(9001, requests.getJSONObject(0).getJSONObject("request").getLong("id"));
		// An empty request_initiated_change names no request to link and is refused with 4012.
		assertEquals(4012, code(api("POST", "/api/v3/changes/" + id + "/initiated_by_requests", new JSONObject("{\"request_initiated_change\":{}}"))));
		// With the unknown request 424242 the link fails but the change is still added:
		// response_status holds a failed entry first and a 2000 entry second.
		JSONArray statuses = api("POST", "/api/v3/changes/_addandassociate", new JSONObject("{\"change\":{\"title\":\"No request\",\"template\":{\"id\":1}},\"associate_to\":{\"entity\":\"request\",\"id\":424242}}")).getJSONArray("response_status");
		assertEquals("failed", statuses.getJSONObject(0).getString("status"));
		assertEquals(2000, statuses.getJSONObject(1).getInt("status_code"));
	}

	/** ChangeAssociationHandler: the Implementation stage handler decides who may link projects to a change. */
	@Test
	void projectsAreLinkedByThoseWhoMayEditTheImplementationStage() throws Exception {
		long id = addChange("Projects");
		long project = api("POST", "/api/v3/projects", new JSONObject("{\"project\":{\"title\":\"Rollout\"}}")).getJSONObject("project").getLong("id");
		JSONObject link = new JSONObject().put("project", new JSONObject().put("id", project)).put("initiated_by", "change");
		// Runs the same add in process through SDPAPIUtil, with 3L among its arguments and all
		// flags false. It answers 4002, while the same link posted over HTTP on the next lines
		// answers 2000, so whether the link is allowed depends on how and by whom it is made.
		APIRequest refused = SDPAPIUtil.invokeAddAPI("change_project_association", "/changes/" + id + "/projects", link, 3L, false, false, false, false, null, false, false);
		assertEquals(4002, refused.result.getResultJSON(null).getJSONObject("response_status").getInt("status_code"));
		assertEquals(2000, code(api("POST", "/api/v3/changes/" + id + "/projects", new JSONObject().put("change_project_association", link))));
		JSONArray projects = api("GET", "/api/v3/changes/" + id + "/projects", null).getJSONArray("projects");
		assertEquals(project, projects.getJSONObject(0).getJSONObject("project").getLong("id"));
	}

	@Test
	void newChangeTakesDefaultStageAndStatus() throws Exception {
		// When no stage or status is given, the change starts in Submission with status Requested,
		// and created_time is filled in.
		JSONObject change = api("POST", "/api/v3/changes", new JSONObject("{\"change\":{\"title\":\"Defaults\",\"template\":{\"id\":1}}}")).getJSONObject("change");
		assertEquals("Submission", change.getJSONObject("stage").getString("internal_name"));
		assertEquals("Requested", change.getJSONObject("status").getString("internal_name"));
		assertFalse(change.isNull("created_time"));
		// When only stage 2 is given, the chosen status belongs to that stage, which the nested
		// stage id of the status shows.
		JSONObject planned = api("POST", "/api/v3/changes", new JSONObject("{\"change\":{\"title\":\"Staged\",\"template\":{\"id\":1},\"stage\":{\"id\":2}}}")).getJSONObject("change");
		assertEquals(2, planned.getJSONObject("status").getJSONObject("stage").getInt("id"));
	}

	@Test
	void statusChangeMailsTheRequesterAndRingsTheOwner() throws Exception {
		// User 3 is both owner and requester, so the same user gets the bell and the mail.
		JSONObject added = api("POST", "/api/v3/changes", new JSONObject("{\"change\":{\"title\":\"Mail\",\"template\":{\"id\":1},\"change_owner\":{\"id\":3},\"change_requester\":{\"id\":3}}}"));
		long id = added.getJSONObject("change").getLong("id");
		assertEquals(2000, code(api("PUT", "/api/v3/changes/" + id, new JSONObject("{\"change\":{\"stage\":{\"id\":2},\"status\":{\"id\":2}}}"))));
		assertTrue(bellSent(id, "change-status-action-taken"));
		List<Row> mails = null;
		// The mail row may appear only after the update has returned, so this polls up to 50 times
		// at 100 ms, about five seconds, until a Notify_Change row exists. Exactly one must exist
		// in the end.
		for (int i = 0; i < 50 && (mails == null || mails.isEmpty()); i++) {
			Thread.sleep(100);
			mails = rows("Notify_Change", "CHANGEID", id);
		}
		assertEquals(1, mails.size());
		// Notify_Change only links the change to a Notification row. The recipient, the type and
		// the title are read from that row, and the type joins the Planning stage and the In
		// Progress status names.
		Row mail = rows("Notification", "NOTIFICATIONID", mails.get(0).get("NOTIFICATIONID")).get(0);
		assertEquals("rita@example.com", mail.get("TOADDRESS"));
		assertEquals("ChangeStatus_E-Mail_Planning_In Progress", mail.get("NOTIFICATIONTYPE"));
		assertEquals("Change " + id + " is In Progress", mail.get("NOTIFICATIONTITLE"));

		// No release-schedule bell exists before the edit, so the one found afterwards must come
		// from setting release_scheduled_start.
		assertFalse(bellSent(id, "change-release-schedule-modified"));
		assertEquals(2000, code(api("PUT", "/api/v3/changes/" + id, new JSONObject("{\"change\":{\"release_scheduled_start\":{\"value\":\"1800000000000\"}}}"))));
		assertTrue(bellSent(id, "change-release-schedule-modified"));
	}

	@Test
	void statusMailWritesTheChangeValuesAsHtmlText() throws Exception {
		// A status on stage 2 whose mail content is only the $Title placeholder, so the stored
		// description shows exactly how the title is written into the template.
		long status = api("POST", "/api/v3/change_statuses", new JSONObject("{\"change_status\":{\"name\":\"Mailed\",\"stage\":{\"id\":2},"
				+ "\"notification_template\":{\"subject\":\"s\",\"content\":\"<p>$Title</p>\"}}}")).getJSONObject("change_status").getLong("id");
		// The title holds an HTML bold tag so that the escaping can be seen.
		long id = api("POST", "/api/v3/changes", new JSONObject("{\"change\":{\"title\":\"Disk <b>swap</b>\",\"template\":{\"id\":1},\"change_requester\":{\"id\":3}}}"))
				.getJSONObject("change").getLong("id");
		api("PUT", "/api/v3/changes/" + id, new JSONObject("{\"change\":{\"stage\":{\"id\":2},\"status\":{\"id\":" + status + "}}}"));
		// Polls as in the status-mail test, because the mail may be written after the update
		// returns.
		List<Row> mails = null;
		for (int i = 0; i < 50 && (mails == null || mails.isEmpty()); i++) {
			Thread.sleep(100);
			mails = rows("Notify_Change", "CHANGEID", id);
		}
		// The angle brackets and the slash of the title come out as HTML entities, while the
		// template's own paragraph tags stay as written.
		assertEquals("<p>Disk &lt;b&gt;swap&lt;&#x2F;b&gt;</p>", rows("NotificationToDesc", "NOTIFICATIONID", mails.get(0).get("NOTIFICATIONID")).get(0).get("DESCRIPTION"));
	}

	@Test
	void downtimeScheduleEditRingsAndKeepsItsOrder() throws Exception {
		JSONObject added = api("POST", "/api/v3/changes", new JSONObject("{\"change\":{\"title\":\"Downtime\",\"template\":{\"id\":1},\"change_owner\":{\"id\":3}}}"));
		long id = added.getJSONObject("change").getLong("id");
		String path = "/api/v3/changes/" + id + "/downtimes";
		// The downtime is scheduled from 1000 to 5000. The response returns it under the downtime
		// key, not change_downtime.
		JSONObject dt = api("POST", path, new JSONObject("{\"change_downtime\":{\"description\":\"DB offline\",\"scheduled_start_time\":{\"value\":\"1000\"},\"scheduled_end_time\":{\"value\":\"5000\"}}}"));
		long dtId = dt.getJSONObject("downtime").getLong("id");
		assertFalse(bellSent(id, "change-downtime-schedule-modified"));
		// An end of 500 would fall before the start of 1000 and is refused with 4001. The bell
		// appears only after the accepted edit to an end of 9000.
		assertEquals(4001, code(api("PUT", path + "/" + dtId, new JSONObject("{\"change_downtime\":{\"scheduled_end_time\":{\"value\":\"500\"}}}"))));
		assertEquals(2000, code(api("PUT", path + "/" + dtId, new JSONObject("{\"change_downtime\":{\"scheduled_end_time\":{\"value\":\"9000\"}}}"))));
		assertTrue(bellSent(id, "change-downtime-schedule-modified"));
		// A single downtime can be read with 2000, but listing them with no body answers 4002; the
		// copy test lists them with a stage of Planning in the body.
		assertEquals(2000, code(api("GET", path + "/" + dtId, null)));
		assertEquals(4002, code(api("GET", path, null)));
		// Closes the change so the next edit can show that the downtime of a closed change is
		// refused with 4002.
		api("PUT", "/api/v3/changes/close?ids=" + id, new JSONObject("{\"change\":{\"status\":{\"name\":\"Completed\"}}}"));
		assertEquals(4002, code(api("PUT", path + "/" + dtId, new JSONObject("{\"change_downtime\":{\"description\":\"Later\"}}"))));
	}

	@Test
	void descriptiveFieldsAreAddedAndUpdated() throws Exception {
		long id = addChange("Plans");
		String path = "/api/v3/changes/" + id + "/descriptive_fields";
		// A plan on stage 2 with an HTML description. The update returns the new description
		// unchanged, and a plan posted without a name is refused with 4012.
		JSONObject plan = api("POST", path, new JSONObject("{\"change_descriptive_field\":{\"name\":\"Impact\",\"description\":\"<p>x</p>\",\"stage\":{\"id\":2}}}"));
		long planId = plan.getJSONObject("change_descriptive_field").getLong("id");
		JSONObject updated = api("PUT", path + "/" + planId, new JSONObject("{\"change_descriptive_field\":{\"description\":\"<p>y</p>\"}}"));
		assertEquals("<p>y</p>", updated.getJSONObject("change_descriptive_field").getString("description"));
		assertEquals(4012, code(api("POST", path, new JSONObject("{\"change_descriptive_field\":{\"description\":\"z\"}}"))));
	}

	@Test
	void approvalLevelsNeedAnUncrossedStageAndAKnownRule() throws Exception {
		long id = addChange("Approvals");
		// Moves the change to Planning, so stage 1 is already behind it and stage 3, Approval, is
		// still ahead.
		api("PUT", "/api/v3/changes/" + id, new JSONObject("{\"change\":{\"stage\":{\"id\":2},\"status\":{\"id\":2}}}"));
		String path = "/api/v3/changes/" + id + "/approval_levels";
		// The level's approval is stored as an ApprovalDetails row keyed by the change id, with
		// MODULE set to change.
		assertEquals(2000, code(api("POST", path, new JSONObject("{\"change_approval_level\":{\"name\":\"L1\",\"stage\":{\"id\":3},\"rule\":{\"value\":\"50\"},\"approvals\":[{\"approver\":{\"id\":1}}]}}"))));
		assertEquals("change", rows("ApprovalDetails", "ENTITYID", id).get(0).get("MODULE"));
		// A level on stage 1, which the change has passed, is refused with 4201. On stage 3 the
		// rule value 60 is also refused with 4201, whereas 50 was accepted, and an empty rule is
		// refused with 4012.
		assertEquals(4201, code(api("POST", path, new JSONObject("{\"change_approval_level\":{\"name\":\"L0\",\"stage\":{\"id\":1},\"rule\":{\"value\":\"50\"}}}"))));
		assertEquals(4201, code(api("POST", path, new JSONObject("{\"change_approval_level\":{\"name\":\"L2\",\"stage\":{\"id\":3},\"rule\":{\"value\":\"60\"}}}"))));
		assertEquals(4012, code(api("POST", path, new JSONObject("{\"change_approval_level\":{\"name\":\"L3\",\"stage\":{\"id\":3},\"rule\":{}}}"))));
		// Resetting stage 3 while the change is still before it is refused with 4201. After the
		// change moves through Approval and is closed, the same reset answers 2000.
		assertEquals(4201, code(api("PUT", path + "/reset", new JSONObject("{\"stage_ids\":[3]}"))));
		api("PUT", "/api/v3/changes/" + id, new JSONObject("{\"change\":{\"stage\":{\"id\":3},\"status\":{\"id\":3}}}"));
		api("PUT", "/api/v3/changes/close?ids=" + id, new JSONObject("{\"change\":{\"status\":{\"name\":\"Completed\"}}}"));
		assertEquals(2000, code(api("PUT", path + "/reset", new JSONObject("{\"stage_ids\":[3]}"))));
		// After the reset the level list is empty.
		assertEquals(0, api("GET", path, null).getJSONArray("approval_levels").length());
		// the levels' approvals go with them
		assertEquals(0, rows("ApprovalDetails", "ENTITYID", id).size());
		// the status of an approval of a change that is not stored is set without a workflow run
		long orphan = api("POST", "/api/v3/approvals", new JSONObject("{\"approval\":{\"module\":\"change\",\"entity_id\":99999,\"approver\":{\"id\":1}}}")).getJSONObject("approval").getLong("id");
		// The approval was created for entity 99999, which no change in this test has, and its
		// status update still answers 2000.
		assertEquals(2000, code(api("PUT", "/api/v3/approvals/" + orphan, new JSONObject("{\"approval\":{\"status\":2}}"))));
	}

	@Test
	void changeFiltersListAndNarrowTheChanges() throws Exception {
		long id = addChange("Filtered");
		api("PUT", "/api/v3/changes/" + id, new JSONObject("{\"change\":{\"stage\":{\"id\":2},\"status\":{\"id\":2}}}"));
		JSONArray filters = api("GET", "/api/v3/changes/list_view_filters", null).getJSONArray("changes");
		assertEquals("all_changes", filters.getJSONObject(0).getString("name"));
		// row_count 100 makes room for planned changes added by other tests on the shared server.
		// Every change the filter returns must be in stage 2.
		JSONArray planned = api("GET", "/api/v3/changes", new JSONObject("{\"list_info\":{\"row_count\":100,\"filter_by\":{\"name\":\"planned_changes\"}}}")).getJSONArray("changes");
		assertTrue(planned.length() >= 1);
		for (int i = 0; i < planned.length(); i++) {
			assertEquals(2, planned.getJSONObject(i).getJSONObject("stage").getLong("id"));
		}
		// An unknown filter name is refused with 4001.
		assertEquals(4001, code(api("GET", "/api/v3/changes", new JSONObject("{\"list_info\":{\"filter_by\":{\"name\":\"no_such\"}}}"))));
		// Setting filter id 1403 as the default makes planned_changes the default.
		assertEquals(2000, code(call("PUT", "/api/v3/changes/list_view_filters/default?id=1403", null)));
		assertEquals("planned_changes", api("GET", "/api/v3/changes/list_view_filters/default", null).getJSONObject("list_view_filter").getString("name"));
		// Setting the unknown id 999 is not checked, but afterwards the default reads back as
		// all_changes, which also leaves the shared default as it started.
		call("PUT", "/api/v3/changes/list_view_filters/default?id=999", null);
		assertEquals("all_changes", api("GET", "/api/v3/changes/list_view_filters/default", null).getJSONObject("list_view_filter").getString("name"));
	}

	@Test
	void fieldsOutsideTheTemplateAreRefused() throws Exception {
		// assets and closure_code on add from template 1 are refused with 4001.
		JSONObject add = api("POST", "/api/v3/changes", new JSONObject("{\"change\":{\"title\":\"X\",\"template\":{\"id\":1},\"assets\":[],\"closure_code\":{\"id\":1}}}"));
		assertEquals(4001, code(add));
		long id = addChange("Y");
		// a field the entity has but the template does not lay out
		assertEquals(4011, code(api("PUT", "/api/v3/changes/" + id, new JSONObject("{\"change\":{\"downtimes\":[]}}"))));
		assertEquals(4011, code(api("POST", "/api/v3/changes", new JSONObject("{\"change\":{\"title\":\"Z\",\"template\":{\"id\":1},\"downtimes\":[]}}"))));
		// Stage 99 is unknown and is refused with 4001.
		assertEquals(4001, code(api("PUT", "/api/v3/changes/" + id, new JSONObject("{\"change\":{\"stage\":{\"id\":99}}}"))));
	}

	@Test
	void tasksTakeTheChangeStageAndWorklogsTheirTimeSpent() throws Exception {
		long id = addChange("Tasks");
		// The new task takes the change's current stage, Submission. The response returns it under
		// the task key.
		JSONObject task = api("POST", "/api/v3/changes/" + id + "/tasks", new JSONObject("{\"change_task\":{\"title\":\"Backup\"}}"));
		assertEquals("Submission", task.getJSONObject("task").getJSONObject("stage").getString("internal_name"), task.toString());
		assertEquals(1, api("GET", "/api/v3/changes/" + id + "/tasks", null).getJSONArray("tasks").length());

		// Start 1000000 and end 4600000 differ by 3600000, which the worklog reports as a
		// time_spent of 1 hour.
		JSONObject wl = api("POST", "/api/v3/changes/" + id + "/worklogs", new JSONObject("{\"change_worklog\":{\"description\":\"Work\",\"owner\":{\"id\":1},\"start_time\":{\"value\":1000000},\"end_time\":{\"value\":4600000}}}"));
		assertEquals("1", wl.getJSONObject("worklog").getJSONObject("time_spent").getString("hours"), wl.toString());
		assertEquals(1, api("GET", "/api/v3/changes/" + id + "/worklogs", null).getJSONArray("worklogs").length());
		// An end before the start is refused with 4001.
		JSONObject bad = api("POST", "/api/v3/changes/" + id + "/worklogs", new JSONObject("{\"change_worklog\":{\"owner\":{\"id\":1},\"start_time\":{\"value\":5000000},\"end_time\":{\"value\":4600000}}}"));
		assertEquals(4001, code(bad));
	}

	@Test
	void moveToTrashCancelsTheTasksAndBlocksEditsAndCopies() throws Exception {
		long id = addChange("Trash me");
		// Moves the change to Planning first, so the stage handler that judges the later edits is
		// Planning's.
		api("PUT", "/api/v3/changes/" + id, new JSONObject("{\"change\":{\"stage\":{\"id\":2},\"status\":{\"id\":2}}}"));
		api("POST", "/api/v3/changes/" + id + "/tasks", new JSONObject("{\"change_task\":{\"title\":\"T\"}}"));
		// One open task and one already Completed, to show that trashing cancels only the open
		// one.
		api("POST", "/api/v3/changes/" + id + "/tasks", new JSONObject("{\"change_task\":{\"title\":\"Done\",\"status\":{\"name\":\"Completed\"}}}"));
		JSONObject trashed = api("PUT", "/api/v3/changes/" + id + "/move_to_trash", new JSONObject("{\"cancel_associated_projects\":false}"));
		assertEquals(2000, code(trashed), trashed.toString());
		assertTrue(trashed.getJSONObject("change").getBoolean("is_trashed"));
		// the handler of its stage (Planning) refuses edits of a trashed change
		assertEquals(4002, code(api("PUT", "/api/v3/changes/" + id, new JSONObject("{\"change\":{\"title\":\"Edited\"}}"))));
		// the handler of the stage given by id (Implementation) refuses the move too
		assertEquals(4002, code(api("PUT", "/api/v3/changes/" + id, new JSONObject("{\"change\":{\"stage\":{\"id\":4}}}"))));
		JSONArray tasks = api("GET", "/api/v3/changes/" + id + "/tasks", null).getJSONArray("tasks");
		assertEquals("Cancelled", tasks.getJSONObject(0).getJSONObject("status").getString("name"));
		// a finished task keeps its status
		assertEquals("Completed", tasks.getJSONObject(1).getJSONObject("status").getString("name"));
		// Trashing a change already in the trash, and copying a trashed change, are each refused
		// with 4001.
		assertEquals(4001, code(api("PUT", "/api/v3/changes/" + id + "/move_to_trash", new JSONObject("{\"cancel_associated_projects\":false}"))));
		assertEquals(4001, code(api("POST", "/api/v3/changes/" + id + "/copy", null)));
		assertEquals(2000, code(api("PUT", "/api/v3/changes/" + id + "/restore_from_trash", new JSONObject())));
		// After the restore, a copy with an empty body answers 4000 and a copy onto template 2
		// answers 4001.
		assertEquals(4000, code(api("POST", "/api/v3/changes/" + id + "/copy", new JSONObject())));
		assertEquals(4001, code(api("POST", "/api/v3/changes/" + id + "/copy", new JSONObject("{\"copy_fields\":{\"change\":{\"title\":\"C\",\"template\":{\"id\":2},\"attachments\":[]}}}"))));
	}

	@Test
	void copyCarriesTheChosenTasksAndDowntimes() throws Exception {
		long id = addChange("Original");
		// The task and the downtime are posted under the task and downtime keys rather than
		// change_task and change_downtime.
		api("POST", "/api/v3/changes/" + id + "/tasks", new JSONObject("{\"task\":{\"title\":\"Backup\"}}"));
		api("POST", "/api/v3/changes/" + id + "/downtimes", new JSONObject("{\"downtime\":{\"description\":\"DB offline\"}}"));
		// a level's approvals are records under it; a deleted one is not copied
		long level = api("POST", "/api/v3/changes/" + id + "/approval_levels", new JSONObject("{\"approval_level\":{\"name\":\"CAB\",\"stage\":{\"id\":2},\"rule\":{\"value\":\"50\"},\"approvals\":[{\"approver\":{\"id\":1}},{\"approver\":{\"id\":3}}]}}")).getJSONObject("approval_level").getLong("id");
		String approvals = "/api/v3/changes/" + id + "/approval_levels/" + level + "/approvals";
		// Marks the second listed approval as deleted, so the copy should carry only the approval
		// left.
		api("PUT", approvals + "/" + api("GET", approvals, null).getJSONArray("approvals").getJSONObject(1).getLong("id"), new JSONObject("{\"approval\":{\"deleted\":true}}"));
		// The fields to copy, by stage name: change fields and tasks from Submission, and
		// downtime, impact details and approval levels from Planning. The string also closes the
		// copy_fields object and the body.
		String fields = "\"Submission\":[\"changefields\",\"tasks\"],\"Planning\":[\"downtime\",\"impact_details\",\"approval_level\"]}}";
		// approvals and a workflow cannot be copied together
		assertEquals(4001, code(api("POST", "/api/v3/changes/" + id + "/copy", new JSONObject("{\"copy_fields\":{\"change\":{\"title\":\"Copy\",\"template\":{\"id\":1},\"workflow\":{\"id\":1},\"attachments\":[]}," + fields))));
		JSONObject copy = api("POST", "/api/v3/changes/" + id + "/copy", new JSONObject("{\"copy_fields\":{\"change\":{\"title\":\"Copy\",\"template\":{\"id\":1},\"attachments\":[]}," + fields));
		assertEquals(2000, code(copy), copy.toString());
		long copyId = copy.getJSONObject("change").getLong("id");
		// Only the approval not deleted is copied, and its approver is Admin.
		JSONArray copied = api("GET", "/api/v3/changes/" + copyId + "/approval_levels", null).getJSONArray("approval_levels").getJSONObject(0).getJSONArray("approvals");
		assertEquals(1, copied.length());
		assertEquals("Admin", copied.getJSONObject(0).getJSONObject("approver").getString("name"));
		assertEquals("Copy", copy.getJSONObject("change").getString("title"));
		assertEquals("impact_details", copy.getJSONObject("change").getJSONObject("impact_details").getString("internal_name"));
		assertEquals("Backup", api("GET", "/api/v3/changes/" + copyId + "/tasks", null).getJSONArray("tasks").getJSONObject(0).getString("title"));
		// The copied downtime is listed with a body naming the Planning stage.
		assertEquals("DB offline", api("GET", "/api/v3/changes/" + copyId + "/downtimes", new JSONObject("{\"stage\":\"Planning\"}")).getJSONArray("downtimes").getJSONObject(0).getString("description"));
		// the default copy (no input) takes every plan of the template and the tasks of every stage; it reads whether a test plan field has files
		api("POST", "/api/v3/changes/" + id + "/attachment_fields", new JSONObject("{\"change_attachment_field\":{\"name\":\"uat_testplan\",\"internal_name\":\"uat_testplan\"}}"));
		// PUT on copy with no body makes the default copy, and the copy has the single task of the
		// source.
		JSONObject whole = api("PUT", "/api/v3/changes/" + id + "/copy", null);
		assertEquals(2000, code(whole), whole.toString());
		assertEquals(1, api("GET", "/api/v3/changes/" + whole.getJSONObject("change").getLong("id") + "/tasks", null).getJSONArray("tasks").length());
		// a plan given without its description and attachments carries none of them
		JSONObject plain = api("PUT", "/api/v3/changes/" + id + "/copy", new JSONObject("{\"copy_fields\":{\"change\":{\"title\":\"Plain\",\"attachments\":[],\"roll_out_plan\":{\"description\":null}},\"Submission\":[],\"Planning\":[]}}"));
		// This copy, with a plan given only as a null description and with empty stage lists,
		// still answers 2000.
		assertEquals(2000, code(plain), plain.toString());
	}

	/** A copy given the source's attachment keeps it on the source: only attachments foreign to the source are deleted. */
	@Test
	void copyKeepsTheSourceAttachment() throws Exception {
		// Stores an Attachment row with id 7001 directly, so the change and its copy refer to a
		// file that exists.
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row file = new Row("Attachment");
		file.set("ATTACHMENTID", 7001L);
		dobj.addRow(file);
		DataAccessUtil.getInstance().add(dobj);
		String attachments = "\"attachments\":[{\"id\":7001,\"name\":\"plan.txt\"}]";
		long id = addChange("With file");
		// The change takes the attachment, and the copy then names the same attachment. The
		// Attachment row must still exist afterwards.
		api("PUT", "/api/v3/changes/" + id, new JSONObject("{\"change\":{" + attachments + "}}"));
		JSONObject copy = api("PUT", "/api/v3/changes/" + id + "/copy", new JSONObject("{\"copy_fields\":{\"change\":{\"title\":\"Copy\"," + attachments + "},\"Submission\":[\"changefields\"]}}"));
		assertEquals(2000, code(copy), copy.toString());
		assertTrue(DataAccessUtil.getInstance().getFirstRow("Attachment", DataAccessUtil.eq("Attachment", "ATTACHMENTID", 7001L)) != null);
	}

	/** A change on a template with fewer plans copies whole and with copy_fields, on its own template. */
	@Test
	void copyKeepsATemplateWithFewerPlans() throws Exception {
		// The template layout: stage 1 holds the basic fields and stage 2 holds only
		// back_out_plan.
		String layouts = "[{\"stage\":{\"id\":1},\"sections\":[{\"fields\":[{\"name\":\"title\"},{\"name\":\"template\"},{\"name\":\"stage\"},{\"name\":\"status\"},{\"name\":\"attachments\"},{\"name\":\"comment\"}]}]},{\"stage\":{\"id\":2},\"sections\":[{\"fields\":[{\"name\":\"back_out_plan\"}]}]}]";
		// The template's plans: no attachment fields and a single descriptive field, back_out_plan
		// on stage 2.
		String plans = "{\"attachment_fields\":[],\"descriptive_fields\":[{\"name\":\"back_out_plan\",\"internal_name\":\"back_out_plan\",\"stage\":{\"id\":2}}]}";
		long template = api("POST", "/api/v3/change_templates", new JSONObject("{\"change_template\":{\"name\":\"Few plans\",\"layouts\":" + layouts + ",\"change\":" + plans + "}}")).getJSONObject("change_template").getLong("id");
		long id = api("POST", "/api/v3/changes", new JSONObject("{\"change\":{\"title\":\"DR drill\",\"template\":{\"id\":" + template + "}}}")).getJSONObject("change").getLong("id");
		JSONObject whole = api("PUT", "/api/v3/changes/" + id + "/copy", null);
		assertEquals(2000, code(whole), whole.toString());
		// roll_out_plan is asked for although the template lacks it. The copy still answers 2000,
		// keeps the source template and leaves roll_out_plan null.
		JSONObject chosen = api("PUT", "/api/v3/changes/" + id + "/copy", new JSONObject("{\"copy_fields\":{\"change\":{\"title\":\"Rerun\",\"attachments\":[]},\"Submission\":[\"changefields\"],\"Planning\":[\"roll_out_plan\",\"back_out_plan\"]}}"));
		assertEquals(2000, code(chosen), chosen.toString());
		assertEquals(template, chosen.getJSONObject("change").getJSONObject("template").getLong("id"));
		assertTrue(chosen.getJSONObject("change").isNull("roll_out_plan"));
	}

	/** A change stage needs its stage_index; deleting it deletes its statuses. */
	@Test
	void changeStageNeedsItsIndexAndTakesItsStatusesAlong() throws Exception {
		// A stage without stage_index is refused with 4012. With index 8 it is added.
		assertEquals(4012, code(api("POST", "/api/v3/change_stages", new JSONObject("{\"change_stage\":{\"name\":\"Verify\",\"internal_name\":\"Verify\"}}"))));
		long stage = api("POST", "/api/v3/change_stages", new JSONObject("{\"change_stage\":{\"name\":\"Verify\",\"internal_name\":\"Verify\",\"stage_index\":8}}")).getJSONObject("change_stage").getLong("id");
		long status = api("POST", "/api/v3/change_statuses", new JSONObject("{\"change_status\":{\"name\":\"Checking\",\"stage\":{\"id\":" + stage + "},\"notification_template\":{}}}")).getJSONObject("change_status").getLong("id");
		// Deleting the stage takes its status with it, so reading the status afterwards answers
		// 4007.
		assertEquals(2000, code(api("DELETE", "/api/v3/change_stages/" + stage, null)));
		assertEquals(4007, code(api("GET", "/api/v3/change_statuses/" + status, null)));
	}

	@Test
	void changeStatusGetsInternalNameAndNotificationTypeAndRules() throws Exception {
		// internal_name is taken from the name. The notification template gets module Change and a
		// type built from the Planning stage name and the status name.
		JSONObject added = api("POST", "/api/v3/change_statuses", new JSONObject("{\"change_status\":{\"name\":\"On Hold\",\"stage\":{\"id\":2},\"notification_template\":{\"subject\":\"s\"}}}"));
		JSONObject status = added.getJSONObject("change_status");
		assertEquals("On Hold", status.getString("internal_name"));
		assertEquals("ChangeStatus_E-Mail_Planning_On Hold", status.getJSONObject("notification_template").getString("type"));
		assertEquals("Change", status.getJSONObject("notification_template").getString("module"));
		long id = status.getLong("id");
		// same name in the same stage; internal_name may not be changed; Requested of Submission stays
		assertEquals(4008, code(api("POST", "/api/v3/change_statuses", new JSONObject("{\"change_status\":{\"name\":\"On Hold\",\"stage\":{\"id\":2},\"notification_template\":{}}}"))));
		// The same name on stage 4 is accepted, while on stage 2 it was refused with 4008.
		assertEquals(2000, code(api("POST", "/api/v3/change_statuses", new JSONObject("{\"change_status\":{\"name\":\"On Hold\",\"stage\":{\"id\":4},\"notification_template\":{}}}"))));
		assertEquals(4009, code(api("PUT", "/api/v3/change_statuses/" + id, new JSONObject("{\"change_status\":{\"internal_name\":\"X\"}}"))));
		// A rename that sends the current internal_name along is accepted, and the internal name
		// follows the new name, Paused.
		JSONObject renamed = api("PUT", "/api/v3/change_statuses/" + id, new JSONObject("{\"change_status\":{\"name\":\"Paused\",\"internal_name\":\"On Hold\",\"stage\":{\"id\":2}}}"));
		assertEquals("Paused", renamed.getJSONObject("change_status").getString("internal_name"));
		assertEquals(4002, code(api("DELETE", "/api/v3/change_statuses/1", null)));
	}

	@Test
	void changeRolesCheckStagePermissionsAndGetTheirXpath() throws Exception {
		// One permission for each stage id from 1 to 7. Every stage is viewable and every stage
		// except 3 is editable.
		JSONArray perms = new JSONArray();
		for (int i = 1; i <= 7; i++) {
			perms.put(new JSONObject().put("stage", new JSONObject().put("id", i)).put("view", true).put("edit", i != 3));
		}
		// user_type tech is stored upper-cased as TECH, and the role gets an xpath built from its
		// own id.
		JSONObject added = api("POST", "/api/v3/change_roles", new JSONObject().put("change_role", new JSONObject().put("name", "Tester").put("user_type", "tech").put("permissions", perms)));
		JSONObject role = added.getJSONObject("change_role");
		assertEquals("TECH", role.getString("user_type"));
		assertEquals("change.roles[?(@.role.id==" + role.getLong("id") + ")].user", role.getString("xpath"));
		// The stored permissions carry ids. Sending them back with stage 4's edit turned off
		// updates that entry, but removing the id from one entry makes the update fail with 4001.
		JSONArray stored = role.getJSONArray("permissions");
		stored.getJSONObject(3).put("edit", false);
		JSONObject updated = api("PUT", "/api/v3/change_roles/" + role.getLong("id"), new JSONObject().put("change_role", new JSONObject().put("permissions", stored)));
		assertFalse(updated.getJSONObject("change_role").getJSONArray("permissions").getJSONObject(3).getBoolean("edit"), updated.toString());
		stored.getJSONObject(0).remove("id");
		assertEquals(4001, code(api("PUT", "/api/v3/change_roles/" + role.getLong("id"), new JSONObject().put("change_role", new JSONObject().put("permissions", stored)))));
		JSONArray listed = api("GET", "/api/v3/change_roles", null).getJSONArray("change_roles");
		// The first listed role has the fixed xpath change.change_manager rather than one built
		// from an id.
		assertEquals("change.change_manager", listed.getJSONObject(0).getString("xpath"));

		// Each variant is an independent copy of the seven permissions made through toString. Edit
		// without view on stage 1 is refused with 4001, approve on stage 3 with 4009, and leaving
		// out stage 7 (index 6) with 4001.
		JSONArray editWithoutView = new JSONArray(perms.toString());
		editWithoutView.getJSONObject(0).put("view", false);
		assertEquals(4001, code(api("POST", "/api/v3/change_roles", new JSONObject().put("change_role", new JSONObject().put("name", "A").put("user_type", "tech").put("permissions", editWithoutView)))));
		JSONArray approveOnApproval = new JSONArray(perms.toString());
		approveOnApproval.getJSONObject(2).put("approve", true);
		assertEquals(4009, code(api("POST", "/api/v3/change_roles", new JSONObject().put("change_role", new JSONObject().put("name", "B").put("user_type", "tech").put("permissions", approveOnApproval)))));
		JSONArray missingStage = new JSONArray(perms.toString());
		missingStage.remove(6);
		assertEquals(4001, code(api("POST", "/api/v3/change_roles", new JSONObject().put("change_role", new JSONObject().put("name", "C").put("user_type", "tech").put("permissions", missingStage)))));
	}

	@Test
	void changeStagesListedByIndexAndChangeTypesAdded() throws Exception {
		// Stages are listed by index, with Submission first, and the stage endpoint of changes
		// returns seven.
		JSONArray stages = api("GET", "/api/v3/change_stages", null).getJSONArray("change_stages");
		assertEquals("Submission", stages.getJSONObject(0).getString("internal_name"));
		assertEquals(7, api("GET", "/api/v3/changes/stage", null).getJSONArray("stage").length());
		JSONObject type = api("POST", "/api/v3/change_types", new JSONObject("{\"change_type\":{\"name\":\"Emergency\",\"color\":\"#000\"}}"));
		assertEquals(2000, code(type));
		// A change type without a name is refused with 4012.
		assertEquals(4012, code(api("POST", "/api/v3/change_types", new JSONObject("{\"change_type\":{\"color\":\"#000\"}}"))));
	}

	@Test
	void workflowOfAChangeMustBeAChangeWorkflow() throws Exception {
		// Workflow 1 is kept on the new change and named Change workflow.
		JSONObject added = api("POST", "/api/v3/changes", new JSONObject("{\"change\":{\"title\":\"W\",\"template\":{\"id\":1},\"workflow\":{\"id\":1}}}"));
		assertEquals("Change workflow", added.getJSONObject("change").getJSONObject("workflow").getString("name"), added.toString());
		String path = "/api/v3/changes/" + added.getJSONObject("change").getLong("id");
		// the release workflow on a new change; the problem workflow on a change moving to Planning
		assertEquals(4001, code(api("POST", "/api/v3/changes", new JSONObject("{\"change\":{\"title\":\"W2\",\"template\":{\"id\":1},\"workflow\":{\"id\":3}}}"))));
		assertEquals(4001, code(api("PUT", path, new JSONObject("{\"change\":{\"stage\":{\"id\":2},\"status\":{\"id\":2},\"workflow\":{\"id\":2}}}"))));
		// Moving to Planning with workflow 1 is accepted, while the same move with workflow 2 was
		// refused with 4001.
		assertEquals(2000, code(api("PUT", path, new JSONObject("{\"change\":{\"stage\":{\"id\":2},\"status\":{\"id\":2},\"workflow\":{\"id\":1}}}"))));
	}

	@Test
	void changePageAnswersTheLicenceErrorPage() throws Exception {
		// call returns the raw page in body. The body holds AuthError and not takeAction, so the
		// licence error page is served instead of the change page.
		JSONObject page = call("GET", "/ChangeAction.do", "CHANGEID=1");
		assertTrue(page.getString("body").contains("AuthError"), page.toString());
		assertFalse(page.getString("body").contains("takeAction"));
	}
}

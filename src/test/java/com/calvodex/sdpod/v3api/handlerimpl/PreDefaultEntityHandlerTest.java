package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The v3 API framework's own steps (PreDefaultEntityHandler) as the handlers, validators and listeners read them. */
class PreDefaultEntityHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	private static long add(String path, String input) throws Exception {
		JSONObject added = api("POST", "/api/v3/" + path, new JSONObject(input));
		return added.getJSONObject("response_status").getLong("id");
	}

	/** An add is validated without a change list, on the record with its metadata defaults (ResourceSectionValidator). */
	@Test
	void addIsValidatedOnTheRecordWithItsDefaults() throws Exception {
		JSONObject added = api("POST", "/api/v3/resource_sections", new JSONObject(
				"{\"resource_section\":{\"name\":\"Network\",\"question_associations\":[{\"question\":{\"id\":102},\"position\":{\"row\":1,\"column\":1}}]}}"));
		assertEquals(2000, code(added));
		assertFalse(added.getJSONObject("resource_section").getBoolean("is_expandable"));
	}

	/** An update hands the handler the record as it will be stored (WFHandler) and writes what the before-listeners set (WorklogListener). */
	@Test
	void updateWorksOnTheStoredRecordAndWritesTheListenersFields() throws Exception {
		assertEquals(2000, code(api("PUT", "/api/v3/workflows/2", new JSONObject("{\"workflow\":{\"name\":\"Problem flow\"}}"))));
		long request = add("requests", "{\"request\":{\"subject\":\"Disk failure\"}}");
		String worklogs = "/api/v3/requests/" + request + "/worklogs";
		long worklog = add(worklogs.substring(8), "{\"request_worklog\":{\"owner\":{\"id\":1},\"description\":\"Disk replaced\"}}");
		api("PUT", worklogs + "/" + worklog, new JSONObject("{\"request_worklog\":{\"description\":\"Disk and fan replaced\"}}"));
		assertEquals("Disk and fan replaced", api("GET", worklogs + "/" + worklog, null).getJSONObject("request_worklog").getString("short_description"));
	}

	/** A convenience operation is authorized by its name: ReleaseDowntimesUtil lets metainfo pass. */
	@Test
	void convenienceOperationIsAuthorizedByItsName() throws Exception {
		assertEquals("release_downtime", api("GET", "/api/v3/releases/1/downtimes/metainfo", null).getJSONObject("downtime").getString("name"));
	}

	/** Without input_data the handler gets none (the default paths of CopyChangeUtil and ChangeTrashDeleteUtil), not an empty object. */
	@Test
	void noInputDataIsNone() throws Exception {
		long change = add("changes", "{\"change\":{\"title\":\"Upgrade mail server\"}}");
		JSONObject copy = api("PUT", "/api/v3/changes/" + change + "/copy", null);
		assertEquals(2000, code(copy));
		assertTrue(copy.getJSONObject("change").getLong("id") != change);
		assertEquals(2000, code(api("PUT", "/api/v3/changes/" + change + "/move_to_trash", null)));
	}

	/** A placeholder in search criteria stands for its values (PlaceHolderUtilExt). */
	@Test
	void searchCriteriaResolvePlaceholders() throws Exception {
		long request = add("requests", "{\"request\":{\"subject\":\"Printer jam\"}}");
		String criteria = "{\"list_info\":{\"search_criteria\":{\"field\":\"status\",\"condition\":\"%s\",\"value\":\"$(completed_statuses)\"}}}";
		JSONArray open = api("GET", "/api/v3/requests", new JSONObject(String.format(criteria, "is not"))).getJSONArray("requests");
		assertTrue(open.toString().contains("\"id\":\"" + request + "\""));
		JSONObject completed = api("GET", "/api/v3/requests", new JSONObject(String.format(criteria, "is")));
		assertFalse(completed.optJSONArray("requests") != null && completed.getJSONArray("requests").toString().contains("\"id\":\"" + request + "\""));
		long closed = add("requests", "{\"request\":{\"subject\":\"Toner empty\",\"status\":{\"id\":3}}}");
		String inList = String.format(criteria, "is").replace("\"$(completed_statuses)\"", "[\"$(completed_statuses)\"]");
		assertTrue(api("GET", "/api/v3/requests", new JSONObject(inList)).getJSONArray("requests").toString().contains("\"id\":\"" + closed + "\""));
	}

	/**
	 * A failed add is removed and a failed update put back without rendering them again: a status given a template
	 * (stored with a notify_to the API refuses) that ReleaseAdminEntityTransformer cannot render is not kept.
	 */
	@Test
	void failedWriteIsNotKeptWhenItsRenderingFails() throws Exception {
		DataObject dobj = DataAccess.constructDataObject();
		Row bad = new Row("ReleaseNotifTemplate");
		bad.set("NAME", "Bad");
		bad.set("NOTIFYTO", "[1]");
		dobj.addRow(bad);
		DataAccess.add(dobj);
		String template = "\"notification_template\":{\"id\":" + dobj.getFirstValue("ReleaseNotifTemplate", "TEMPLATEID") + "}";
		String status = "{\"release_status\":{\"name\":\"Odd\",\"stage\":{\"id\":1}," + template + "}}";
		assertEquals(4000, code(api("POST", "/api/v3/release_statuses", new JSONObject(status))));
		assertEquals(4000, code(api("PUT", "/api/v3/release_statuses/1", new JSONObject("{\"release_status\":{" + template + "}}"))));
		assertEquals(2000, code(api("GET", "/api/v3/release_statuses", new JSONObject("{\"list_info\":{\"row_count\":100}}"))));
		assertEquals(2000, code(api("GET", "/api/v3/release_statuses/1", null)));
	}

	/**
	 * An update whose given child record fails is put back whole: the additional-field value it wrote (a request whose
	 * resolution is refused) and the child records written before the failing one (a workflow's statements given whole:
	 * one renamed and one added before one without its type) are as stored.
	 */
	@Test
	void failedUpdateIsPutBackWithItsAdditionalFieldsAndChildRecords() throws Exception {
		String request = "/api/v3/requests/" + add("requests", "{\"request\":{\"subject\":\"Slow login\",\"resolution\":{\"content\":\"Cache cleared\"}}}");
		String edit = "{\"request\":{\"subject\":\"Slow logon\",\"udf_fields\":{\"udf_char104\":\"AT-7\"},\"resolution\":{\"content\":{\"text\":\"Cache cleared\"}}}}";
		assertEquals(4001, code(api("PUT", request, new JSONObject(edit))));
		JSONObject stored = api("GET", request, null).getJSONObject("request");
		assertEquals("Slow login", stored.getString("subject"));
		assertTrue(stored.getJSONObject("udf_fields").isNull("udf_char104"));
		assertEquals("Cache cleared", stored.getJSONObject("resolution").getString("content"));

		long workflow = add("workflows", "{\"workflow\":{\"name\":\"Outages\",\"module\":{\"id\":3}}}");
		String statement = "{\"name\":\"%s\",\"module\":{\"id\":1},\"type\":{\"id\":6}}";
		long start = add("workflows/" + workflow + "/statements", "{\"statement\":" + String.format(statement, "Start") + "}");
		long end = add("workflows/" + workflow + "/statements", "{\"statement\":" + String.format(statement, "End") + "}");
		String update = "{\"workflow\":{\"description\":\"Reviewed\",\"statements\":[{\"id\":" + start + ",\"name\":\"Begin\"}," + String.format(statement, "Triage")
				+ ",{\"name\":\"Review\",\"module\":{\"id\":1}}]}}";
		assertEquals(4012, code(api("PUT", "/api/v3/workflows/" + workflow, new JSONObject(update))));
		JSONObject wf = api("GET", "/api/v3/workflows/" + workflow, null).getJSONObject("workflow");
		assertTrue(wf.isNull("description"));
		java.util.Set<String> statements = new java.util.TreeSet<>();
		for (Object s : wf.getJSONArray("statements")) {
			statements.add(((JSONObject) s).getLong("id") + ":" + ((JSONObject) s).getString("name"));
		}
		assertEquals(new java.util.TreeSet<>(java.util.List.of(start + ":Start", end + ":End")), statements);
	}

	/** Allowed values are read under the list's check (ReleaseAuthUtil refuses releases); a child's are its parent's records only. */
	@Test
	void allowedValuesAreReadAsTheList() throws Exception {
		assertEquals(4002, code(api("GET", "/api/v3/releases/allowed_values", null)));
		long request = add("requests", "{\"request\":{\"subject\":\"Fan noise\"}}");
		String worklog = "{\"request_worklog\":{\"owner\":{\"id\":1},\"description\":\"Fan cleaned\"}}";
		add("requests/9001/worklogs", worklog);
		add("requests/" + request + "/worklogs", worklog);
		assertEquals(1, api("GET", "/api/v3/requests/" + request + "/worklogs/allowed_values", null).getJSONArray("request_worklog").length());
	}

	/** Without a record id, a reference's allowed values are those of a new record (no parent record is read); an unknown field stays 4001. */
	@Test
	void allowedValuesOfANewRecord() throws Exception {
		assertEquals(7, api("GET", "/api/v3/changes/allowed_values/stage", null).getJSONArray("stage").length());
		assertEquals(2000, code(api("GET", "/api/v3/changes/allowed_values/status", null)));
		assertTrue(api("GET", "/api/v3/requests/allowed_values/status", null).getJSONArray("status").toString().contains("\"Open\""));
		assertEquals(2000, code(api("GET", "/api/v3/requests/allowed_values/template", null)));
		assertEquals(4001, code(api("GET", "/api/v3/requests/allowed_values/nosuch", null)));
	}

	/** The allowed values of a reference are narrowed by the referred handler (WFHandler: change workflows only). */
	@Test
	void allowedValuesAreNarrowedByTheReferredHandler() throws Exception {
		long change = add("changes", "{\"change\":{\"title\":\"Patch routers\"}}");
		JSONArray workflows = api("GET", "/api/v3/changes/" + change + "/allowed_values/workflow", null).getJSONArray("workflow");
		assertEquals(1, workflows.length());
		assertEquals("1", workflows.getJSONObject(0).getString("id"));
	}
}

/*
 * Drives the archived-request API end to end over HTTP against one fresh server that every test in
 * the class shares. The tests read data that ApiTestSupport.startFresh provides, the archived
 * request 9001 and its notification 9101, and they check cost formatting, tag order, recipient
 * lists, the description and resolution files, and the role check on the list.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.server.ApiTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Archived requests and their notifications over HTTP: ArchivedRequestHandler with ArcWorkOrderTransformer (costs, multi-select values, recipients). */
class ArchivedRequestHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		// The server starts once for the whole class, so records added by one test, such as the
		// posted archive requests, stay visible to the others.
		ApiTestSupport.startFresh();
	}

	@Test
	void listAndGet() throws Exception {
		JSONObject listed = api("GET", "/api/v3/archive_requests", null).getJSONArray("archive_requests").getJSONObject(0);
		// Costs come back as text with two decimal places, for example a stored 12.5 is returned
		// as "12.50".
		assertEquals("12.50", listed.getString("service_cost"));
		assertEquals("20.00", listed.getString("total_cost"));
		// a cost is rounded as written: 1.005 is a cent up, not the binary value just below it
		JSONObject costly = api("POST", "/api/v3/archive_requests", new JSONObject("{\"archive_request\":{\"subject\":\"Cost\",\"service_cost\":1.005}}"));
		assertEquals("1.01", costly.getJSONObject("archive_request").getString("service_cost"));
		// Tags keep the order they were stored in, so the list is compared as an ordered list, not
		// a set.
		assertEquals(new JSONArray("[\"printer\",\"floor2\"]").toList(), listed.getJSONArray("tags").toList());
		JSONObject got = api("GET", "/api/v3/archive_requests/9001", null).getJSONObject("archive_request");
		assertEquals(new JSONArray("[\"it@example.com\",\"desk@example.com\"]").toList(), got.getJSONArray("email_ids_to_notify").toList());
		// An unknown id is still answered with a JSON body, and the 404 is read from its
		// http_status field.
		assertEquals(404, api("GET", "/api/v3/archive_requests/424242", null).getInt("http_status"));
	}

	@Test
	void descriptionAndResolutionFromTheirFilesTagsAsGivenAndTheFullListForAdminsOnly() throws Exception {
		// The root dir is joined with no separator, so it must already end with one for the file
		// to land under archive.
		File desc = new File(SDDataManager.getInstance().getRootDir() + "archive/arcDescription/9/9001.html");
		desc.getParentFile().mkdirs();
		Files.writeString(desc.toPath(), "<p>Paper stuck in tray 2</p>\n");
		File reso = new File(SDDataManager.getInstance().getRootDir() + "archive/arcResolution/9/9001.html");
		reso.getParentFile().mkdirs();
		Files.writeString(reso.toPath(), "<p>Tray cleaned</p>\n");
		try {
			JSONObject got = api("GET", "/api/v3/archive_requests/9001", null).getJSONObject("archive_request");
			// The trailing newline written to the file is not part of the returned description, so
			// the text read back is trimmed.
			assertEquals("<p>Paper stuck in tray 2</p>", got.getString("description"));
			assertEquals("<p>Tray cleaned</p>", got.getString("resolution"));
		} finally {
			// The files are removed even when an assertion fails, so other tests read 9001 without
			// them.
			desc.delete();
			reso.delete();
		}
		JSONObject added = api("POST", "/api/v3/archive_requests", new JSONObject("{\"archive_request\":{\"subject\":\"VPN down\",\"tags\":[\"vpn\",\"remote\"]}}"));
		assertEquals(List.of("vpn", "remote"), added.getJSONObject("archive_request").getJSONArray("tags").toList());
		// a viewer of requests who is no SDAdmin reads single archived requests, not the full list
		DataObject role = DataAccess.constructDataObject();
		Row row = new Row("UserRoles");
		row.set("USERID", 1303L);
		row.set("ROLENAME", "ViewRequests");
		role.addRow(row);
		DataAccess.add(role);
		// The api.user.id property makes the following calls run as user 1303, who holds only the
		// ViewRequests role.
		System.setProperty("api.user.id", "1303");
		try {
			// Status code 4002 is the refusal of the full list for this non-admin user.
			assertEquals(4002, api("GET", "/api/v3/archive_requests", null).getJSONObject("response_status").getInt("status_code"));
		} finally {
			// Clearing the property in finally puts later calls back under the default user.
			System.clearProperty("api.user.id");
		}
	}

	@Test
	void recipientsOnlyOnASingleNotification() throws Exception {
		JSONObject one = api("GET", "/api/v3/archive_requests/9001/notifications/9101", null).getJSONObject("archive_notification");
		assertEquals(new JSONArray("[\"rita@example.com\"]").toList(), one.getJSONArray("email_to").toList());
		assertEquals(2, one.getJSONArray("email_cc").length());
		// List entries carry no email_to, so recipients appear only when a single notification is
		// fetched.
		assertFalse(api("GET", "/api/v3/archive_requests/9001/notifications", null).getJSONArray("archive_notifications").getJSONObject(0).has("email_to"));
	}
}

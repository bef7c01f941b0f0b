/*
 * Checks what happens to inline images in migrated PM task descriptions. Image sources under
 * /inlineimages are rewritten to zip:<entity>/<record id>/<n>.<ext>. The image files, read from
 * the folder named by the optood.files.dir system property, are packed into a zip whose path the
 * run returns as images_zip. The first test reads the seeded record 9501; the second adds a record
 * whose file name contains regex characters. All tests share one server started in @BeforeAll, so
 * the second test restarts it before and after its own run.
 */
package com.calvodex.servicedesk.optood.handlers;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Inline images of migrated records: rewritten to zip paths and bundled. */
class InlineImageMigrationHandlerTest {

	@BeforeAll
	static void fresh() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void rewritesInlineImagesToZipPathsAndBundlesTheFiles() throws Exception {
		Path dir = Files.createTempDirectory("optood");
		// Arbitrary bytes; the zip entry must return them byte for byte.
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
		Files.createDirectories(dir.resolve("inlineimages/WorkOrder"));
		Files.write(dir.resolve("inlineimages/WorkOrder/backup.png"), png);
		// The handler looks for image files under this folder. The property is JVM-wide, so it is
		// cleared in finally even when an assertion fails.
		System.setProperty("optood.files.dir", dir.toString());
		try {
			JSONObject run = call("POST", "/OPtoODMigrationServlet", "entity=pm_task");
			JSONObject task = api("GET", "/api/v3/od_pm_tasks/" + run.getJSONArray("migrated").getJSONObject(0).getLong("od_id"), null)
					.getJSONObject("od_pm_task");
			// a source without an image extension is left as it is and takes no number
			assertEquals("<p>Check the backup <img src=\"/inlineimages/WorkOrder/notes.txt\"> <img src=\"zip:pm_task/9501/0.png\"></p>", task.getString("description"));
			File zip = new File(run.getString("images_zip"));
			try (ZipFile z = new ZipFile(zip)) {
				// Numbering starts at 0 and counts only image sources, so backup.png, the only
				// image, becomes entry 0.png under pm_task/9501.
				assertArrayEquals(png, z.getInputStream(z.getEntry("pm_task/9501/0.png")).readAllBytes());
			}
			// The run leaves the zip on disk, so the test deletes it.
			zip.delete();
		} finally {
			System.clearProperty("optood.files.dir");
		}
	}

	@Test
	void sourceWithRegexCharactersIsRewritten() throws Exception {
		// The restart drops what the first test migrated, and the first migrated entry is then
		// expected to be the record added below.
		ApiTestSupport.startFresh();
		try {
			// The image file name scan(1).png contains parentheses, so the rewrite must treat the
			// source as literal text and not as a regex.
			long id = api("POST", "/api/v3/maintenance_requests", new JSONObject("{\"request_maintenance\":{\"subject\":\"Scan\",\"requester\":{\"id\":3},"
					+ "\"frequency\":\"once\",\"template\":{\"id\":1},\"description\":\"<p><img src=\\\"/inlineimages/WorkOrder/scan(1).png\\\"></p>\"}}"))
					.getJSONObject("response_status").getLong("id");
			JSONObject run = call("POST", "/OPtoODMigrationServlet", "entity=pm_task");
			JSONObject migrated = run.getJSONArray("migrated").getJSONObject(0);
			assertEquals(id, migrated.getLong("id"));
			assertEquals("<p><img src=\"zip:pm_task/" + id + "/0.png\"></p>", api("GET", "/api/v3/od_pm_tasks/" + migrated.getLong("od_id"), null)
					.getJSONObject("od_pm_task").getString("description"));
		} finally {
			// Restarts again so the record added here does not stay behind for other tests in this
			// class.
			ApiTestSupport.startFresh();
		}
	}
}

/*
 * Posts tabular rows with header-to-field mappings to /RequestImportServlet and checks the
 * requests that come out of them. importRows sends the input as a form field. The servlet's reply
 * reports how many rows were added and, per row, a result after the input cells. The created
 * requests are then looked up by subject through the v3 list API to see which mapped fields
 * arrived. The server is started once for the class, so each test searches for its own subject.
 */
package com.calvodex.servicedesk.imports;

import static com.calvodex.servicedesk.server.ApiTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Request import over /RequestImportServlet: rows mapped to request fields by RequestImportAgent, added through the v3 API. */
class RequestImportAgentTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	private static JSONObject importRows(JSONObject input) throws Exception {
		// The JSON goes as the input_data form field, URL-encoded in UTF-8 so that quotes and
		// brackets survive the form body.
		return call("POST", "/RequestImportServlet", "input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8));
	}

	@Test
	void importsRowsAsRequests() throws Exception {
		// Mapping keys are request field names and values are header names. The second row is
		// shorter than the headers, with only four cells.
		JSONObject out = importRows(new JSONObject()
				.put("headers", new JSONArray("[\"Title\",\"Raised by\",\"Created\",\"Tech\",\"Text\",\"State\",\"Tag\"]"))
				.put("rows", new JSONArray("[[\"Printer jammed\",\"System\",\"2026-12-01 10:00\",\"Admin\",\"Tray 2\",\"Resolved\",\"AT-9\"],[\"VPN down\",\"Nobody Known\",\"\",\"\"]]"))
				.put("mappings", new JSONObject("{\"subject\":\"Title\",\"requester\":\"Raised by\",\"created_time\":\"Created\",\"technician\":\"Tech\",\"description\":\"Text\",\"status\":\"State\",\"udf_char104\":\"Tag\"}")));
		JSONObject result = out.getJSONObject("import_result");
		// Only the first row becomes a request, because the second has an unknown requester.
		assertEquals(1, result.getInt("added"));
		// The row result is read at index 7, the cell after the first row's seven input values.
		assertEquals("success", result.getJSONArray("rows").getJSONArray(0).getString(7));
		// an unknown requester is kept in the input (not dropped like other unknown references) and fails the row
		assertTrue(result.getJSONArray("rows").getJSONArray(1).getString(5).contains("user"));
		JSONObject request = ApiTestSupport.api("GET", "/api/v3/requests", new JSONObject("{\"list_info\":{\"search_fields\":{\"subject\":\"Printer jammed\"}}}"))
				.getJSONArray("requests").getJSONObject(0);
		assertEquals("System", request.getJSONObject("requester").getString("name"));
		// fields of the default template, additional ones too, are imported
		assertEquals("Tray 2 Resolved AT-9", request.getString("description") + " " + request.getJSONObject("status").getString("name") + " " + request.getJSONObject("udf_fields").getString("udf_char104"));
		// technician is not a field of the default template: left out of the import
		assertTrue(request.isNull("technician"));
	}

	@Test
	void importsAFieldAddedThroughTheApiAndPlacedOnTheDefaultTemplate() throws Exception {
		// The new field is not on the default template yet, so the next call places it there.
		ApiTestSupport.api("POST", "/api/v3/udf_fields", new JSONObject("{\"udf_field\":{\"name\":\"udf_dept\",\"display_name\":\"Dept\",\"field_type\":\"Single Line\",\"category\":{\"id\":1}}}"));
		// The layout names the field udf_fields.udf_dept, while the import mapping below uses the
		// bare name udf_dept.
		ApiTestSupport.api("PUT", "/api/v3/request_templates/1", new JSONObject("{\"request_template\":{\"layouts\":[{\"name\":\"technician_layout\",\"sections\":[{\"name\":\"S\",\"fields\":[{\"name\":\"subject\"},{\"name\":\"udf_fields.udf_dept\"}]}]}]}}"));
		importRows(new JSONObject("{\"headers\":[\"Title\",\"Dept\"],\"rows\":[[\"Desk move\",\"Finance\"]],\"mappings\":{\"subject\":\"Title\",\"udf_dept\":\"Dept\"}}"));
		JSONObject request = ApiTestSupport.api("GET", "/api/v3/requests", new JSONObject("{\"list_info\":{\"search_fields\":{\"subject\":\"Desk move\"}}}"))
				.getJSONArray("requests").getJSONObject(0);
		assertEquals("Finance", request.getJSONObject("udf_fields").getString("udf_dept"));
	}

	@Test
	void refusesInputWithoutMappings() throws Exception {
		JSONObject out = importRows(new JSONObject("{\"headers\":[\"Title\"],\"rows\":[[\"A\"]]}"));
		// Input with no mappings is refused with HTTP 400, and no rows are imported.
		assertEquals(400, out.getInt("http_status"));
	}
}

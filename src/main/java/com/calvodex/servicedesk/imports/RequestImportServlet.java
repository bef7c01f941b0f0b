/*
 * doPost parses input_data, checks that headers, rows and mappings are present, sets the import
 * user on the thread and hands the arrays to importRows. importRows turns the mappings into
 * Properties for RequestImportAgent and writes a header row. For each row it builds the input,
 * strips keys the entity does not define, adds the request and has the agent append the outcome.
 * The finished sheet is read back as JSON arrays, together with the added and failed counts.
 */
package com.calvodex.servicedesk.imports;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.servicedesk.server.ServerSettings;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request import over HTTP (POST, input_data {"headers": [...], "rows": [[...], ...], "mappings":
 * {"<request field>": "<header>"}}). Each row becomes request input through RequestImportAgent and
 * is added through the v3 API as an import by the caller (setting api.user.id); the agent writes
 * each row's outcome to the result sheet, which is answered as "import_result".
 */
public class RequestImportServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(RequestImportServlet.class.getName());
	private static final String PATH = "/api/v3/requests";

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		JSONObject out;
		int status = HttpServletResponse.SC_OK;
		try {
			String raw = req.getParameter("input_data");
			// A missing parameter parses as {} and then fails the check below with 400.
			JSONObject input = new JSONObject(raw == null ? "{}" : raw);
			JSONArray headers = input.optJSONArray("headers"), rows = input.optJSONArray("rows");
			JSONObject mappings = input.optJSONObject("mappings");
			if (headers == null || rows == null || mappings == null || mappings.isEmpty()) {
				throw new IllegalArgumentException("headers, rows and mappings are required");
			}
			// Without the setting, user id 1 is used.
			Long userId = ServerSettings.getLong("api.user.id", 1L);
			MDHThreadLocal.setUserId(userId);
			out = new JSONObject().put("import_result", importRows(headers, rows, mappings, userId));
		} catch (JSONException | IllegalArgumentException e) {
			out = new JSONObject().put("response_status", new JSONObject().put("status", "failed").put("message", e.getMessage()));
			status = HttpServletResponse.SC_BAD_REQUEST;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Request import failed", e);
			out = new JSONObject().put("response_status", new JSONObject().put("status", "failed").put("message", String.valueOf(e.getMessage())));
			status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}
		resp.setStatus(status);
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().write(out.toString());
	}

	/** Adds one request per row and answers the result sheet: the row's cells, then status and message. */
	static JSONObject importRows(JSONArray headers, JSONArray rows, JSONObject mappings, Long userId) throws Exception {
		RequestImportAgent agent = new RequestImportAgent("request");
		Entity entity = Entity.getByName("request");
		// Header values are kept as they are, while mapping values are strings. A numeric header
		// therefore never matches a mapping through indexOf.
		Vector<Object> headerVector = new Vector<>(headers.toList());
		Properties props = new Properties();
		for (String field : mappings.keySet()) {
			props.setProperty(field, mappings.getString(field));
		}
		// The workbook writes to a buffer that is never read; the sheet only serves as the row
		// store read back below.
		WritableWorkbook book = Workbook.createWorkbook(new ByteArrayOutputStream());
		WritableSheet sheet = book.createSheet("Result", 0);
		for (int c = 0; c < headerVector.size(); c++) {
			sheet.addCell(new Label(c, 0, String.valueOf(headerVector.get(c))));
		}
		sheet.addCell(new Label(headerVector.size(), 0, "Status"));
		sheet.addCell(new Label(headerVector.size() + 1, 0, "Message"));
		int added = 0;
		for (int r = 0; r < rows.length(); r++) {
			// A row that is not an array throws JSONException here, before the per-row try, which
			// ends the whole import with 400.
			Vector<Object> rowData = new Vector<>(rows.getJSONArray(r).toList());
			JSONObject response = new JSONObject();
			try {
				JSONObject request = agent.getInputData(null, null, entity, props, headerVector, rowData, PATH);
				// keys the request form does not define (dates the agent resets, short description) stay out
				for (String key : request.keySet().toArray(new String[0])) {
					if (entity.getFieldByName(key) == null) {
						request.remove(key);
					}
				}
				APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request", PATH, new JSONObject().put("request", request), userId, false, false, false, true, null, false, true);
				if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
					response.put("entityID", apiRequest.entityId).put("status", "success");
					added++;
				} else {
					Message failure = apiRequest.er == null ? null : apiRequest.er.getFirstFailure();
					// The text comes from the first failure: its message, plus ": " and the field
					// name when it names a field.
					response.put("status", "failed").put("message", failure == null ? "not added" : failure.getMessage() + (failure.getField() == null ? "" : ": " + failure.getField()));
				}
			} catch (Exception e) {
				// Any error in one row, such as an unreadable date, marks only that row as failed.
				response.put("status", "failed").put("message", String.valueOf(e.getMessage()));
			}
			agent.insertResults(headerVector, rowData, response, sheet);
		}
		JSONArray result = new JSONArray();
		// Row 0 is the header written above, so reading starts at 1, and each row gives every
		// column's contents.
		for (int r = 1; r < sheet.getRows(); r++) {
			JSONArray cells = new JSONArray();
			for (int c = 0; c < sheet.getColumns(); c++) {
				cells.put(sheet.getCell(c, r).getContents());
			}
			result.put(cells);
		}
		book.write();
		book.close();
		// For example, 5 rows with 3 added answer added 3 and failed 2.
		return new JSONObject().put("added", added).put("failed", rows.length() - added).put("rows", result);
	}
}

/*
 * Exposes one v2 executor as an HTTP endpoint. Each request picks an operation name, parses
 * input_data and builds an SDPAPIForm from the fixed entity and the configured user. It then runs
 * a fresh executor made by the factory. The executor's JSON reply is written back with an HTTP
 * status taken from its response_status entries, or a failure object is written when parsing or
 * execution throws.
 */
package com.calvodex.servicedesk.server;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.io.IOException;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves one v2-style module executor (SDPAPIV2ModuleExecutor) over HTTP at an API path, e.g.
 * /api/v3/sms_configurations. The operation is the OPERATION_NAME parameter, else GET_ALL for GET,
 * add for POST and update for PUT; input_data (JSON) is the input. The caller is the setting
 * api.user.id. The answer is the executor's reply; an "error" status in it gives HTTP 400.
 */
public class ModuleExecutorServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(ModuleExecutorServlet.class.getName());
	private final String entity;
	/**
	 * The factory is called once per request, so every request gets its own executor instance.
	 */
	private final Function<SDPAPIForm, SDPAPIV2ModuleExecutor> executorFactory;

	public ModuleExecutorServlet(String entity, Function<SDPAPIForm, SDPAPIV2ModuleExecutor> executorFactory) {
		this.entity = entity;
		this.executorFactory = executorFactory;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String operation = req.getParameter("OPERATION_NAME");
		// An explicit OPERATION_NAME takes priority over the HTTP method, so a GET can run any
		// named operation. DELETE without that parameter is refused with 405.
		if (operation == null) {
			switch (req.getMethod().toUpperCase()) {
				case "GET": operation = "GET_ALL"; break;
				case "POST": operation = "add"; break;
				case "PUT": operation = "update"; break;
				default:
					resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
					return;
			}
		}
		Long userId = ServerSettings.getLong("api.user.id", 1L);
		JSONObject out;
		int status = HttpServletResponse.SC_OK;
		try {
			String raw = req.getParameter("input_data");
			// Missing or blank input_data becomes an empty object rather than null.
			JSONObject input = raw == null || raw.isBlank() ? new JSONObject() : new JSONObject(raw);
			// The executor runs with the configured user set as the thread-local user.
			MDHThreadLocal.setUserId(userId);
			out = executorFactory.apply(new SDPAPIForm(entity, operation, userId, input)).execute();
			JSONArray statuses = out.optJSONArray("response_status");
			// Any entry whose status is not exactly "success" makes the response HTTP 400. For
			// example, [{status: success}, {status: failed}] gives 400, and a missing array keeps
			// 200.
			for (int i = 0; statuses != null && i < statuses.length(); i++) {
				if (!"success".equals(statuses.getJSONObject(i).optString("status"))) {
					status = HttpServletResponse.SC_BAD_REQUEST;
				}
			}
		} catch (JSONException e) {
			// Malformed input_data is treated as a client error: 400 with a failed status entry.
			out = failure("input_data is not valid JSON");
			status = HttpServletResponse.SC_BAD_REQUEST;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Operation " + operation + " of " + entity + " failed", e);
			// String.valueOf turns a null exception message into the text "null", so the message
			// key is still written.
			out = failure(String.valueOf(e.getMessage()));
			status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}
		resp.setStatus(status);
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().write(out.toString());
	}

	/**
	 * Builds the same response_status array shape the executor replies are read with, so clients
	 * read failures the same way on every path.
	 */
	private static JSONObject failure(String message) {
		return new JSONObject().put("response_status", new JSONArray().put(new JSONObject().put("status", "failed").put("message", message)));
	}
}

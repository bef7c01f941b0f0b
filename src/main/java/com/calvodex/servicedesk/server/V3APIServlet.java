package com.calvodex.servicedesk.server;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The v3 API over HTTP: /api/v3/{entity path}[/{id}][/{child path}[/{id}]][/{convenience operation}].
 * GET reads a record or a list (input_data {"list_info": {...}}), POST adds, PUT updates, DELETE deletes.
 * input_data comes as a form or query parameter (or as a JSON request body). The answer is the JSON of the
 * entity's response with response_status; a failure gives the failure's status code as HTTP 400/403/404.
 * The calling user and roles come from the settings api.user.id and api.user.roles ("*" is every role).
 */
public class V3APIServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(V3APIServlet.class.getName());

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String method = req.getMethod().toUpperCase();
		// HEAD, OPTIONS and other methods get 405 before any parsing.
		if (!"GET".equals(method) && !"POST".equals(method) && !"PUT".equals(method) && !"DELETE".equals(method)) {
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}
		JSONObject out;
		int httpStatus;
		try {
			// The request is built first because the user id to set is taken from it.
			APIRequest apiRequest = toAPIRequest(req, EntityOperation.fromHttpMethod(method));
			MDHThreadLocal.setUserId(apiRequest.userId);
			apiRequest.getAPIHandler().handleAPICall(apiRequest);
			EntityOrRelationshipResponse er = apiRequest.er;
			out = er.getResultJSON(apiRequest.operation);
			Message failure = er.getFirstFailure();
			// A call that ran but recorded a failure still returns its result JSON, only with a
			// different status. For example, failure code 4007 gives 404.
			httpStatus = failure == null ? HttpServletResponse.SC_OK : httpStatusOf(failure.getErrorCode());
		} catch (SDPAPIException e) {
			// API exceptions raised while parsing the URL or input, or by the handler, become one
			// failure entry with their own code.
			out = new JSONObject().put("response_status", new EntityMessages().addFailure(e).toJSON());
			httpStatus = httpStatusOf(e.getErrorCode());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "v3 API call failed: " + req.getRequestURI(), e);
			// Unexpected exceptions are reported with code 4000 in the body but HTTP 500, not the
			// 400 that httpStatusOf would give for 4000.
			out = new JSONObject().put("response_status", new EntityMessages().addFailure(4000, String.valueOf(e.getMessage()), null).toJSON());
			httpStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		} finally {
			APIContext.clear();
			// the caller is not left on the pooled thread for the next (e.g. notification) request
			MDHThreadLocal.setUserId(null);
		}
		resp.setStatus(httpStatus);
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().write(out.toString());
	}

	/** The request the HTTP call stands for. */
	protected APIRequest toAPIRequest(HttpServletRequest req, EntityOperation operation) throws Exception {
		// The context path is removed so the locator gets the path from /api/v3 on.
		String path = req.getRequestURI().substring(req.getContextPath().length());
		URIParseResult uri = EntityLocator.getURIParseResult(path);
		if (uri.entity.isInternal()) {
			// reached only by the program's own calls (a vendor's platform-AI configuration: clients go through the vendor)
			throw new SDPAPIException("sdp.api.invalid.url", new Object[]{uri.entity.getPath()}, 4007, uri.entity.getPath());
		}
		// The parsed URI is kept in APIContext before the input is read, and service clears it in
		// finally.
		APIContext.setURIContext(uri);
		JSONObject input = readInputData(req);
		InputData inputData;
		// Only a plain list GET (no id and no convenience operation) takes list_info. For example,
		// {"list_info": {...}, "stage": "x"} gives list settings from list_info, and stage is
		// copied into the input JSON.
		if (operation == EntityOperation.GET && uri.entityId == null && uri.convenienceOperationName == null) {
			inputData = new InputData(uri.entity, input == null ? null : input.optJSONObject("list_info"));
			// other top-level keys are list parameters a handler may read (e.g. "stage" of release downtimes)
			for (String key : input == null ? java.util.Collections.<String>emptySet() : input.keySet()) {
				if (!"list_info".equals(key)) {
					inputData.getInputJSON().put(key, input.get(key));
				}
			}
		} else {
			// an operation the entity names under "input_operations" (PUT /workflows/{id}/invalidate) reads optional keys of an input that may be left out
			JSONArray inputOperations = uri.entity.getMeta().optJSONArray("input_operations");
			// The empty object is used only when nothing was sent and the operation is listed.
			// Otherwise a null input passes through, and an input that was sent is used as it is.
			boolean emptyInput = input == null && inputOperations != null && inputOperations.toList().contains(uri.convenienceOperationName);
			inputData = new InputData(emptyInput ? new JSONObject() : input, uri.entity, uri.entityId);
		}
		// Every GET, including a read by id, gets an empty ListInfo when none was built, so
		// listInfoObj is never null on a GET.
		if (operation == EntityOperation.GET && inputData.listInfoObj == null) {
			inputData.listInfoObj = new com.calvodex.sdpod.v3api.ListInfo();
		}
		// The user id comes from the setting on every request, defaulting to 1, not from anything
		// the caller sends.
		APIRequest apiRequest = APIRequest.getInstance(inputData, uri.navigationInfo, false, operation, false, ServerSettings.getLong("api.user.id", 1L));
		apiRequest.convenienceOperationName = uri.convenienceOperationName;
		apiRequest.convenienceOperationParam = uri.convenienceOperationParam;
		apiRequest.firstTokenInPath = uri.firstTokenInPath;
		// the path under the API root ("/archive_requests"), as internal calls give it
		apiRequest.reqPath = path.substring(req.getServletPath().length());
		apiRequest.requestPolicy.fromClient = true;
		// Roles are split on commas and the spaces around them. For example, "a, b ,c" gives a, b
		// and c, and the default "*" stays one role.
		apiRequest.setRoles(ServerSettings.get("api.user.roles", "*").split("\\s*,\\s*"));
		// A mutable copy of the parameter map is handed over, so the request's own map is not
		// touched.
		Map<String, String[]> params = new HashMap<>(req.getParameterMap());
		apiRequest.setParameters(params);
		return apiRequest;
	}

	/** input_data from the parameter, else from a JSON body; null when nothing was sent. */
	protected JSONObject readInputData(HttpServletRequest req) throws IOException, SDPAPIException {
		String raw = req.getParameter("input_data");
		// The body is read only when no input_data parameter exists and the content type starts
		// with application/json, so "application/json; charset=UTF-8" qualifies. The bytes are
		// decoded as UTF-8.
		if (raw == null && req.getContentType() != null && req.getContentType().startsWith("application/json")) {
			raw = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (!raw.isBlank()) {
				JSONObject body = parse(raw);
				// A body wrapped as {"input_data": {...}} is unwrapped. Any other object is taken
				// whole as the input.
				return body.optJSONObject("input_data") != null ? body.getJSONObject("input_data") : body;
			}
		}
		// A blank parameter or body yields null, which toAPIRequest treats as no input.
		return raw == null || raw.isBlank() ? null : parse(raw);
	}

	private static JSONObject parse(String raw) throws SDPAPIException {
		try {
			return new JSONObject(raw);
		} catch (JSONException e) {
			// Bad JSON becomes API code 4001, which httpStatusOf maps to 400.
			throw new SDPAPIException("sdp.api.invalid.input", 4001, "input_data");
		}
	}

	/** HTTP status of an API status code: 4002/4005 forbidden, 4007 not found, 7001 forbidden, other 4xxx bad request. */
	static int httpStatusOf(int code) {
		switch (code) {
			case 4002:
			case 4005:
			case 7001:
				return HttpServletResponse.SC_FORBIDDEN;
			case 4007:
				return HttpServletResponse.SC_NOT_FOUND;
			// 4004 alone gives 500. Codes outside 4000–4999, for example 7002, fall to the default
			// and give 200.
			case 4004:
				return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			default:
				return code >= 4000 && code < 5000 ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_OK;
		}
	}
}

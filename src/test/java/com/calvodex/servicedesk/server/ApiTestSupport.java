package com.calvodex.servicedesk.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Test support: starts the program's server once per test run on a free port of 127.0.0.1, resets the
 * store to the shipped data file, and calls the server over HTTP the way a client does.
 */
public final class ApiTestSupport {

	private ApiTestSupport() {
	}

	/** Starts the server once, then reloads the shipped data so each test class begins from it. */
	public static synchronized void startFresh() throws Exception {
		// A negative port means the server has not been started; start(0) is given 0, and each
		// later call reads getPort for the actual port.
		if (ServiceDeskServer.getPort() < 0) {
			ServiceDeskServer.start(0);
		} else {
			ServiceDeskServer.loadData();
		}
	}

	/** Calls a v3 API path (e.g. "/api/v3/priorities") with input_data; the answer carries "http_status". */
	public static JSONObject api(String method, String path, JSONObject inputData) throws IOException {
		// A null input sends no form, so a GET gets no query string and other methods get no body.
		return call(method, path, inputData == null ? null : "input_data=" + URLEncoder.encode(inputData.toString(), StandardCharsets.UTF_8));
	}

	/** The v3 API status code of an answer (its response_status). */
	public static int code(JSONObject answer) {
		return answer.getJSONObject("response_status").getInt("status_code");
	}

	/** Calls any path with a form-encoded body (or query string for GET); the answer carries "http_status". */
	public static JSONObject call(String method, String path, String form) throws IOException {
		// The form is joined with & when the path already has a query: "/x?a=1" with "b=2" gives
		// "/x?a=1&b=2".
		String query = form != null && "GET".equals(method) ? (path.contains("?") ? "&" : "?") + form : "";
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ServiceDeskServer.getPort() + path + query).openConnection();
		c.setRequestMethod(method);
		// The body is written before getResponseCode, because the request is sent when the
		// response is first read.
		if (form != null && !"GET".equals(method)) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		// HttpURLConnection throws on getInputStream for codes of 400 and up, so those codes read
		// the error stream, which can be null and then yields an empty body.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		// A body that is not a JSON object is kept under "body"; code would throw on such an
		// answer because it has no response_status.
		JSONObject out = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject().put("body", body);
		return out.put("http_status", status);
	}
}

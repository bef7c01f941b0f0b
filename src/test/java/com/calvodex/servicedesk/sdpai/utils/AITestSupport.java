/*
 * Starts the server with server.home pointing at a temporary folder when none is set, and sends
 * form-encoded calls to the AI servlet. startFresh must run before servlet, because servlet relies
 * on the port of the started server.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.servicedesk.server.ApiTestSupport;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/** Starts the server with its Zia files (server.home) in a temporary folder and calls the AI servlet. */
public final class AITestSupport {

	private AITestSupport() {
	}

	/**
	 * Synchronized, and the property is set only when it is absent, so every AI test class in one
	 * run shares the first home folder.
	 */
	public static synchronized void startFresh() throws Exception {
		if (System.getProperty("server.home") == null) {
			System.setProperty("server.home", Files.createTempDirectory("sdp-home").toString());
		}
		ApiTestSupport.startFresh();
	}

	/** Calls /AIAjaxServlet with the form fields given as name, value pairs. */
	public static JSONObject servlet(String method, String... nameValues) throws Exception {
		StringBuilder form = new StringBuilder();
		// Fields are taken in pairs while i + 1 < length, so a trailing name without a value is
		// dropped. Values are URL-encoded and names are not: ("action", "a b") becomes
		// "action=a+b".
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			form.append(form.length() == 0 ? "" : "&").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
		}
		return ApiTestSupport.call(method, "/AIAjaxServlet", form.toString());
	}
}

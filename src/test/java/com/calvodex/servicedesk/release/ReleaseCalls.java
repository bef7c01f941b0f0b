/*
 * Helpers for the release tests. call prefixes the path with /api/v3 and parses the input text to
 * JSON, passing null through as null. message returns the first entry of response_status.messages.
 * asSystemUser runs the given calls with the api.user.id system property set to the system user's
 * id.
 */
package com.calvodex.servicedesk.release;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.server.ApiTestSupport;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/** Release test calls: v3 API calls with input_data given as text, made as the API user or as the system user. */
public final class ReleaseCalls {

	private ReleaseCalls() {
	}

	/**
	 * inputData must be valid JSON text or null; invalid text makes the JSONObject constructor
	 * throw.
	 */
	public static JSONObject call(String method, String path, String inputData) throws Exception {
		return ApiTestSupport.api(method, "/api/v3" + path, inputData == null ? null : new JSONObject(inputData));
	}

	/**
	 * Throws if the response has no response_status or an empty messages array.
	 */
	public static JSONObject message(JSONObject response) {
		return response.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
	}

	/** Runs the calls as the system user (the user the server acts as in jobs and workflows). */
	public static <T> T asSystemUser(Callable<T> calls) throws Exception {
		// The property is JVM-wide. It is cleared in finally, even when the calls throw, so later
		// calls run as the API user again.
		System.setProperty("api.user.id", String.valueOf(ServiceDeskUtil.getInstance().getSystemUser()));
		try {
			return calls.call();
		} finally {
			System.clearProperty("api.user.id");
		}
	}
}

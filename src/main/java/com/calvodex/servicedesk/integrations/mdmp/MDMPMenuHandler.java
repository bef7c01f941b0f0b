/*
 * Fetches request menus from the device management server through MDMSDPUtil, and builds the
 * return address added to links into that server's pages.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Request menus offered by the integrated device management server
 * (GET /api/v1/sdp/menus answers {"items": [...]}).
 */
public class MDMPMenuHandler {
	private static MDMPMenuHandler instance = null;

	public static synchronized MDMPMenuHandler getInstance() {
		if (instance == null) {
			instance = new MDMPMenuHandler();
		}
		return instance;
	}

	/** {"items": [...]} from the server, or {"error": true, ...} when they cannot be had. */
	public JSONObject getMenusFromMDM() {
		JSONObject answer = MDMSDPUtil.getInstance().callMDM("/api/v1/sdp/menus");
		// Error answers from callMDM pass through unchanged. A successful answer without an
		// "items" array becomes an error too, so callers only need to check "error".
		if (!answer.optBoolean("error", false) && answer.optJSONArray("items") == null) {
			return new JSONObject().put("error", true).put("message", "no items in answer");
		}
		return answer;
	}

	/** Appends to the server's page URL where to come back to: this program's address and page. */
	public void setMDMPURLParams(HttpServletRequest request, HttpServletResponse response, StringBuffer mdmPageUrl) {
		String back = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
		mdmPageUrl.append(mdmPageUrl.indexOf("?") >= 0 ? '&' : '?')
				.append("from=sdp&sdpurl=").append(URLEncoder.encode(back, StandardCharsets.UTF_8));
	}
}

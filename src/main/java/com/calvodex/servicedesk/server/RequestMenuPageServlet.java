/*
 * Renders a menu page from request attributes set by the forwarding action. It writes a script tag
 * carrying the request's CSP nonce that declares SDPJson and menuID, followed by the stored HTML
 * as it is.
 */
package com.calvodex.servicedesk.server;

import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The page of a custom request menu (the SDPHTMLExecutor's "default" forward): the request's JSON as the
 * script variable SDPJson, then the menu's HTML (request attribute htmldata). A refused menu has no page.
 */
public class RequestMenuPageServlet extends HttpServlet {

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html;charset=UTF-8");
		Object html = request.getAttribute("htmldata");
		// Without htmldata, the response stays empty with only the content type set.
		if (html == null) {
			return;
		}
		PrintWriter out = response.getWriter();
		// Replacing "</" with "<\/" stops a "</script>" inside the JSON from closing the script
		// early. For example, "</b>" becomes "<\/b>", which reads the same in JavaScript. The
		// nonce is the one kept on this request.
		out.write("<script nonce=\"" + SecurityUtil.getInstance().getCSPNonce(request) + "\">var SDPJson = "
				+ String.valueOf(request.getAttribute("SDPJson")).replace("</", "<\\/") + "; var menuID = \"" + request.getAttribute("menuID") + "\";</script>\n");
		out.write(html.toString());
	}
}

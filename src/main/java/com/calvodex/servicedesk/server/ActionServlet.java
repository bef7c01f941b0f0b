/*
 * Dispatches *.do requests to ActionMapping objects registered by exact servlet path. Each action
 * runs inside runAsApiUser, so the thread-local user is set for the action and cleared afterwards.
 * Mappings are added through the chainable add. runAsApiUser is also used by other servlets to
 * wrap their work the same way.
 */
package com.calvodex.servicedesk.server;

import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Serves the web actions (*.do): finds the action mapping of the request's path and performs it. */
public class ActionServlet extends HttpServlet {
	/**
	 * The map is keyed by path, so a second mapping with the same path replaces the first. A
	 * concurrent map allows adds while requests are being served.
	 */
	private final Map<String, ActionMapping> mappings = new ConcurrentHashMap<>();

	public ActionServlet add(ActionMapping mapping) {
		mappings.put(mapping.getPath(), mapping);
		return this;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The lookup uses only the servlet path, for example /ChangeAction.do. The query string
		// plays no part.
		ActionMapping mapping = mappings.get(request.getServletPath());
		if (mapping == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No action " + request.getServletPath());
			return;
		}
		runAsApiUser(() -> mapping.perform(request, response));
	}

	/** A servlet's work for a request. */
	public interface Work {
		void run() throws ServletException, IOException;
	}

	/** Runs the work as the calling user (the setting api.user.id, as for the v3 API); the user is cleared when it ends. */
	public static void runAsApiUser(Work work) throws ServletException, IOException {
		// The id is read on every call, so a changed system property applies to the next request.
		// A non-numeric setting throws NumberFormatException before the work runs.
		com.calvodex.mdh.MDHThreadLocal.setUserId(ServerSettings.getLong("api.user.id", 1L));
		try {
			work.run();
		} finally {
			// not left on the pooled thread for the next request
			com.calvodex.mdh.MDHThreadLocal.setUserId(null);
		}
	}
}

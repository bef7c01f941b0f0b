/*
 * Sends raw GET requests to /SolutionAction.do on the running server with redirects turned off, so
 * the status and Location header of the first response can be read. One test covers both id
 * parameters, the PORTALID pass-through and a request with no parameters.
 */
package com.calvodex.servicedesk.kbase.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.servicedesk.server.ApiTestSupport;
import com.calvodex.servicedesk.server.ServiceDeskServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /SolutionAction.do redirects to the solution's page. */
class SolutionActionTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	private static HttpURLConnection get(String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ServiceDeskServer.getPort() + "/SolutionAction.do" + query).openConnection();
		// Without this, HttpURLConnection would follow the 302 and report the target page instead.
		c.setInstanceFollowRedirects(false);
		return c;
	}

	@Test
	void redirectsWithEncodedIdAndPortalPreferringSolutionId() throws Exception {
		// solutionID is chosen over solID when both are present, and its %26 stays encoded in the
		// Location.
		HttpURLConnection c = get("?solutionID=12%26x&solID=99&PORTALID=7");
		assertEquals(302, c.getResponseCode());
		assertEquals("/ui/solutions?entity_id=12%26x&mode=detail&PORTALID=7", new URL(c.getHeaderField("Location")).getFile());
		// solID alone is used as the entity id, and no PORTALID is added when none was sent.
		assertEquals("/ui/solutions?entity_id=99&mode=detail", new URL(get("?solID=99").getHeaderField("Location")).getFile());
		// Without any id there is no redirect: status 200 and no Location header.
		HttpURLConnection none = get("");
		assertEquals(200, none.getResponseCode());
		assertNull(none.getHeaderField("Location"));
	}
}

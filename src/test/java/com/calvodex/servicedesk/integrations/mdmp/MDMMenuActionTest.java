/*
 * Tests the fetchMDMMenus action against a local HttpServer on a free port that answers every path
 * under /api/v1/sdp/. A path ending in serverinfo returns the current build field, and any other
 * path returns one menu item. The server replies 401 unless the Authorization header equals key-1,
 * so the saved api_key decides success. configure saves the Mobile Device Manager Plus service
 * details that the action then reads. The second test changes the shared build field and restores
 * it in finally.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import static com.calvodex.servicedesk.server.ApiTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.server.ApiTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /MDMMenuAction.do?actionToCall=fetchMDMMenus against a device management server (here a local stand-in). */
class MDMMenuActionTest {
	private static HttpServer mdm;
	/**
	 * Build number reported by serverinfo. It is read on the server's handler thread and lowered
	 * for a while by one test.
	 */
	private static long build = 102000L;

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
		// Port 0 lets the system pick a free port; configure reads it back through getAddress.
		mdm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mdm.createContext("/api/v1/sdp/", ex -> {
			boolean keyOk = "key-1".equals(ex.getRequestHeaders().getFirst("Authorization"));
			String body = ex.getRequestURI().getPath().endsWith("serverinfo") ? new JSONObject().put("build_number", build).toString()
					: "{\"items\":[{\"name\":\"Lock device\"}]}";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The body is written even with a 401, so the action gets a response either way. The
			// declared length is the UTF-8 byte count.
			ex.sendResponseHeaders(keyOk ? 200 : 401, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		mdm.start();
	}

	@AfterAll
	static void stop() {
		mdm.stop(0);
	}

	private static void configure(String key) throws Exception {
		JSONObject config = new JSONObject().put("protocol", "http").put("server", "127.0.0.1").put("port", mdm.getAddress().getPort()).put("api_key", key);
		IntegrationUtil.getInstance().saveServiceDetails(new JSONObject().put("name", "Mobile Device Manager Plus").put("configuration", config), null);
	}

	private static JSONObject menus() throws Exception {
		return call("GET", "/MDMMenuAction.do", "actionToCall=fetchMDMMenus");
	}

	@Test
	void menusAreFetchedFromTheConfiguredServer() throws Exception {
		configure("key-1");
		JSONObject result = menus();
		assertEquals("success", result.getJSONObject("response_status").getString("status"));
		assertEquals("Lock device", result.getJSONArray("items").getJSONObject(0).getString("name"));
	}

	@Test
	void unreachableServerWrongKeyOldBuildAndMissingActionAreReported() throws Exception {
		// With the service deleted there is no configured server, and the action is expected to
		// report that it cannot connect.
		IntegrationUtil.getInstance().deleteService(IntegrationUtil.getInstance().getServiceID("Mobile Device Manager Plus"));
		assertTrue(menus().getJSONObject("response_status").getString("messages").contains("Unable to connect"));
		configure("wrong");
		assertEquals("failure", menus().getJSONObject("response_status").getString("status"));
		configure("key-1");
		build = 100000L;
		try {
			// The reported build is lowered to 100000 and the reply is expected to mention 101900.
			// finally restores 102000 so the other test still sees the normal build whatever order
			// the tests run in.
			assertTrue(menus().getJSONObject("response_status").getString("messages").contains("101900"));
		} finally {
			build = 102000L;
		}
		// No actionToCall parameter at all: the call is expected to end with HTTP status 500.
		assertEquals(500, call("GET", "/MDMMenuAction.do", null).getInt("http_status"));
	}
}

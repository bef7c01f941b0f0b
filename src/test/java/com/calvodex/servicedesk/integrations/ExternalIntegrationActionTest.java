/*
 * Drives /ExternalIntegrationAction.do over HTTP after start writes a custom integrations file
 * that maps the service name acme to the nested Plugin class. start also points user.dir at a run
 * directory whose sibling integration/conf holds that file. start must run before any call, and
 * restore puts user.dir back after all tests. Each test reads only the body of the response that
 * ApiTestSupport.call returns: a short outcome word followed by a UI path.
 */
package com.calvodex.servicedesk.integrations;

import static com.calvodex.servicedesk.server.ApiTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /ExternalIntegrationAction.do: a plugin registered in AppIntegrations_Handler_Custom.xml checks the
 * user through PluginHandler; other callbacks fall through to their own checks.
 */
class ExternalIntegrationActionTest {
	/**
	 * Original user.dir, saved by start so restore can put it back.
	 */
	private static String userDir;

	/** A customer's plugin: the user is verified when the callback carries the expected one-time code. */
	public static class Plugin implements AppIntegrationHandler {
		/**
		 * Sets userVerified to true only when a user id was resolved and the request's otp
		 * parameter equals "1234". The flag is added to the incoming post object, which is then
		 * returned.
		 */
		public JSONObject handleUserAuthentication(Long userId, HttpServletRequest request, JSONObject post) {
			return post.put("userVerified", userId != null && "1234".equals(request.getParameter("otp")));
		}
	}

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
		Path root = Files.createTempDirectory("plugins");
		Files.createDirectories(root.resolve("integration/conf"));
		Files.createDirectories(root.resolve("run"));
		Files.writeString(root.resolve("integration/conf/AppIntegrations_Handler_Custom.xml"),
				"<integrations><integration><name>acme</name><handler>" + Plugin.class.getName() + "</handler></integration></integrations>");
		userDir = System.getProperty("user.dir");
		// user.dir is a JVM-wide property, so everything else running in this JVM sees the run
		// directory until restore runs.
		System.setProperty("user.dir", root.resolve("run").toString());
	}

	@AfterAll
	static void restore() {
		System.setProperty("user.dir", userDir);
	}

	private static String action(String query) throws Exception {
		return call("GET", "/ExternalIntegrationAction.do", query).getString("body");
	}

	@Test
	void pluginCallbackVerifiesTheUserThroughThePluginHandler() throws Exception {
		// Same service, different otp: 1234 passes the plugin's check and 0000 fails it, so the
		// plugin's answer alone picks success or failure.
		assertEquals("authSuccess: /ui/integrations/authsuccess", action("serviceName=acme&otp=1234"));
		assertEquals("authFailure: /ui/integrations/authfailure", action("serviceName=acme&otp=0000"));
	}

	@Test
	void unknownServicesAndBadTokensAreRefused() throws Exception {
		assertEquals("authError: /ui/integrations/autherror", action("serviceName=nobody"));
		// A malformed id_token with state MSwLogin takes the token path instead of the plugin
		// path, and it ends in failure rather than error.
		assertEquals("authFailure: /ui/integrations/authfailure", action("id_token=not.a.token&state=MSwLogin"));
	}

	@Test
	void calendarListsTheCallersScheduledTasks() throws Exception {
		// Task owned by user 1, with start and end given as epoch-millisecond strings 3,600,000 ms
		// apart. That is why the expected DTSTART and DTEND below differ by exactly one hour.
		ApiTestSupport.api("POST", "/api/v3/tasks", new JSONObject("{\"task\":{\"title\":\"Replace disk\",\"owner\":{\"id\":1},"
				+ "\"scheduled_start_time\":{\"value\":\"1797400000000\"},\"scheduled_end_time\":{\"value\":\"1797403600000\"}}}"));
		String calendar = action("serviceName=msCalendar");
		// The calendar separates its properties with CRLF. The whole body is passed as the failure
		// message so that a mismatch shows the full calendar.
		assertTrue(calendar.contains("DTSTART:20261216T054640Z\r\nDTEND:20261216T064640Z\r\nSUMMARY:Replace disk"), calendar);
	}
}

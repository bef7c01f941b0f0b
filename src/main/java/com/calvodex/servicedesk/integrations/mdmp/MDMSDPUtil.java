/*
 * Reads the device management server's connection settings and calls its REST API. Every public
 * method reads the settings again through getConfig, so changed settings apply on the next call.
 * callMDM is the one path for API calls. It turns every failure into an {"error": true} object
 * instead of throwing, and isMDMKeyValid, isMDMPBuildCompatible and MDMPMenuHandler rely on that.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Connection to the integrated mobile device management server, configured as the integration
 * service "Mobile Device Manager Plus" (protocol, server, port, api_key). Its REST API answers
 * GET /api/v1/sdp/serverinfo with {"build_number": n} when the key is accepted.
 */
public class MDMSDPUtil {
	private static final Logger LOGGER = Logger.getLogger(MDMSDPUtil.class.getName());
	public static final String SERVICE_NAME = "Mobile Device Manager Plus";
	/** Lowest server build this integration works with. */
	static final long COMPATIBLE_BUILD = 101900L;
	/**
	 * The same limit applies to connecting, to the whole request and to the port check.
	 */
	private static final int TIMEOUT_MS = 5000;
	private static MDMSDPUtil instance = null;

	public static synchronized MDMSDPUtil getInstance() {
		if (instance == null) {
			instance = new MDMSDPUtil();
		}
		return instance;
	}

	JSONObject getConfig() {
		try {
			JSONObject config = IntegrationUtil.getInstance().getIntegrationServiceConfiguration(SERVICE_NAME);
			// Never returns null: missing or unreadable settings give an empty object, so the opt
			// lookups fall back to their defaults.
			return config == null ? new JSONObject() : config;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Integration settings not read", e);
			return new JSONObject();
		}
	}

	private static String host(JSONObject config) {
		// "server" is preferred, with "host" as the fallback key.
		return config.optString("server", config.optString("host", ""));
	}

	/** Base URL of the server, e.g. https://mdm.example:9383; empty when no server is configured. */
	public String getMDMUrl() {
		JSONObject config = getConfig();
		if (host(config).isEmpty()) {
			return "";
		}
		return config.optString("protocol", "https") + "://" + host(config) + ":" + config.optInt("port", 443);
	}

	/** True when the server's port accepts a connection. */
	public boolean isMDMServerRunning() {
		JSONObject config = getConfig();
		if (host(config).isEmpty()) {
			return false;
		}
		try (Socket socket = new Socket()) {
			// Only a TCP connection to the port is tried, within five seconds; it says nothing
			// about the key or the API.
			socket.connect(new InetSocketAddress(host(config), config.optInt("port", 443)), TIMEOUT_MS);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Device management server not reachable: {0}", e.getMessage());
			return false;
		}
	}

	/**
	 * GET of a path of the server's API with the configured key. The answer's JSON, or
	 * {"error": true, "message": ...} when the call fails or is refused.
	 */
	public JSONObject callMDM(String path) {
		JSONObject config = getConfig();
		String key = config.optString("api_key", "");
		try {
			// Without a server or a key, no request is made.
			if (getMDMUrl().isEmpty() || key.isEmpty()) {
				return new JSONObject().put("error", true).put("message", "not configured");
			}
			HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(TIMEOUT_MS)).build();
			HttpRequest request = HttpRequest.newBuilder(URI.create(getMDMUrl() + path)).timeout(Duration.ofMillis(TIMEOUT_MS))
					.header("Authorization", key).header("Accept", "application/json").GET().build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				// Any status other than 200 comes back as {"error": true, "status": code}, and the
				// body is ignored.
				return new JSONObject().put("error", true).put("status", response.statusCode());
			}
			// A body that is not a JSON object throws and ends in the catch below as an error
			// answer.
			return new JSONObject(response.body());
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Call to device management server failed: " + path, e);
			return new JSONObject().put("error", true).put("message", String.valueOf(e.getMessage()));
		}
	}

	/** True when the server accepts the configured key. */
	public boolean isMDMKeyValid() {
		// Any error counts as an invalid key, including an unreachable server.
		return !callMDM("/api/v1/sdp/serverinfo").optBoolean("error", false);
	}

	public String getMDMPCompatibleBuildNo() {
		return String.valueOf(COMPATIBLE_BUILD);
	}

	/** True when the server reports a build at or above the compatible build. */
	public boolean isMDMPBuildCompatible() {
		JSONObject info = callMDM("/api/v1/sdp/serverinfo");
		// A missing build_number reads as 0 and fails: build 101900 passes, build 101899 does not.
		return !info.optBoolean("error", false) && info.optLong("build_number", 0L) >= COMPATIBLE_BUILD;
	}

	/** Whether the server and this program use different protocols, and which one uses HTTPS. */
	public JSONObject getMDMPSDPProtocolStatus(String mdmpProtocol, String sdpProtocol) {
		boolean mdmHttps = "https".equalsIgnoreCase(mdmpProtocol);
		boolean sdpHttps = "https".equalsIgnoreCase(sdpProtocol);
		// Only "https", in any case, counts as HTTPS: ("https", "http") gives isProtocolMismatch
		// true, isMDMPHTTPS true and isSDPHTTPS false.
		return new JSONObject().put("isProtocolMismatch", mdmHttps != sdpHttps).put("isMDMPHTTPS", mdmHttps && !sdpHttps).put("isSDPHTTPS", sdpHttps && !mdmHttps);
	}
}

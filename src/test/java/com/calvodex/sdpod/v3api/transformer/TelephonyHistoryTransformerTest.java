/*
 * Telephony call events go through the event servlet. An incoming call, a pickup and a hangup each
 * push one real-time message to the receiving technician, and a call that has ended leaves a
 * history row with a caller, a technician and a duration. Calls to an unknown receiver, unknown
 * event names and missing fields are dropped. The transformer's duration split is also checked
 * directly. Each test gets a fresh server, so the first history row is always the test's own call.
 */
package com.calvodex.sdpod.v3api.transformer;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Telephony: call events posted to /TelephonyEventServlet run through TelephonyListener
 * (TelephonyListenerImpl); ended calls are listed at /api/v3/telephony_histories through
 * TelephonyHistoryTransformer.
 */
class TelephonyHistoryTransformerTest {

	/**
	 * Per test rather than per class, so the history list and the call state start empty each time
	 * and index 0 is this test's call.
	 */
	@BeforeEach
	void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * The event goes to the servlet as a form-encoded body with event, caller and receiver fields.
	 */
	private static JSONObject event(String event, String caller, String receiver) throws Exception {
		return call("POST", "/TelephonyEventServlet", "event=" + event + "&caller=" + caller + "&receiver=" + receiver);
	}

	@Test
	void incomingPickUpAndHangUpNotifyTheTechnicianAndKeepHistoryWithDuration() throws Exception {
		// Drains any messages already queued for user "1", so the count of three later holds only
		// this call's messages.
		NotificationServlet.takeMessages("1");
		assertTrue(event("incoming", "5550101", "sip:201@pbx.local").getBoolean("in_progress"));
		// The receiver is given as a bare extension here and as a SIP URI on the other events;
		// both reach the same call and technician 1.
		assertTrue(event("pickup", "5550101", "201").getBoolean("in_progress"));
		// Waits just over one second before the hangup, so the recorded duration is at least one
		// second.
		Thread.sleep(1100);
		assertFalse(event("hangup", "5550101", "sip:201@pbx.local").getBoolean("in_progress"));
		JSONArray messages = NotificationServlet.takeMessages("1");
		assertEquals(3, messages.length());
		assertTrue(messages.toString().contains("incoming-call") && messages.toString().contains("ongoing-call") && messages.toString().contains("hangup-call"));
		JSONObject h = api("GET", "/api/v3/telephony_histories", null).getJSONArray("telephony_histories").getJSONObject(0);
		assertEquals("5550101", h.getString("caller_number"));
		assertEquals(1, h.getJSONObject("technician").getLong("id"));
		assertTrue(h.getJSONObject("duration").getLong("seconds") >= 1);
	}

	@Test
	void callFromAnOutsideSipAddressEndsAndIsKeptInHistory() throws Exception {
		assertTrue(event("incoming", "sip:alice@carrier.example", "sip:201@pbx.local").getBoolean("in_progress"));
		assertFalse(event("hangup", "sip:alice@carrier.example", "sip:201@pbx.local").getBoolean("in_progress"));
		assertTrue(api("GET", "/api/v3/telephony_histories", null).toString().contains("sip:alice@carrier.example"));
	}

	@Test
	void callsForNoKnownUserAndBadEventsAreDropped() throws Exception {
		// A receiver that matches no user gives call id 0, and no call is tracked.
		assertEquals(0, event("incoming", "5550102", "sip:999@pbx.local").getLong("call_id"));
		// An event name that is not recognised gets HTTP 400, and so does a post with no receiver.
		assertEquals(400, event("ring", "5550102", "201").getInt("http_status"));
		assertEquals(400, call("POST", "/TelephonyEventServlet", "event=incoming&caller=5550102").getInt("http_status"));
	}

	@Test
	void durationSplitsMillisIntoHoursMinutesSecondsAndPortalComesFromEntityId() throws Exception {
		// 90,123,000 ms is 90,123 s, which splits into 25 hours (90,000 s), 2 minutes (120 s) and
		// 3 seconds. Hours are not wrapped at 24.
		JSONObject d = new TelephonyHistoryTransformer(Entity.getByName("telephony_history")).getTimeDiff(90_123_000L);
		assertEquals(25L, d.getLong("hours"));
		assertEquals(2L, d.getLong("minutes"));
		assertEquals(3L, d.getLong("seconds"));
		JSONObject added = api("POST", "/api/v3/telephony_histories", new JSONObject("{\"telephony_history\":{\"caller_number\":\"5550103\",\"entity_id\":42}}"));
		JSONObject h = added.getJSONObject("telephony_history");
		// Giving entity_id adds entity_portal_id to the record. Without call times, no duration is
		// shown.
		assertTrue(h.has("entity_portal_id"));
		assertFalse(h.has("duration"));
		// A history without caller_number is refused with 4012.
		assertEquals(4012, api("POST", "/api/v3/telephony_histories", new JSONObject("{\"telephony_history\":{\"entity_id\":42}}"))
				.getJSONObject("response_status").getInt("status_code"));
	}
}

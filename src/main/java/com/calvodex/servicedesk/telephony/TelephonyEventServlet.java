/*
 * Handles call events posted over HTTP. Each request is checked and passed as one call to the
 * TelephonyListenerImpl singleton. The reply is a JSON object with the event, the caller's call
 * id, whether that call is still in TelephonyListener.callerMap, and an error text when the
 * request is refused. For a pickup, TelephonyUtil first turns the receiver into an extension, and
 * its NullPointerException marks an address that belongs to no technician. The call id is read
 * after the event is handled, so a hang-up that removed the caller's call reports 0.
 */
package com.calvodex.servicedesk.telephony;

import com.calvodex.servicedesk.telephony.util.TelephonyUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Call events of the phone system (the telephony host posts them here): event=incoming, pickup or
 * hangup with the caller's and the receiver's SIP address or number. Each event goes to the
 * program's TelephonyListener (TelephonyListenerImpl). The answer names the caller's call id and
 * whether the call is still in progress; a missing parameter or unknown event gives HTTP 400.
 */
public class TelephonyEventServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(TelephonyEventServlet.class.getName());

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String event = req.getParameter("event");
		String caller = req.getParameter("caller");
		String receiver = req.getParameter("receiver");
		// String.valueOf keeps the key when the event parameter is absent, giving the text "null"
		// instead of dropping it.
		JSONObject out = new JSONObject().put("event", String.valueOf(event));
		int status = HttpServletResponse.SC_OK;
		TelephonyListenerImpl listener = TelephonyListenerImpl.getInstance();
		// Checked before the event name, so a request missing the parameters and the event reports
		// the missing parameters.
		if (caller == null || receiver == null) {
			status = HttpServletResponse.SC_BAD_REQUEST;
			out.put("error", "caller and receiver are needed");
		} else if ("incoming".equals(event)) {
			listener.incomingCall(caller, receiver);
		} else if ("pickup".equals(event)) {
			try {
				listener.callPickedUp(caller, TelephonyUtil.getInstance().getExtForSIP(receiver));
			} catch (NullPointerException e) {
				LOGGER.log(Level.INFO, "Pick-up at {0}, which is no technician's extension", receiver);
				status = HttpServletResponse.SC_BAD_REQUEST;
				out.put("error", "unknown receiver");
			}
		} else if ("hangup".equals(event)) {
			listener.callHungUp(caller, receiver);
		} else {
			status = HttpServletResponse.SC_BAD_REQUEST;
			out.put("error", "unknown event");
		}
		// Computed even for refused requests; a null caller gives 0.
		long callId = listener.getCallId(caller);
		out.put("call_id", callId).put("in_progress", TelephonyListener.callerMap.containsKey(callId));
		resp.setStatus(status);
		resp.setContentType("application/json");
		resp.getWriter().write(out.toString());
	}
}

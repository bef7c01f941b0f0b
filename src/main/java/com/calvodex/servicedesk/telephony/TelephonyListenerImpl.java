/*
 * Tracks calls in memory for the telephony integration and records each ended call. An incoming
 * call gets an id and is stored in TelephonyListener.callerMap, indexed by caller number and by
 * technician. It is then pushed to the technician's page through NotificationServlet. Pick-up
 * changes the call's state, and hang-up drops it from the maps and writes a TelephonyCallHistory
 * row. Events for a call are expected after its incoming event: a pick-up or hang-up for an
 * unknown id changes only the log. The maps are Hashtables, so single reads and writes are
 * synchronized, but the steps of one event are not done as a unit.
 */
package com.calvodex.servicedesk.telephony;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.telephony.TerminalConnection;

import org.json.JSONObject;

/**
 * Keeps the calls in progress (TelephonyListener.callerMap by call id, and caller number to call
 * id) and tells the receiving technician's page about an incoming call.
 */
public class TelephonyListenerImpl extends TelephonyListener {
	private static final Logger LOGGER = Logger.getLogger(TelephonyListenerImpl.class.getName());
	private static TelephonyListenerImpl instance = null;
	static final String HISTORY_TABLE = "TelephonyCallHistory";
	/**
	 * Seeded with the current time and advanced with incrementAndGet, so ids made here are
	 * distinct within this instance even when events arrive on several threads.
	 */
	private final AtomicLong nextCallId = new AtomicLong(System.currentTimeMillis());
	/**
	 * Holds the latest call for each caller number; a second call from the same number replaces
	 * the entry.
	 */
	private final Hashtable<String, Long> callerNumToCallId = new Hashtable<>();
	/** Last call of each technician; still there after the call left callerMap, so a hang-up can be reported. */
	private final Hashtable<Long, Call> lastCallOfTech = new Hashtable<>();

	public static synchronized TelephonyListenerImpl getInstance() {
		if (instance == null) {
			instance = new TelephonyListenerImpl();
		}
		return instance;
	}

	/** Call id of the caller's call in progress; 0 when the caller has none. */
	public long getCallId(String callerNumber) {
		Long callId = callerNumber == null ? null : callerNumToCallId.get(callerNumber);
		return callId == null ? 0L : callId;
	}

	/** The technician's latest call, in progress or just ended; null when there is none. */
	public Call getCallDetails(Long techId) {
		return techId == null ? null : lastCallOfTech.get(techId);
	}

	@Override
	public void incomingCall(String callerNumber, String callerName, String receiverNumber, final long callId, final TerminalConnection terminalConn) {
		// A 0 means the event brought no id, so one is generated.
		long id = callId != 0 ? callId : nextCallId.incrementAndGet();
		HashMap extToTech = TelephonyUtil.getInstance().getExtensiontoTechIdMap();
		// A null map (extensions unreadable) or an unknown extension leaves the call without a
		// technician: it is still tracked, but no one is notified.
		Long techId = extToTech == null || receiverNumber == null ? null : (Long) extToTech.get(receiverNumber);
		Call call = new Call(id, callerNumber, callerName, receiverNumber, techId);
		callerMap.put(id, call);
		if (callerNumber != null) {
			callerNumToCallId.put(callerNumber, id);
		}
		if (techId != null) {
			// Recorded for every call to a known technician, replacing that technician's previous
			// call.
			lastCallOfTech.put(techId, call);
			// The JSON is built for the receiving technician, so isOwnCall is true in it.
			NotificationServlet.sendUserMessage(techId.toString(), new Message(call.getCallerJSON(techId).toString(), 60000L, "", "TelephonyNotifications", "incoming-call", ""));
		}
		LOGGER.log(Level.INFO, "Incoming {0} for technician {1}", new Object[]{call, techId});
	}

	@Override
	public void callHungUp(long callID, String callerSIP, String receiverNumber) {
		Long current = callerSIP == null ? null : callerNumToCallId.get(callerSIP);
		// The mapping is removed only when it still names this call, so a newer call from the same
		// number keeps its entry.
		if (current != null && current == callID) {
			callerNumToCallId.remove(callerSIP);
		}
		Call call = callerMap.remove(callID);
		if (call == null) {
			// A call already gone from callerMap is looked for among the technicians' latest
			// calls, so it can still be marked ended and recorded.
			for (Call last : lastCallOfTech.values()) {
				if (last.getCallId() == callID) {
					call = last;
				}
			}
		}
		if (call != null) {
			call.hungUp();
			addCallHistory(call);
		}
		LOGGER.log(Level.INFO, "Call {0} from {1} to {2} ended", new Object[]{callID, callerSIP, receiverNumber});
	}

	/** Keeps the ended call in the call history (TelephonyCallHistory, served as telephony_histories). */
	private void addCallHistory(Call call) {
		try {
			// Values come through getCallerJSON, so the stored name falls back to the number and
			// PICKEDUPTIME stays null for a call never picked up.
			JSONObject json = call.getCallerJSON(call.getTechId());
			Row row = new Row(HISTORY_TABLE);
			row.set("CALLID", call.getCallId());
			row.set("CALLERNUMBER", call.getCallerNumber());
			row.set("CALLERNAME", json.optString("callerName", null));
			row.set("RECEIVERNUMBER", call.getReceiverNumber());
			row.set("TECHNICIANID", call.getTechId());
			row.set("STARTTIME", json.getLong("startTime"));
			row.set("PICKEDUPTIME", json.has("pickedUpTime") ? json.getLong("pickedUpTime") : null);
			// The finish time is the moment the row is written.
			row.set("FINISHTIME", System.currentTimeMillis());
			DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
			dobj.addRow(row);
			DataAccessUtil.getInstance().add(dobj);
		} catch (Exception e) {
			// Failures are logged rather than thrown, so the hang-up is still handled when the
			// history cannot be written.
			LOGGER.log(Level.WARNING, "History of call " + call.getCallId() + " not kept", e);
		}
	}

	@Override
	public void callPickedUp(String callerNumber, String receiverNumber, long callId) {
		// Only the id finds the call; the numbers serve the log.
		Call call = callerMap.get(callId);
		if (call != null) {
			call.pickedUp();
		}
		LOGGER.log(Level.INFO, "Call {0} from {1} picked up at {2}", new Object[]{callId, callerNumber, receiverNumber});
	}

	@Override
	public Hashtable callerNumToCallIdMap() {
		// Returns the live table, so changes made through it affect the listener's own lookups.
		return callerNumToCallId;
	}
}

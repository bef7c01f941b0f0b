/*
 * Holds one call's state as it moves from "ringing" to "ongoing" on pickedUp and to "ended" on
 * hungUp, with times in milliseconds since the epoch. TelephonyListenerImpl creates it on an
 * incoming call and changes its state on later events. The same JSON serves both the technician's
 * notification and the call history row. Nothing enforces the order of calls, so hungUp on a
 * ringing call leaves pickedUpTime at 0.
 */
package com.calvodex.servicedesk.telephony;

import org.json.JSONObject;

/**
 * One phone call to a technician's extension, from ringing to hang-up.
 */
public class Call {
	private final long callId;
	private final String callerNumber;
	private final String callerName;
	private final String receiverNumber;
	private final Long techId;
	/**
	 * Set when the object is built, which is when the incoming event is handled.
	 */
	private final long startTime = System.currentTimeMillis();
	/**
	 * Stays 0 until pickedUp runs, and getCallerJSON reads 0 as not picked up.
	 */
	private long pickedUpTime;
	private String state = "ringing";

	public Call(long callId, String callerNumber, String callerName, String receiverNumber, Long techId) {
		this.callId = callId;
		this.callerNumber = callerNumber;
		this.callerName = callerName;
		this.receiverNumber = receiverNumber;
		this.techId = techId;
	}

	public long getCallId() { return callId; }
	public String getCallerNumber() { return callerNumber; }
	public String getReceiverNumber() { return receiverNumber; }
	public Long getTechId() { return techId; }
	public String getState() { return state; }

	public void pickedUp() {
		state = "ongoing";
		pickedUpTime = System.currentTimeMillis();
	}

	public void hungUp() {
		state = "ended";
	}

	/** What the technician's page shows about the caller. */
	public JSONObject getCallerJSON(Long forTechId) {
		JSONObject json = new JSONObject();
		json.put("callId", callId);
		json.put("callerNumber", callerNumber);
		// Without a caller name, the number is shown in its place.
		json.put("callerName", callerName == null ? callerNumber : callerName);
		json.put("receiverNumber", receiverNumber);
		json.put("state", state);
		json.put("startTime", startTime);
		// The key is left out for a call not yet picked up, so readers test for it with has().
		if (pickedUpTime > 0) {
			json.put("pickedUpTime", pickedUpTime);
		}
		// equals compares the ids by value; a null forTechId, or a call with no technician, gives
		// false.
		json.put("isOwnCall", forTechId != null && forTechId.equals(techId));
		return json;
	}

	@Override
	public String toString() {
		return "Call[" + callId + " " + callerNumber + "->" + receiverNumber + " " + state + "]";
	}
}

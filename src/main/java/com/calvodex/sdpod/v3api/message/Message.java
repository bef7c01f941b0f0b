/*
 * Holds one immutable response message and renders it as JSON with status_code, type, and the
 * optional message and field keys. The two-argument constructor picks 4000 for FAILED and 2000
 * otherwise. toString and getMessageJSON both go through toJSON.
 */
package com.calvodex.sdpod.v3api.message;

import org.json.JSONObject;

/** One message of a response: a type, a status code, a text and optionally the field it concerns. */
public class Message {
	private final MessageType type;
	private final int errorCode;
	private final String message;
	private final String field;

	public Message(MessageType type, int errorCode, String message, String field) {
		this.type = type;
		this.errorCode = errorCode;
		this.message = message;
		this.field = field;
	}

	public Message(MessageType type, String message) {
		this(type, type == MessageType.FAILED ? 4000 : 2000, message, null);
	}

	public MessageType getType() { return type; }
	public int getErrorCode() { return errorCode; }
	public String getMessage() { return message; }
	public String getField() { return field; }

	public JSONObject getMessageJSON() {
		return toJSON();
	}

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		obj.put("status_code", errorCode);
		// INFO maps to "info", FAILED to "failed", and SUCCESS or a null type to "success".
		obj.put("type", type == MessageType.FAILED ? "failed" : type == MessageType.INFO ? "info" : "success");
		if (message != null) {
			obj.put("message", message);
		}
		if (field != null) {
			obj.put("field", field);
		}
		return obj;
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}
}

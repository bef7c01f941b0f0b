/*
 * Collects the result messages of one record and renders them as that record's response object.
 * Callers add success or failure messages through the add methods, each of which returns this so
 * calls can be chained. getStatus and toJSON then derive the record's status from whether any
 * message is FAILED. Failures from an SDPAPIException keep that exception's own message list, and
 * any other exception becomes a single 4000 failure.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The messages of one entity record in a response (the record id, when there is one, and its messages). */
public class EntityMessages {
	/**
	 * Typed as Object so any id type can be set; setEntityID stores a Long. A null id leaves "id"
	 * out of toJSON.
	 */
	private Object id;
	/**
	 * Kept in insertion order; getMessages returns this live list, so changes callers make to it
	 * show up in toJSON.
	 */
	private final List<Message> messages = new ArrayList<>();

	public EntityMessages() {
	}

	public EntityMessages(Object id) {
		this.id = id;
	}

	public Object getId() { return id; }
	public void setId(Object id) { this.id = id; }

	public void setEntityID(Long id) { this.id = id; }

	public List<Message> getMessages() {
		return messages;
	}

	public EntityMessages addMessage(Message message) {
		messages.add(message);
		return this;
	}

	public EntityMessages addSuccess(String text) {
		return addMessage(new Message(MessageType.SUCCESS, 2000, text, null));
	}

	/** The failure of an exception: an SDPAPIException's messages, any other as a 4000 failure. */
	public EntityMessages addFailure(Exception ex) {
		if (ex instanceof SDPAPIException) {
			messages.addAll(((SDPAPIException) ex).getMessageList());
		} else {
			// Falls back to toString when the exception has no message, so the entry never carries
			// a null text.
			messages.add(new Message(MessageType.FAILED, 4000, ex.getMessage() != null ? ex.getMessage() : ex.toString(), null));
		}
		return this;
	}

	public EntityMessages addFailure(int code, String text, String field) {
		return addMessage(new Message(MessageType.FAILED, code, text, field));
	}

	/** Adds a success message by its message key, in the user's language. */
	public EntityMessages addLocalizedSuccessMessage(String key) {
		return addMessage(new Message(MessageType.SUCCESS, 2000, SDResourceBundle.getI18nMsg(key), null));
	}

	/** Adds a message given in English (shown as it is). */
	public EntityMessages addMessageInEnglish(MessageType type, String text) {
		return addLocalizedMesasge(type, text);
	}

	/** Adds a message whose text is already in the user's language (the name keeps the callers' spelling). */
	public EntityMessages addLocalizedMesasge(MessageType type, String text) {
		return addMessage(new Message(type, type == MessageType.FAILED ? 4000 : 2000, text, null));
	}

	/** FAILED if any message failed, otherwise SUCCESS. */
	public MessageType getStatus() {
		return getFirstFailure() == null ? MessageType.SUCCESS : MessageType.FAILED;
	}

	/** The first failure message, or null. */
	public Message getFirstFailure() {
		for (Message m : messages) {
			if (m.getType() == MessageType.FAILED) {
				return m;
			}
		}
		return null;
	}

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		MessageType status = getStatus();
		// Starts at 2000 for success and 4000 for failure; a failure's own code replaces 4000 only
		// when it is the sole message. For example, one failure with code 4005 gives status_code
		// 4005, while a failure plus a success gives 4000.
		int code = status == MessageType.FAILED ? 4000 : 2000;
		JSONArray arr = new JSONArray();
		for (Message m : messages) {
			arr.put(m.toJSON());
			if (status == MessageType.FAILED && m.getType() == MessageType.FAILED && messages.size() == 1) {
				code = m.getErrorCode();
			}
		}
		obj.put("status_code", code);
		obj.put("status", status == MessageType.FAILED ? "failed" : "success");
		// "messages" is omitted when none were added, so an empty record yields only status_code
		// 2000 and status "success".
		if (arr.length() > 0) {
			obj.put("messages", arr);
		}
		if (id != null) {
			obj.put("id", id);
		}
		return obj;
	}
}

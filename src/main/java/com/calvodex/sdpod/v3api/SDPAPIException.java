/*
 * Carries a numeric status code, a message text fixed at construction and a list of affected field
 * names. Every constructor funnels into the four-argument list form, which resolves the text and
 * copies the fields to strings. getMessageList turns the exception into FAILED response messages,
 * one per field.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A failed v3 API operation: a status code (4000 general failure, 4001 invalid value, 4002 not allowed,
 * 4004 internal error, 4007 not found, 4012 mandatory missing ...), a message text (an i18n key is resolved
 * through SDResourceBundle) and the field(s) it concerns.
 */
public class SDPAPIException extends Exception {
	private final int errorCode;
	private final List<String> fields;

	public SDPAPIException(int errorCode) {
		// The casts pick the overload explicitly; a bare null here would be ambiguous between
		// several constructors.
		this(null, (Object[]) null, errorCode, (List<String>) null);
	}

	public SDPAPIException(String message, int errorCode) {
		this(message, (Object[]) null, errorCode, (List<String>) null);
	}

	public SDPAPIException(int errorCode, String field) {
		this(null, (Object[]) null, errorCode, field == null ? null : Collections.singletonList(field));
	}

	public SDPAPIException(String message, int errorCode, String field) {
		this(message, (Object[]) null, errorCode, field == null ? null : Collections.singletonList(field));
	}

	public SDPAPIException(String message, int errorCode, List fields) {
		this(message, (Object[]) null, errorCode, fields);
	}

	public SDPAPIException(int errorCode, List fields) {
		this(null, (Object[]) null, errorCode, fields);
	}

	/** A message key with arguments (message format {0}, {1} ...), for the given field. */
	public SDPAPIException(String message, Object[] args, int errorCode, Object field) {
		// A single field of any type is stored through String.valueOf, so a Long field 7 becomes
		// "7".
		this(message, args, errorCode, field == null ? null : Collections.singletonList(String.valueOf(field)));
	}

	public SDPAPIException(String message, List args, int errorCode, Object field) {
		this(message, args == null ? null : args.toArray(), errorCode, field == null ? null : Collections.singletonList(String.valueOf(field)));
	}

	/** A message key with one argument, for the given field. */
	public SDPAPIException(String message, Object arg, int errorCode, Object field) {
		// The array always has length one, even when the argument itself is null.
		this(message, new Object[]{arg}, errorCode, field == null ? null : Collections.singletonList(String.valueOf(field)));
	}

	public SDPAPIException(String message, Object[] args, int errorCode, List fields) {
		// The text is resolved here, so getMessage later returns the resolved text, not the key.
		super(resolve(message, args, errorCode));
		this.errorCode = errorCode;
		// Fields are always copied into a fresh list, so a null list becomes an empty one and
		// getField never meets null.
		List<String> list = new ArrayList<>();
		if (fields != null) {
			for (Object f : fields) {
				list.add(String.valueOf(f));
			}
		}
		this.fields = list;
	}

	private static String resolve(String message, Object[] args, int errorCode) {
		if (message == null) {
			// With no message the code chooses the text; for example, code 4007 looks up key
			// sdp.api.status.4007.
			return SDResourceBundle.getI18nMsg("sdp.api.status." + errorCode, null);
		}
		return SDResourceBundle.getI18nMsg(message, args);
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** The first field the error concerns, or null. */
	public String getField() {
		return fields.isEmpty() ? null : fields.get(0);
	}

	/** The input field the error concerns (same as getField), or null. */
	public String getInputField() {
		return getField();
	}

	public List<String> getFields() {
		return fields;
	}

	/** The error as response messages: one per field, or one without a field. */
	public List<Message> getMessageList() {
		List<Message> list = new ArrayList<>();
		// With no fields one field-less message is produced; otherwise there is one per field with
		// the same code and text, so a two-field error yields two messages.
		if (fields.isEmpty()) {
			list.add(new Message(MessageType.FAILED, errorCode, getMessage(), null));
		}
		for (String f : fields) {
			list.add(new Message(MessageType.FAILED, errorCode, getMessage(), f));
		}
		return list;
	}
}

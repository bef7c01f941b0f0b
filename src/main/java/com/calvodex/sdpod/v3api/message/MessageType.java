/*
 * Enum of message and response statuses; getStatus gives the lowercase constant name, for example
 * "failed".
 */
package com.calvodex.sdpod.v3api.message;

/** Status of a single message or of a whole response. */
public enum MessageType {
	SUCCESS, FAILED, INFO;

	public String getStatus() {
		return name().toLowerCase();
	}
}

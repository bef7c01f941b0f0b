/*
 * Holds one notification for NotificationServlet's per-user queues. The creation time is taken at
 * construction and isExpired compares against it; toJSON builds what the polling page receives.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import org.json.JSONObject;

/**
 * One real-time notification for a user's browser: the content, how long it stays valid (0 for
 * no limit), a title, the channel the page listens on, the kind of message and an optional link.
 */
public class Message {
	private final String message;
	private final long timeout;
	private final String title;
	private final String channel;
	private final String type;
	private final String url;
	private final long createdTime = System.currentTimeMillis();

	public Message(String message, Long timeout, String title, String channel, String type, String url) {
		this.message = message;
		// A null timeout is stored as 0, which isExpired treats as no limit.
		this.timeout = timeout == null ? 0L : timeout;
		this.title = title;
		this.channel = channel;
		this.type = type;
		this.url = url;
	}

	public boolean isExpired(long now) {
		// Times are in milliseconds and expiry is strict: with timeout 1000, a message is still
		// valid 1000 ms after creation and expired at 1001.
		return timeout > 0 && now - createdTime > timeout;
	}

	public String getChannel() {
		return channel;
	}

	public String getType() {
		return type;
	}

	public JSONObject toJSON() {
		// Null title and url are sent as empty strings; org.json drops keys whose value is null.
		return new JSONObject().put("message", message).put("timeout", timeout).put("title", title == null ? "" : title)
				.put("channel", channel).put("type", type).put("url", url == null ? "" : url).put("created_time", createdTime);
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}
}

/*
 * Keeps an in-memory queue of Message objects per user id and hands them out when that user's page
 * polls with GET. sendUserMessage only appends. takeMessages drains the queue, drops expired
 * messages and records the poll time, which getConnectedUsers compares against CONNECTION_TIMEOUT.
 * All state lives in static concurrent maps, so every servlet instance shares it and a restart
 * empties it.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

/**
 * Delivers real-time notifications to browsers. Messages wait in a queue per user; the page of a
 * logged-in user fetches its queue with GET (polling), which also marks the user as connected.
 */
public class NotificationServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(NotificationServlet.class.getName());
	/** A user whose page has not polled for this long counts as gone. */
	static final long CONNECTION_TIMEOUT = 5 * 60 * 1000L;
	private static final Map<String, ConcurrentLinkedQueue<Message>> QUEUES = new ConcurrentHashMap<>();
	private static final Map<String, Long> LAST_SEEN = new ConcurrentHashMap<>();

	/** Queues the message for the user; it is delivered on the user's next poll unless it expires first. */
	public static void sendUserMessage(String userId, Message message) {
		// The queue is created on the first message for a user and is kept after being drained.
		QUEUES.computeIfAbsent(userId, k -> new ConcurrentLinkedQueue<>()).add(message);
		LOGGER.log(Level.FINE, "{0} message queued for user {1}", new Object[]{message.getType(), userId});
	}

	/** Removes and returns the user's messages that have not expired, and marks the user connected. */
	public static JSONArray takeMessages(String userId) {
		long now = System.currentTimeMillis();
		// Recorded before draining, so a poll marks the user connected even when nothing is
		// waiting.
		LAST_SEEN.put(userId, now);
		JSONArray result = new JSONArray();
		ConcurrentLinkedQueue<Message> queue = QUEUES.get(userId);
		if (queue != null) {
			for (Iterator<Message> it = queue.iterator(); it.hasNext(); ) {
				Message message = it.next();
				// Every message is removed, expired or not, and expired ones are dropped without
				// being returned. A message added while the queue is being walked may be left for
				// the next poll.
				it.remove();
				if (!message.isExpired(now)) {
					result.put(message.toJSON());
				}
			}
		}
		return result;
	}

	/** Users whose page polled within the connection timeout. */
	static List<String> getConnectedUsers() {
		long now = System.currentTimeMillis();
		List<String> users = new ArrayList<>();
		LAST_SEEN.forEach((user, seen) -> {
			// The boundary is inclusive: a user last seen exactly five minutes ago still counts.
			if (now - seen <= CONNECTION_TIMEOUT) {
				users.add(user);
			}
		});
		return users;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Long userId;
		try {
			userId = ServiceDeskUtil.getInstance().getUserId();
		} catch (Exception e) {
			userId = null;
		}
		if (userId == null) {
			// no user set on this thread: the page is the signed-in caller's (setting api.user.id), as for the v3 API
			String caller = com.calvodex.servicedesk.server.ServerSettings.get("api.user.id", null);
			userId = caller == null || caller.isBlank() ? null : Long.valueOf(caller.trim());
		}
		if (userId == null) {
			// With no user from either source, the caller gets 401 and no messages are taken.
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		response.setContentType("application/json");
		// The body is the JSON array of messages, possibly empty.
		response.getWriter().print(takeMessages(userId.toString()));
	}
}

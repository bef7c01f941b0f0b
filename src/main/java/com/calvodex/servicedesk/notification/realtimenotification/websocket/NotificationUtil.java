package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.ArrayList;

/**
 * Who is connected for real-time notifications.
 */
public class NotificationUtil {
	private static NotificationUtil instance = null;

	public static synchronized NotificationUtil getInstance() {
		if (instance == null) {
			instance = new NotificationUtil();
		}
		return instance;
	}

	/** User ids (as strings) of users whose page is connected now. */
	public ArrayList getLoggedInUsers() {
		return new ArrayList<>(NotificationServlet.getConnectedUsers());
	}
}

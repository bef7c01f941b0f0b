/*
 * Turns a stored bell notification into one websocket Message per recipient user and queues it
 * through NotificationServlet, which delivers it on that user's next poll. The notification's own
 * fields go into a JSON object built once. The unread count from NotificationOperationHandler is
 * added per user just before that user's message is serialized.
 */
package com.calvodex.servicedesk.notification.plugin;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Pushes stored bell notifications (a DynamicNotifications row and its UserNotifications rows) to
 * the browsers of their users, with each user's unread count.
 */
public class NotificationActionInvoker {
	private static final Logger LOGGER = Logger.getLogger(NotificationActionInvoker.class.getName());
	private static NotificationActionInvoker instance = null;

	/**
	 * Created lazily on the first call; synchronized so that concurrent first calls share one
	 * instance.
	 */
	public static synchronized NotificationActionInvoker getInstance() {
		if (instance == null) {
			instance = new NotificationActionInvoker();
		}
		return instance;
	}

	public void pushNotification(DataObject dataObject) throws Exception {
		// A data object lacking either table is ignored without error.
		if (!dataObject.containsTable("DynamicNotifications") || !dataObject.containsTable(NotificationOperationHandler.USER_TABLE)) {
			return;
		}
		// Only the first DynamicNotifications row is pushed, even if the data object holds more.
		Row notification = dataObject.getFirstRow("DynamicNotifications");
		JSONObject content = new JSONObject()
				.put("id", notification.get("DYNAMICNOTIFICATIONID"))
				.put("module", notification.get("MODULE"))
				.put("module_id", notification.get("MODULEID"))
				.put("notify_type", notification.get("NOTIFY_TYPE"))
				.put("notify_time", notification.get("NOTIFY_TIME"))
				.put("owner", notification.get("OWNERID"));
		int pushed = 0;
		for (Iterator<Row> rows = dataObject.getRows(NotificationOperationHandler.USER_TABLE); rows.hasNext(); ) {
			Long userId = (Long) rows.next().get("USERID");
			if (userId == null) {
				continue;
			}
			// The shared JSON object is overwritten here and turned into a string in the same
			// pass, so each user's message carries that user's own count.
			content.put("unread_count", NotificationOperationHandler.getInstance().getUnreadCount(userId));
			// Timeout 0 means the message never expires. The module becomes the title, and a null
			// module or type becomes the text "null".
			NotificationServlet.sendUserMessage(userId.toString(), new Message(content.toString(), 0L, String.valueOf(notification.get("MODULE")), "BellNotifications", String.valueOf(notification.get("NOTIFY_TYPE")), null));
			pushed++;
		}
		LOGGER.log(Level.FINE, "Notification pushed to {0} users", pushed);
	}
}

package com.calvodex.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;

import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Bell notifications in the technician space that are not tied to a module record's own flow
 * (e.g. a platform AI quota warning).
 */
public class TechnicianSpaceUtil {
	private static final Logger LOGGER = Logger.getLogger(TechnicianSpaceUtil.class.getName());

	private TechnicianSpaceUtil() {
	}

	/**
	 * Stores one notification of the type for the module (its id is notificationObject's "id")
	 * with a UserNotifications row for every user of toUsers, then pushes it at once to the users
	 * of pushUsers among them.
	 */
	public static void addDynamicNotifEntries(List<Long> toUsers, List<Long> pushUsers, JSONObject notificationObject, Long fromUserId, String notifyType, String module) throws Exception {
		if (toUsers == null || toUsers.isEmpty()) {
			return;
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row notification = new Row("DynamicNotifications");
		notification.set("MODULEID", notificationObject.opt("id"));
		notification.set("MODULE", module);
		notification.set("NOTIFY_TIME", System.currentTimeMillis());
		notification.set("NOTIFY_TYPE", notifyType);
		notification.set("OWNERID", fromUserId);
		dobj.addRow(notification);
		for (Long userId : new HashSet<>(toUsers)) {
			Row userRow = new Row(NotificationOperationHandler.USER_TABLE);
			userRow.set("DYNAMICNOTIFICATIONID", notification.get("DYNAMICNOTIFICATIONID"));
			userRow.set("USERID", userId);
			dobj.addRow(userRow);
		}
		DataObject stored = DataAccessUtil.getInstance().add(dobj);
		NotificationOperationHandler.getInstance().updateUserNotificationsCache(stored);
		DataObject toPush = DataAccessUtil.getInstance().constructDataObject();
		toPush.addRow(stored.getFirstRow("DynamicNotifications"));
		for (java.util.Iterator<Row> rows = stored.getRows(NotificationOperationHandler.USER_TABLE); rows.hasNext(); ) {
			Row row = rows.next();
			if (pushUsers != null && pushUsers.contains(row.get("USERID"))) {
				toPush.addRow(row);
			}
		}
		NotificationActionInvoker.getInstance().pushNotification(toPush);
		LOGGER.log(Level.INFO, "{0} notification for {1} added for {2} users", new Object[]{notifyType, module, toUsers.size()});
	}
}

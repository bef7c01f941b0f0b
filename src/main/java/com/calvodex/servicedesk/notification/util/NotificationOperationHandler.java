package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps, per user, the count of unread bell notifications (UserNotifications rows with ISREAD not
 * true), so a push does not have to count them again.
 */
public class NotificationOperationHandler {
	private static final Logger LOGGER = Logger.getLogger(NotificationOperationHandler.class.getName());
	public static final String USER_TABLE = "UserNotifications";
	private static NotificationOperationHandler instance = null;
	private final Map<Long, Integer> unreadCounts = new ConcurrentHashMap<>();

	public static synchronized NotificationOperationHandler getInstance() {
		if (instance == null) {
			instance = new NotificationOperationHandler();
		}
		return instance;
	}

	/** Adds the user notifications just stored in the DataObject to their users' unread counts. */
	public void updateUserNotificationsCache(DataObject dataObject) throws Exception {
		if (!dataObject.containsTable(USER_TABLE)) {
			return;
		}
		Map<Long, Integer> added = new java.util.HashMap<>();
		for (Iterator<Row> rows = dataObject.getRows(USER_TABLE); rows.hasNext(); ) {
			Long userId = (Long) rows.next().get("USERID");
			if (userId != null) {
				added.merge(userId, 1, Integer::sum);
			}
		}
		for (Map.Entry<Long, Integer> entry : added.entrySet()) {
			// A count not cached yet is read from the store, which already holds the new rows.
			Integer cached = unreadCounts.get(entry.getKey());
			unreadCounts.put(entry.getKey(), cached == null ? countFromStore(entry.getKey()) : cached + entry.getValue());
		}
	}

	/** Unread notifications of the user, counted from the store the first time. */
	public int getUnreadCount(Long userId) throws Exception {
		Integer count = unreadCounts.get(userId);
		if (count == null) {
			count = countFromStore(userId);
			unreadCounts.put(userId, count);
		}
		return count;
	}

	private int countFromStore(Long userId) throws Exception {
		{ // counted from the stored rows
			DataObject dobj = DataAccessUtil.getInstance().get(USER_TABLE, new Criteria(Column.getColumn(USER_TABLE, "USERID"), userId, QueryConstants.EQUAL));
			int count = 0;
			if (dobj.containsTable(USER_TABLE)) {
				for (Iterator<Row> rows = dobj.getRows(USER_TABLE); rows.hasNext(); ) {
					if (!Boolean.TRUE.equals(rows.next().get("ISREAD"))) {
						count++;
					}
				}
			}
			LOGGER.log(Level.FINE, "Unread notifications of {0}: {1}", new Object[]{userId, count});
			return count;
		}
	}
}

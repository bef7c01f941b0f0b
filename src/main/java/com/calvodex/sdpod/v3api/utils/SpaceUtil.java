/*
 * Parses a comma-separated id list into supervisor user ids and adds one space notification for
 * them. The notification carries the record id, a title and the changed fields, and is sent as the
 * logged-in user.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Space (in-app) notifications to the supervisors of a record. */
public class SpaceUtil
{
	private static final Logger LOGGER = Logger.getLogger(SpaceUtil.class.getName());

	/**
	 * Adds a space notification of the record to each supervisor in toUsers (comma-separated
	 * user ids); the changed fields (diffFieldArr) are named in the notification.
	 */
	public static void sendNotificationToSupervisors(Long entityId, String entityName, EntityBeanObject eob,
			String notificationType, String toUsers, JSONArray diffFieldArr) throws Exception
	{
		List<Long> users = new ArrayList<Long>();
		for (String id : toUsers == null ? new String[0] : toUsers.split(","))
		{
			// Entries that are not all digits are skipped, so " 12, x,7" gives 12 and 7. With no
			// ids left, nothing is sent.
			if (id.trim().matches("\\d+"))
			{
				users.add(Long.valueOf(id.trim()));
			}
		}
		if (users.isEmpty())
		{
			LOGGER.fine("No supervisors to notify for " + entityName + " " + entityId);
			return;
		}
		JSONObject notification = new JSONObject().put("id", entityId);
		if (eob != null)
		{
			// The title is the subject, else the title, else the name, else an empty string.
			notification.put("title", eob.optString("subject", eob.optString("title", eob.optString("name"))));
		}
		if (diffFieldArr != null)
		{
			notification.put("changed_fields", diffFieldArr);
		}
		// The same user list is passed in both list positions.
		TechnicianSpaceUtil.addDynamicNotifEntries(users, users, notification, APIContext.getLoggedInUserId(), notificationType, entityName);
	}
}

/*
 * Mails project and task notifications through a shared singleton. sendNotification picks the
 * recipients: a given address, or else the e-mails of the record's owner and technician users. It
 * then sends one mail per notification type, with the record's title in the subject and the body.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Notifications of project / task work (worklogs added to tasks ...). For each notification
 * type the record's owner and technician are mailed, or the given addresses.
 */
public class NotificationUtil
{
	private static final Logger LOGGER = Logger.getLogger(NotificationUtil.class.getName());
	private static final NotificationUtil INSTANCE = new NotificationUtil();

	public static NotificationUtil getInstance()
	{
		return INSTANCE;
	}

	public void sendNotification(EntityBeanObject eob, String toAddress, ArrayList<String> notTypes) throws Exception
	{
		if (eob == null || notTypes == null || notTypes.isEmpty())
		{
			return;
		}
		// An insertion-ordered set, so when owner and technician share an e-mail it is mailed
		// once, owner first.
		Set<String> to = new LinkedHashSet<String>();
		// A given address replaces the owner and technician lookup entirely, even when they have
		// e-mails.
		if (toAddress != null && !toAddress.trim().isEmpty())
		{
			to.add(toAddress.trim());
		}
		else
		{
			for (String key : new String[] { "owner", "technician" })
			{
				JSONObject user = eob.optJSONObject(key);
				// Each user is read as reference data by id; a user with no e-mail is skipped.
				if (user != null && user.has("id"))
				{
					JSONObject data = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), user.getLong("id"));
					String email = data == null ? null : data.optString("email_id", null);
					if (email != null && !email.isEmpty())
					{
						to.add(email);
					}
				}
			}
		}
		if (to.isEmpty())
		{
			LOGGER.log(Level.INFO, "No recipients for {0} notification of {1}", new Object[] { notTypes, eob.getId() });
			return;
		}
		// The title falls back to the name, then to the id, so a record with only id 42 is mailed
		// as "42".
		String title = eob.optString("title", eob.optString("name", String.valueOf(eob.getId())));
		for (String type : notTypes)
		{
			// All recipients get one comma-joined mail per type. The title is HTML-encoded in the
			// body only; the subject carries it unencoded.
			NotificationFactory.getInstance().sendMailNotification(String.join(",", to), type + ": " + title,
					type + " on \"" + XSSEncoder.getInstance().encodeHTML(title) + "\" (#" + eob.getId() + ")", null, null);
		}
	}
}

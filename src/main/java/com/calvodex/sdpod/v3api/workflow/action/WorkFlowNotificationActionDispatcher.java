/*
 * Sends a workflow's mail notification. dispatch gathers recipients from the comma-separated To
 * and Cc strings of a NotificationActionDetail. It fills subject and content placeholders from the
 * record through fillPlaceholders, then hands all addresses as one comma-joined list to the mail
 * sender.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Sends a workflow notification action: the subject and content with $(field) placeholders
 * replaced from the record, to the collected To and Cc addresses.
 */
public class WorkFlowNotificationActionDispatcher
{
	private static final Logger LOGGER = Logger.getLogger(WorkFlowNotificationActionDispatcher.class.getName());

	public enum NotificationAddressType
	{
		TO, CC
	}

	public static class NotificationActionDetail
	{
		private final WorkFlowConfig.NotificationModeType notificationMode;
		private String subject;
		private String content;
		private String toAddress;
		private String ccAddress;

		public NotificationActionDetail(WorkFlowConfig.NotificationModeType notificationMode, String subject, String content)
		{
			this.notificationMode = notificationMode;
			this.subject = subject;
			this.content = content;
		}

		public WorkFlowConfig.NotificationModeType getNotificationMode()
		{
			return notificationMode;
		}

		public String getSubject()
		{
			return subject;
		}

		public String getContent()
		{
			return content;
		}

		public String getToAddress()
		{
			return toAddress;
		}

		public void setToAddress(String toAddress)
		{
			this.toAddress = toAddress;
		}

		public String getCcAddress()
		{
			return ccAddress;
		}

		public void setCCAddress(String ccAddress)
		{
			this.ccAddress = ccAddress;
		}
	}

	/** Replaces $(xpath) placeholders with the record's values (a reference by its name). */
	public String fillPlaceholders(String text, EntityBeanObject bean)
	{
		if (text == null || bean == null)
		{
			return text;
		}
		StringBuilder out = new StringBuilder();
		// i marks the start of the text not yet copied; each pass copies the text before the next
		// placeholder, then that placeholder's value.
		int i = 0;
		while (i < text.length())
		{
			int start = text.indexOf("$(", i);
			int end = start < 0 ? -1 : text.indexOf(')', start);
			// An unclosed placeholder is kept as literal text, e.g. Hi $(name stays as written.
			if (start < 0 || end < 0)
			{
				out.append(text.substring(i));
				break;
			}
			out.append(text, i, start);
			// The text between $( and the first following ) is the path; for Re: $(subject) the
			// path is subject.
			Object value = new com.calvodex.sdpod.v3api.rule.Variable(text.substring(start + 2, end)).evaluate(bean);
			if (value instanceof org.json.JSONObject)
			{
				org.json.JSONObject obj = (org.json.JSONObject) value;
				// An object value is shown by its name, else display_value, else value; if none is
				// present the placeholder becomes the empty string.
				value = obj.has("name") ? obj.opt("name") : obj.has("display_value") ? obj.opt("display_value") : obj.opt("value");
			}
			out.append(value == null ? "" : String.valueOf(value));
			i = end + 1;
		}
		return out.toString();
	}

	/** Sends the notification; returns false when it has no recipient. */
	public boolean dispatch(NotificationActionDetail detail, EntityBeanObject bean) throws Exception
	{
		// LinkedHashSet drops an address repeated across To and Cc while keeping first-seen order.
		Set<String> recipients = new LinkedHashSet<String>();
		for (String list : new String[] { detail.getToAddress(), detail.getCcAddress() })
		{
			if (list != null)
			{
				for (String addr : list.split(","))
				{
					if (!addr.trim().isEmpty())
					{
						// Each address is trimmed, and blank entries, such as one left by a
						// trailing comma, are skipped.
						recipients.add(addr.trim());
					}
				}
			}
		}
		if (recipients.isEmpty())
		{
			LOGGER.info("Notification action has no recipients; not sent");
			return false;
		}
		String subject = fillPlaceholders(detail.getSubject(), bean);
		String content = fillPlaceholders(detail.getContent(), bean);
		// All recipients go into the first argument as one joined list, so the To and Cc split is
		// not passed on.
		NotificationFactory.getInstance().sendMailNotification(String.join(",", recipients), subject, content, null, null);
		return true;
	}
}

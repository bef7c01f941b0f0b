/*
 * Builds the texts and sends the notifications for users mentioned in a note of a parent module.
 * getInstance keeps one instance per module key, with null meaning request. The instance's module
 * fills in when a name helper gets no parent entity. sendImmediateMentionNotification mails the
 * note, taking its subject from the template or from getModuleNameForDynamicNotification.
 * sendTechSpaceNotification adds space entries for mentioned user ids, and neither method needs
 * the other to run first.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Notes of a parent module (request, change, problem ...): notifications for users mentioned in a
 * note, by mail and in the technicians' space. One instance per parent module.
 */
public class NotesAPIUtil
{
	private static final Logger LOGGER = Logger.getLogger(NotesAPIUtil.class.getName());
	/**
	 * Shared by all threads, and computeIfAbsent on a ConcurrentHashMap creates at most one
	 * instance per key even when first calls race.
	 */
	private static final Map<String, NotesAPIUtil> INSTANCES = new ConcurrentHashMap<String, NotesAPIUtil>();
	private final String module;

	private NotesAPIUtil(String module)
	{
		this.module = module;
	}

	public static NotesAPIUtil getInstance(String parentEntity)
	{
		String key = parentEntity == null ? "request" : parentEntity;
		return INSTANCES.computeIfAbsent(key, NotesAPIUtil::new);
	}

	/** Notify type of a note mention in the parent module: "<module>_note_mention". */
	public String getNotifyTypeForDynamicNotification(String parentEntity)
	{
		// For example, a null argument on the change instance gives change_note_mention, and a
		// non-null argument always wins over the instance's module.
		return (parentEntity == null ? module : parentEntity).toLowerCase() + "_note_mention";
	}

	/** Module name shown for the notification: the parent entity's name, capitalised. */
	public String getModuleNameForDynamicNotification(String parentEntity)
	{
		String name = parentEntity == null ? module : parentEntity;
		// Only the first letter changes, so request gives Request. An empty name is returned as it
		// is, which keeps charAt off an empty string.
		return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * Mails the mentioned users (comma-separated addresses) the note: the subject is the
	 * template's text (or "You were mentioned in <module> #id"), the body the note's text, with
	 * $(key) replaced by extraParams values.
	 */
	public void sendImmediateMentionNotification(String template, String toAddress, String mode, DataObject notesDO,
			JSONObject extraParams, String parentEntity, Long parentEntityId, String baseTable, Entity noteEntity) throws Exception
	{
		if (toAddress == null || toAddress.trim().isEmpty())
		{
			return;
		}
		String noteText = "";
		// The body is NOTESTEXT of the first row of baseTable in notesDO. Without the DataObject,
		// the table or that value, the body stays empty.
		Row note = notesDO == null || baseTable == null || !notesDO.containsTable(baseTable) ? null : notesDO.getFirstRow(baseTable);
		if (note != null && note.get("NOTESTEXT") != null)
		{
			noteText = String.valueOf(note.get("NOTESTEXT"));
		}
		String subject = template == null || template.isEmpty()
				? "You were mentioned in " + getModuleNameForDynamicNotification(parentEntity) + " #" + parentEntityId : template;
		if (extraParams != null)
		{
			for (String key : extraParams.keySet())
			{
				// Placeholders are replaced in both texts before the mode is checked. For example,
				// extraParams {"requester": "x"} turns $(requester) into x.
				subject = subject.replace("$(" + key + ")", extraParams.optString(key));
				noteText = noteText.replace("$(" + key + ")", extraParams.optString(key));
			}
		}
		// Only the mode E-Mail, in any letter case, sends mail. Any other mode is logged at INFO
		// and nothing is sent.
		if (!"E-Mail".equalsIgnoreCase(mode))
		{
			LOGGER.log(Level.INFO, "Mention notification mode {0} not sent by mail", mode);
			return;
		}
		NotificationFactory.getInstance().sendMailNotification(toAddress, subject, noteText, null, null);
	}

	/** Adds a space notification of the note for each mentioned user. */
	public void sendTechSpaceNotification(String notifyType, String module, Long parentEntityId, ArrayList<Long> mentions) throws Exception
	{
		if (mentions == null || mentions.isEmpty())
		{
			return;
		}
		// The mention list is passed in both list positions, and the module argument, not the
		// instance's module, names the notification's module.
		TechnicianSpaceUtil.addDynamicNotifEntries(mentions, mentions, new JSONObject().put("id", parentEntityId),
				APIContext.getLoggedInUserId(), notifyType, module);
	}
}

/*
 * Lets events other than add, update and delete reach workflows under one type; an implementing
 * enum supplies name() by itself.
 */
package com.calvodex.sdpod.v3api.workflow.event;

/**
 * An internal event of an entity that can fire workflows besides add/update/delete (a note
 * added, an approval acted on, a timer running out). Modules give their own events as enums
 * implementing this interface; the common ones are in {@link CommonEvents}.
 */
public interface EntityInternalEvent
{
	String name();

	enum CommonEvents implements EntityInternalEvent
	{
		NOTE_ADDED, ATTACHMENT_ADDED, APPROVAL_ADDED, APPROVAL_STATUS_CHANGED, TIMER_EXPIRED, WORKLOG_ADDED, TASK_STATUS_CHANGED
	}
}

/*
 * Hands one record write to the listeners. A null diff map or null messages become empty ones, so
 * listeners can read and add to them without null checks. The entity and the navigation info are
 * read from the request, not stored here.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * An add, update or delete of a record, as given to listeners: the request, the record before (read-only
 * copy, null for an add) and after (null for a delete) and the fields that differ.
 */
public class EntityEvent {
	public final APIRequest request;
	public final EntityBeanObject old_ro_beanobj;
	public final EntityBeanObject new_beanobj;
	public final Map<String, FieldDiff> differingValues;
	private final EventType type;
	private final EntityMessages entityMessages;

	public EntityEvent(EventType type, APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean,
			Map<String, FieldDiff> differingValues, EntityMessages entityMessages) {
		this.type = type;
		this.request = request;
		this.old_ro_beanobj = oldBean;
		this.new_beanobj = newBean;
		// A null map becomes an empty, mutable HashMap, so callers such as WorkFlowListener can
		// putAll workflow changes into it.
		this.differingValues = differingValues == null ? new HashMap<>() : differingValues;
		this.entityMessages = entityMessages == null ? new EntityMessages() : entityMessages;
	}

	public EventType getType() { return type; }
	public Entity getEntity() { return request.entity; }
	public NavigationInfo getNavigationInfo() { return request.navigationInfo; }
	public EntityMessages getEntityMessages() { return entityMessages; }
	/** A record flagged deleted, or updated to inactive (its metadata "inactive_field" set to true). */
	public boolean isMarkedAsDeleted() {
		// Only an update looks for the entity's inactive field. For other types, or an entity
		// without such a field, diff stays null.
		Field inactive = type == EventType.UPDATE ? APIFrameworkUtil.getInactiveField(getEntity()) : null;
		FieldDiff diff = inactive == null ? null : differingValues.get(inactive.getName());
		// The new value is compared by its text, so Boolean true and the string "true" both count,
		// and a MARKED_AS_DELETED event counts whatever the diff holds. Example: an update whose
		// inactive field diff has new value true gives true; new value false gives false.
		return type == EventType.MARKED_AS_DELETED || diff != null && "true".equals(String.valueOf(diff.getNewValue()));
	}

	@Override
	public String toString() {
		// Gives, for example, "UPDATE " followed by the request's own text.
		return type + " " + request;
	}
}

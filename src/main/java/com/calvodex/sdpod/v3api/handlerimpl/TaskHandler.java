/*
 * Adds to the default task handling a test of whether a user is assigned a task, and makes sure
 * the task's title reaches the parent's history entry.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Handler of the tasks of a parent record (request, change, release ...). Besides the default
 * handling it tells whether a user is assigned a task (as its owner or as a technician of its
 * group) and gives the task's id and title for the history of the parent.
 */
public class TaskHandler extends DefaultEntityHandler {

	protected static final Logger LOGGER = Logger.getLogger(TaskHandler.class.getName());

	public TaskHandler(Entity entity) {
		super(entity);
	}

	/** Whether the user owns the task or is a technician of the task's group. */
	protected boolean isTechOrGroupAssigned(Long userId, Long ownerId, Long groupId) throws Exception {
		// A missing user id is never treated as assigned.
		if (userId == null) {
			return false;
		}
		if (userId.equals(ownerId)) {
			return true;
		}
		if (groupId != null) {
			// Group membership is read from the group's technician map; the user counts only if
			// the map holds a non-null entry for the user id.
			Map<?, ?> technicians = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString());
			return technicians != null && technicians.get(userId) != null;
		}
		return false;
	}

	/** The task in the parent's history: its id and title (as stored in the task's data object). */
	@Override
	protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newDO) throws Exception {
		EntityBeanObject partial = super.getPartialFieldsForParentHistory(newDO);
		// When the default returns nothing, an empty bean is filled instead, so a title can still
		// be carried.
		if (partial == null) {
			partial = new EntityBeanObject(entity);
		}
		// The title is read from the first task row only if the default left it out and the title
		// field maps to a column; a null title is not added.
		if (!partial.has("title") && newDO.containsTable(entity.getTableName()) && entity.getFieldByName("title") != null
				&& entity.getFieldByName("title").getColumnName() != null) {
			Object title = newDO.getFirstValue(entity.getTableName(), entity.getFieldByName("title").getColumnName());
			if (title != null) {
				partial.put("title", title);
			}
		}
		return partial;
	}
}

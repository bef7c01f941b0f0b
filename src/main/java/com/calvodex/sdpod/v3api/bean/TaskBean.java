/*
 * Gives task records their own bean type; all data access is inherited.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Bean of a task of a request, change, release or project.
 */
public class TaskBean extends EntityBeanObject {

	public TaskBean() {
	}

	public TaskBean(Entity entity) {
		super(entity);
	}
}

/*
 * A typed bean for status records with no members beyond the inherited JSON access.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Bean of a status (request, task ...): id, name, colour and whether it stops the timer.
 */
public class StatusBean extends EntityBeanObject {

	public StatusBean() {
	}

	public StatusBean(Entity entity) {
		super(entity);
	}
}

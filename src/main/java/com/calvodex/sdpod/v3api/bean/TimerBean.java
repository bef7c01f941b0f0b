/*
 * A typed bean for timer records that adds nothing to the inherited JSON access.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Bean of a request timer rule: its criteria, duration and associated templates.
 */
public class TimerBean extends EntityBeanObject {

	public TimerBean() {
	}

	public TimerBean(Entity entity) {
		super(entity);
	}
}

/*
 * Carries notification data only through the inherited JSON record and serves as the entity's bean
 * type.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Bean of a notification to send: its type, recipients, subject and message, handed to the mail
 * notification job.
 */
public class NotificationBean extends EntityBeanObject {

	public NotificationBean() {
	}

	public NotificationBean(Entity entity) {
		super(entity);
	}
}

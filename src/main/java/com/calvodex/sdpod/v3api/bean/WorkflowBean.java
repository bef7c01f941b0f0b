package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Bean of a workflow; its statements and connectors are kept by WorkflowUtil as transient values.
 */
public class WorkflowBean extends EntityBeanObject {

	public WorkflowBean() {
	}

	public WorkflowBean(Entity entity) {
		super(entity);
	}
}

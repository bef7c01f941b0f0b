/*
 * Gives typed access to a connector's source and target statements and its workflow, each
 * converted on first read through StatementBean.bean and cached back into this record.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Bean of a workflow connector: an edge from a source statement to a target statement. The statements and
 * their ports sit in the groups "source" and "target" ({"source": {"source_statement": {..}, "source_port": ..}}).
 */
public class ConnectorBean extends EntityBeanObject {

	public ConnectorBean() {
	}

	public ConnectorBean(Entity entity) {
		super(entity);
	}

	public StatementBean getSourceStatement() {
		// The key is looked up through the connector entity's field metadata, so the field's group
		// decides where the statement is read from.
		return StatementBean.bean(this, "source_statement", "statement", StatementBean.class);
	}

	public StatementBean getTargetStatement() {
		return StatementBean.bean(this, "target_statement", "statement", StatementBean.class);
	}

	public WorkflowBean getWorkflow() {
		return StatementBean.bean(this, "workflow", "workflow", WorkflowBean.class);
	}
}

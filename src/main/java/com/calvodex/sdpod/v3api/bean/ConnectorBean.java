package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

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
		return statement("source_statement");
	}

	public StatementBean getTargetStatement() {
		return statement("target_statement");
	}

	public WorkflowBean getWorkflow() {
		return StatementBean.bean(this, "workflow", "workflow", WorkflowBean.class);
	}

	/** The statement in the field key (in its group) as a bean, kept there so later reads see the same object. */
	private StatementBean statement(String key) {
		Field field = getBeanEntity() == null ? null : getBeanEntity().getFieldByName(key);
		Object value = field == null ? opt(key) : opt(field);
		if (value instanceof StatementBean || !(value instanceof JSONObject)) {
			return value instanceof StatementBean ? (StatementBean) value : null;
		}
		StatementBean statement = (StatementBean) getBeanObject(Entity.getByName("statement"), (JSONObject) value);
		if (field == null) {
			put(key, statement);
		} else {
			put(field, statement);
		}
		return statement;
	}
}

/*
 * Reads a workflow statement's key, type, module and workflow. bean is the shared converter, also
 * used by ConnectorBean, that turns a nested JSON value into a typed bean and caches it in the
 * holder.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

/**
 * Bean of a workflow statement (a node of a workflow graph): its key, type, module and workflow.
 */
public class StatementBean extends EntityBeanObject {

	public StatementBean() {
	}

	public StatementBean(Entity entity) {
		super(entity);
	}

	/** The key that connectors use to name the statement; the id when no key is given. */
	public String getKey() {
		Object key = opt("key");
		// A missing or null key falls back to the id only when the record has one, so {"id": 12}
		// gives "12".
		if ((key == null || JSONObject.NULL.equals(key)) && has("id")) {
			key = opt("id");
		}
		return key == null || JSONObject.NULL.equals(key) ? null : key.toString();
	}

	/** The statement type object (its "name" is Stage, Approval, FieldUpdate ...). */
	public EntityBeanObject getType() {
		return getEntityBeanObject("type");
	}

	/** The module object of the statement. */
	public EntityBeanObject getModule() {
		return getEntityBeanObject("module");
	}

	/** The workflow that holds the statement. */
	public WorkflowBean getWorkflow() {
		return bean(this, "workflow", "workflow", WorkflowBean.class);
	}

	/**
	 * The value at key as a bean of the given class: kept when it already is one, else made from the
	 * JSON (for the entity the holder's field refers to, or the named entity) and stored back, so
	 * later reads see the same object.
	 */
	static <T extends EntityBeanObject> T bean(EntityBeanObject holder, String key, String entityName, Class<T> type) {
		Entity holderEntity = holder.getBeanEntity();
		Field field = holderEntity == null ? null : holderEntity.getFieldByName(key);
		// With field metadata the value is read through the field, so grouped fields are found
		// inside their group.
		Object value = field == null ? holder.opt(key) : holder.opt(field);
		if (type.isInstance(value)) {
			return type.cast(value);
		}
		if (!(value instanceof JSONObject)) {
			return null;
		}
		Entity entity = field != null && field.getRefEntity() != null ? field.getRefEntity() : entityName == null ? null : Entity.getByName(entityName);
		T bean;
		try {
			// The bean class must have a public no-argument constructor; otherwise an
			// IllegalStateException is thrown.
			bean = type.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot make a " + type.getSimpleName(), e);
		}
		bean.setBeanEntity(entity);
		// merge puts every key, so all copied keys are tracked in the new bean.
		bean.merge((JSONObject) value);
		if (field == null) {
			// The bean is stored back through put, so a read-only holder throws here, and the key
			// is tracked as user-given.
			holder.put(key, bean);
		} else {
			holder.put(field, bean);
		}
		return bean;
	}
}

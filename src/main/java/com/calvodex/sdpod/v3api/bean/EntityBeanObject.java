/*
 * Extends JSONObject with the entity the record belongs to, an ordered list of keys set while
 * tracking is on, a read-only switch and side values kept outside the JSON. Field-based accessors
 * route through holder, which places grouped fields inside a sub-object named by the group. Nested
 * references are converted to beans on first read and stored back, so repeated reads return the
 * same object and inherit the read-only flag. Beans are created through the entity's
 * getNewBeanObject, so subclasses such as StatementBean appear.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The JSON form of one record of an entity. It knows its entity, so nested references read back as beans of
 * the referred entity, and it tracks the keys put into it (the fields a request actually carried).
 */
public class EntityBeanObject extends JSONObject implements Cloneable {
	private Entity entity;
	/**
	 * getTrackedJSONKeys hands out this same list, not a copy.
	 */
	private final List<String> trackedKeys = new ArrayList<>();
	/**
	 * On by default, so keys copied in by the constructors and getBeanObject count as user-given
	 * unless tracking is switched off first.
	 */
	private boolean trackKeys = true;
	private boolean partialObject;
	private boolean readOnly;
	/**
	 * Not part of the JSON text and not carried over by clone.
	 */
	private final java.util.Map<String, Object> transientValues = new java.util.HashMap<>();

	public EntityBeanObject() {
		super();
	}

	public EntityBeanObject(Entity entity) {
		super();
		this.entity = entity;
	}

	/** A bean of the entity holding a copy of the given JSON's keys (nested objects are kept as they are). */
	public EntityBeanObject(Entity entity, JSONObject json) {
		this(entity);
		if (json != null) {
			for (String key : json.keySet()) {
				put(key, json.opt(key));
			}
		}
	}

	public static EntityBeanObject getNewBeanObject(Entity entity) {
		return entity.getNewBeanObject();
	}

	/** A new bean of the entity (of its bean class) holding the keys of the given JSON. */
	public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json) {
		return getBeanObject(entity, json);
	}

	/** Makes a bean of the entity from JSON: a bean of the entity's own bean class filled with the keys. */
	public static EntityBeanObject getBeanObject(Entity entity, JSONObject json) {
		// Unlike the two-argument constructor, this gives the entity's bean class, such as a
		// StatementBean, and every copied key goes through put.
		EntityBeanObject bean = entity.getNewBeanObject();
		if (json != null) {
			for (String key : json.keySet()) {
				bean.put(key, json.opt(key));
			}
		}
		return bean;
	}

	public Entity getBeanEntity() { return entity; }
	public void setBeanEntity(Entity entity) { this.entity = entity; }

	public String getEntityOrRelationName() {
		return entity == null ? null : entity.getName();
	}

	public String getModuleName() {
		return getEntityOrRelationName();
	}

	@Override
	public JSONObject put(String key, Object value) {
		// Checked before tracking, so a refused put leaves the tracked keys unchanged.
		if (readOnly) {
			throw new IllegalStateException("Bean of " + getEntityOrRelationName() + " is read-only");
		}
		// The contains check keeps each key once, in first-put order; putting a key again does not
		// move it.
		if (trackKeys && !trackedKeys.contains(key)) {
			trackedKeys.add(key);
		}
		return super.put(key, value);
	}

	@Override
	public Object remove(String key) {
		if (readOnly) {
			throw new IllegalStateException("Bean of " + getEntityOrRelationName() + " is read-only");
		}
		// Removing a key also forgets that the user gave it.
		trackedKeys.remove(key);
		return super.remove(key);
	}

	/** The object holding a field: the record, or for a field of a group (metadata "group") the group's object. */
	private JSONObject holder(Field field, boolean create) {
		if (field.getGroup() == null) {
			return this;
		}
		// Reads never create the group; only writes (create true) add an empty group object, and
		// that put is itself tracked as a key.
		if (optJSONObject(field.getGroup()) == null && create) {
			put(field.getGroup(), new JSONObject());
		}
		return optJSONObject(field.getGroup());
	}

	public JSONObject put(Field field, Object value) {
		return field.getGroup() == null ? put(field.getName(), value) : holder(field, true).put(field.getName(), value);
	}

	public Object remove(Field field) {
		// Like put, this passes create true, so the group object exists afterwards even if it was
		// absent before.
		return field.getGroup() == null ? remove(field.getName()) : holder(field, true).remove(field.getName());
	}

	public Object opt(Field field) {
		return holder(field, false) == null ? null : holder(field, false).opt(field.getName());
	}

	public boolean isNull(Field field) {
		return holder(field, false) == null || holder(field, false).isNull(field.getName());
	}

	public EntityBeanObject getEntityBeanObject(Field field) {
		if (field.getGroup() == null) {
			return getEntityBeanObject(field.getName());
		}
		JSONObject group = holder(field, false);
		Object value = group == null ? null : group.opt(field.getName());
		if (value instanceof EntityBeanObject) {
			return (EntityBeanObject) value;
		}
		if (!(value instanceof JSONObject)) {
			return null;
		}
		Entity ref = field.getRefEntity();
		// A field with no referred entity gets a plain bean without an entity.
		EntityBeanObject bean = ref == null ? new EntityBeanObject(null, (JSONObject) value) : getBeanObject(ref, (JSONObject) value);
		// group is a plain JSONObject, so this write skips the read-only check and key tracking
		// while replacing the raw JSON with the bean.
		group.put(field.getName(), bean);
		// The nested bean inherits read-only, so a read-only record cannot be changed through its
		// references.
		bean.readOnly = readOnly;
		return bean;
	}

	/** The keys that were put into this bean while tracking was on (the keys the user gave), in order. */
	public List<String> getTrackedJSONKeys() {
		return trackedKeys;
	}

	/** Whether the user gave this key (it was put while tracking was on). */
	public boolean isUserGivenField(String key) {
		return trackedKeys.contains(key);
	}

	/** A value kept with the bean but not part of its JSON. */
	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	/** Turns recording of the keys put into this bean on or off. */
	public void trackUserGivenJSONKeys(boolean track) {
		this.trackKeys = track;
	}

	/** Whether the bean holds only the partial fields of its record. */
	public boolean isPartialObject() { return partialObject; }
	public void setPartialObject(boolean partialObject) { this.partialObject = partialObject; }

	/** A read-only bean refuses put and remove (the old record given to listeners). */
	public void markreadonly(boolean readOnly) { this.readOnly = readOnly; }
	public boolean isReadOnly() { return readOnly; }

	/** The milliseconds of a date-time field ({"value": ms, ...} or a number), or null. */
	public Long getDateTimeValue(String key) {
		Object v = opt(key);
		if (v instanceof JSONObject) {
			v = ((JSONObject) v).opt("value");
		}
		if (v == null || v == JSONObject.NULL || "".equals(v.toString())) {
			return null;
		}
		// Numeric strings are parsed, so "1700" gives 1700; a non-numeric string throws
		// NumberFormatException.
		return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
	}

	public boolean has(Field field) {
		return field != null && holder(field, false) != null && holder(field, false).has(field.getName());
	}

	public Object get(Field field) {
		return opt(field);
	}

	/** The record id ("id"), or null. */
	public Long getId() {
		// Accepts a number or a numeric string, so "42" gives 42.
		Object id = opt("id");
		if (id == null || id == JSONObject.NULL) {
			return null;
		}
		return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
	}

	public void setId(Long id) {
		put("id", id);
	}

	/** The nested record under key as a bean of the referred entity, or null when absent or null. */
	public EntityBeanObject getEntityBeanObject(String key) {
		Object value = opt(key);
		if (value instanceof EntityBeanObject) {
			return (EntityBeanObject) value;
		}
		if (!(value instanceof JSONObject)) {
			return null;
		}
		// Without an entity or a matching reference field the nested bean has no entity, so its
		// own nested reads stay untyped.
		Field field = entity == null ? null : entity.getFieldByName(key);
		Entity ref = field == null ? null : field.getRefEntity();
		EntityBeanObject bean = ref == null ? new EntityBeanObject(null, (JSONObject) value) : getBeanObject(ref, (JSONObject) value);
		// super.put stores the converted bean without the read-only check or tracking, so reading
		// a reference from a read-only bean works and does not mark the key as user-given.
		super.put(key, bean);
		bean.readOnly = readOnly;
		return bean;
	}

	/** The id of the record referred under key, or null. */
	public Long getReferEntityID(String key) {
		Object value = opt(key);
		if (value instanceof JSONObject) {
			Object id = ((JSONObject) value).opt("id");
			if (id == null || id == JSONObject.NULL) {
				return null;
			}
			return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
		}
		// A bare number is taken as the id itself; a string value gives null, unlike getId.
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return null;
	}

	/** Puts every key of the other JSON into this bean, replacing the ones it has. */
	public EntityBeanObject merge(JSONObject other) {
		if (other != null) {
			for (String key : other.keySet()) {
				// Goes through put, so merged keys are tracked and a read-only bean throws.
				put(key, other.opt(key));
			}
		}
		return this;
	}

	@Override
	public EntityBeanObject clone() {
		EntityBeanObject copy = entity == null ? new EntityBeanObject() : entity.getNewBeanObject();
		for (String key : keySet()) {
			Object v = opt(key);
			// Nested objects and arrays are deep-copied by reparsing their JSON text, so nested
			// beans come back as plain JSONObjects without their entity.
			copy.put(key, v instanceof JSONObject ? new JSONObject(v.toString()) : v instanceof org.json.JSONArray ? new org.json.JSONArray(v.toString()) : v);
		}
		// The puts above tracked keys in the copy, so the list is reset to the source's tracked
		// keys to keep the same user-given set.
		copy.trackedKeys.clear();
		copy.trackedKeys.addAll(trackedKeys);
		copy.partialObject = partialObject;
		// readOnly is set last, after all puts, because a read-only copy would refuse them.
		copy.readOnly = readOnly;
		return copy;
	}
}

/*
 * Gives helpers over an entity's fields. Look-ups return null or an empty list for a null entity.
 * Partial and grouped views are built from the metadata. The parent's field that holds a child's
 * records is found by the name of the entity it refers to.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Look-ups over the fields of an entity. */
public class EntityFields {
	private EntityFields() {
	}

	public static Field getFieldByName(Entity entity, String fieldName) {
		return entity == null ? null : entity.getFieldByName(fieldName);
	}

	public static List<Field> getFields(Entity entity) {
		return entity == null ? new ArrayList<>() : entity.getFields();
	}

	/** The fields shown when a record of the entity is referred from another record. */
	public static List<Field> getPartialFields(Entity entity) {
		List<Field> list = new ArrayList<>();
		// Names in the partial list that match no field are skipped.
		for (String name : entity.getPartialFieldNames()) {
			Field f = entity.getFieldByName(name);
			if (f != null) {
				list.add(f);
			}
		}
		return list;
	}

	/** Fields with a "group" in the metadata, by group name, in field order. */
	public static Map<String, ArrayList<Field>> getGroupFieldsWithGroupName(Entity entity) {
		Map<String, ArrayList<Field>> groups = new LinkedHashMap<>();
		for (Field f : getFields(entity)) {
			String group = f.getMeta().optString("group", null);
			if (group != null) {
				// Groups keep the order in which their first field appears, and within a group the
				// fields keep field order.
				groups.computeIfAbsent(group, k -> new ArrayList<>()).add(f);
			}
		}
		return groups;
	}

	/** The field of the parent entity that holds the child entity's records, or null. */
	public static Field getCollectionFieldFromParentEntity(Entity entity, Entity parentEntity) {
		if (entity == null || parentEntity == null) {
			return null;
		}
		for (Field f : parentEntity.getFields()) {
			if (entity.getName().equals(f.getRefEntityName()) && f.isCollection()) {
				return f;
			}
		}
		// A collection field is preferred. Only when none exists is any field referring to the
		// child returned, such as a single reference.
		for (Field f : parentEntity.getFields()) {
			if (entity.getName().equals(f.getRefEntityName())) {
				return f;
			}
		}
		return null;
	}
}

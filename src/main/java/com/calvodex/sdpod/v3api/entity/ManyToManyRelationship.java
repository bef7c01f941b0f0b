/*
 * Models a mapping-table entity whose reference fields link two entities, and finds those fields
 * by the entity they point at.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A many-to-many association between two entities stored in a mapping table (metadata "kind":"relationship").
 * Its fields are the two references; "parent" names the entity it is reached from.
 */
public class ManyToManyRelationship extends Entity {
	public ManyToManyRelationship(JSONObject meta) {
		super(meta);
	}

	/** The reference field pointing at the given entity, or null. */
	public Field getFieldReferring(String entityName) {
		for (Field f : getFields()) {
			// Fields are scanned in getFields order, and the first match wins.
			if (entityName.equals(f.getRefEntityName())) {
				return f;
			}
		}
		return null;
	}

	/** The reference field pointing at any entity other than the given one, or null. */
	public Field getOtherField(String entityName) {
		for (Field f : getFields()) {
			// When both references point at the given entity, as in a self relationship, neither
			// counts as the other field and null comes back.
			if (f.getRefEntityName() != null && !entityName.equals(f.getRefEntityName())) {
				return f;
			}
		}
		return null;
	}
}

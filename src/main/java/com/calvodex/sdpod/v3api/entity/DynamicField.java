/*
 * Models a user-defined field in one of two ways: as declared in the entity metadata, with no
 * holder, or as built at run time under an entity's udf holder field. The run-time constructor
 * copies the definition and derives the table and column from its relational_mapping before the
 * base Field receives it. Entity.replaceUDFFields relies on isHeldUDF to tell the two kinds apart.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/** A user-defined field (udf_*) held under an entity's udf holder field; it belongs to a field group. */
public class DynamicField extends Field {
	public DynamicField(Entity entity, JSONObject meta) {
		super(entity, meta);
		// A metadata-declared field has no holder, which keeps it out of isHeldUDF and so out of
		// the removal in replaceUDFFields.
		this.udfHolder = null;
	}

	/**
	 * A user-defined field built from its definition (name, display_name, type, "relational_mapping":
	 * "TABLE.COLUMN") under the entity's udf holder field.
	 */
	public DynamicField(Field udfHolder, JSONObject fieldJson, Long id) {
		super(udfHolder.getEntity(), withMapping(fieldJson, id));
		this.udfHolder = udfHolder;
	}

	private final Field udfHolder;

	private static JSONObject withMapping(JSONObject json, Long id) {
		// Reparses a copy, so the caller's definition is left unchanged.
		JSONObject meta = new JSONObject(json.toString());
		String mapping = meta.optString("relational_mapping", null);
		// Splits at the last dot: "T.C" gives table "T" and column "C", and "A.B.C" gives table
		// "A.B". An explicit column wins, and a mapping without a dot adds nothing.
		if (mapping != null && mapping.contains(".") && !meta.has("column")) {
			meta.put("table", mapping.substring(0, mapping.lastIndexOf('.')));
			meta.put("column", mapping.substring(mapping.lastIndexOf('.') + 1));
		}
		if (id != null) {
			meta.put("id", id);
		}
		return meta;
	}

	/** The udf holder field this field belongs to (null for one declared in the metadata). */
	public Field getUdfHolder() {
		return udfHolder;
	}

	/** Whether the field is an additional field of a udf holder (not one declared in the metadata). */
	public static boolean isHeldUDF(Field field) {
		return field instanceof DynamicField && ((DynamicField) field).getUdfHolder() != null;
	}

	public Long getId() {
		return meta.has("id") ? meta.getLong("id") : null;
	}

	@Override
	public boolean isDynamicField() {
		return true;
	}

	/** The field type as offered for user-defined fields (e.g. "Single Line"), from "display_type" or "type". */
	public String getDisplayType() {
		return meta.optString("display_type", meta.optString("type", null));
	}

	public String getFieldGroup() {
		return meta.optString("group", meta.optString("field_group", null));
	}
}

/*
 * Lists the kinds of user-defined field, ties each to the FieldType it is stored as, and converts
 * a JSON value for such a field.
 */
package com.calvodex.sdpod.v3api.entity;

/** Field types offered for user-defined (dynamic) fields, with the stored FieldType of each. */
public enum FieldTypes {
	SINGLE_LINE(FieldType.STRING), MULTI_LINE(FieldType.STRING), HTML(FieldType.HTML), NUMERIC(FieldType.LONG),
	DECIMAL(FieldType.DOUBLE), DATE_TIME(FieldType.DATE), PICK_LIST(FieldType.ENTITY), RADIO(FieldType.ENTITY),
	CHECK_BOX(FieldType.MULTI_SELECT), MULTI_SELECT(FieldType.MULTI_SELECT), BOOLEAN(FieldType.BOOLEAN);

	private final FieldType fieldType;

	FieldTypes(FieldType fieldType) {
		this.fieldType = fieldType;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	/** The value to store for a JSON value of the field: a reference gives its id, a date its milliseconds. */
	public static Object valueOf(Field field, Object jsonValue) {
		if (jsonValue == null || jsonValue == org.json.JSONObject.NULL) {
			return null;
		}
		// A reference object stores its "id", or its "value" when it has no id; for example,
		// {"id":5} on a LONG field gives 5L.
		if (jsonValue instanceof org.json.JSONObject) {
			org.json.JSONObject obj = (org.json.JSONObject) jsonValue;
			Object inner = obj.has("id") ? obj.get("id") : obj.opt("value");
			return field.getFieldType().toColumnValue(inner);
		}
		if (jsonValue instanceof org.json.JSONArray) {
			// An array is kept as its JSON text, e.g. "[1,2]", whatever the field type.
			return jsonValue.toString();
		}
		return field.getFieldType().toColumnValue(jsonValue);
	}

	/**
	 * Pick lists, radios, check boxes and multi-selects are the selectable kinds.
	 */
	public boolean isSelectable() {
		return fieldType == FieldType.ENTITY || fieldType == FieldType.MULTI_SELECT;
	}
}

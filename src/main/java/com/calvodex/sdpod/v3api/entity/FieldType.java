/*
 * Maps metadata type names to a fixed set of value types and converts input values to the values
 * stored for them.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * Value type of an entity field, as named by "type" in the entity metadata. CHILD: the one record of a
 * one-to-one child entity ("ref"), kept in the child's table and shown inside this record.
 */
public enum FieldType {
	STRING, LONG, INTEGER, DOUBLE, BOOLEAN, DATE, HTML, ENTITY, MULTI_SELECT, COLLECTION, JSON, CHILD;

	/** Reads a metadata type name (case-insensitive); unknown names are STRING. */
	public static FieldType of(String name) {
		if (name == null) {
			return STRING;
		}
		try {
			return valueOf(name.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			return STRING;
		}
	}

	/** Converts a JSON input value to the stored column value. */
	public Object toColumnValue(Object value) {
		if (value == null || value == org.json.JSONObject.NULL) {
			return null;
		}
		String s = String.valueOf(value);
		switch (this) {
			case LONG:
			case DATE:
			case ENTITY:
				// Numbers convert directly, and a double is truncated by longValue. Text is
				// trimmed and parsed, so "42 " gives 42 and "abc" throws NumberFormatException,
				// which the caller must catch.
				if (value instanceof Number) {
					return ((Number) value).longValue();
				}
				return s.isEmpty() ? null : Long.valueOf(s.trim());
			case INTEGER:
				if (value instanceof Number) {
					return ((Number) value).intValue();
				}
				return s.isEmpty() ? null : Integer.valueOf(s.trim());
			case DOUBLE:
				if (value instanceof Number) {
					return ((Number) value).doubleValue();
				}
				return s.isEmpty() ? null : Double.valueOf(s.trim());
			case BOOLEAN:
				// Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" store as
				// false.
				return value instanceof Boolean ? value : Boolean.valueOf(s.trim());
			default:
				// STRING, HTML, JSON, MULTI_SELECT, COLLECTION and CHILD keep the value's text
				// form.
				return s;
		}
	}
}

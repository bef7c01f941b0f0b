/*
 * Holds one before/after pair, named either by a Field or by a plain column name. Every
 * constructor passes through the four-argument one, and only the udf holder can change afterwards.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Field;

/** The change of one field (or of one column, for history) between the stored and the new record. */
public class FieldDiff {
	private final Field field;
	private final String fieldOrColName;
	private final Object oldValue;
	private final Object newValue;
	private Field udfHolder;

	public FieldDiff(Field field, Object oldValue, Object newValue) {
		// A null field leaves the name null as well.
		this(field, field != null ? field.getName() : null, oldValue, newValue);
	}

	public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
		this(null, fieldOrColName, oldValue, newValue);
	}

	/** A diff of a column (e.g. a udf column) found under a udf holder field. */
	public FieldDiff(String fieldOrColName, Field udfHolder, Object oldValue, Object newValue) {
		// Chains through the column-name constructor and then sets the holder, so field stays
		// null.
		this(null, fieldOrColName, oldValue, newValue);
		this.udfHolder = udfHolder;
	}

	public FieldDiff(Field field, String fieldOrColName, Object oldValue, Object newValue) {
		this.field = field;
		this.fieldOrColName = fieldOrColName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Field getField() { return field; }
	public String getFieldOrColName() { return fieldOrColName; }
	public Object getOldValue() { return oldValue; }
	public Object getNewValue() { return newValue; }
	/**
	 * A column-only diff has no field, so it never counts as dynamic.
	 */
	public boolean isDynamicField() { return field != null && field.isDynamicField(); }
	/** The udf holder field a dynamic field's change was found under, or null. */
	public Field getUDFHolder() { return udfHolder; }
	public void setUDFHolder(Field udfHolder) { this.udfHolder = udfHolder; }

	@Override
	public String toString() {
		// For example "status: Open -> Closed"; null values print as "null".
		return fieldOrColName + ": " + oldValue + " -> " + newValue;
	}
}

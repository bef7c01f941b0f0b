/*
 * Wraps one field's JSON metadata and answers questions about it for the handlers and validators.
 * The constructor reads name, column, table, ref, type, read_only and tuple once. Most other flags
 * are read from the kept metadata object on each call, so changes made to that object show through
 * them. Only the read-only flag can be changed after construction, through markreadonly.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One field of an entity, from the entity metadata: its JSON name, the column (and table) it is stored in,
 * its value type, the entity it refers to (for references and collections) and its flags.
 */
public class Field {
	protected final Entity entity;
	protected final String name;
	protected final String columnName;
	protected final String tableName;
	protected final FieldType fieldType;
	protected final String refEntityName;
	protected final JSONObject meta;
	private boolean readOnly;
	private final List<TupleProperty> tuplePropertyList = new ArrayList<>();

	public Field(Entity entity, JSONObject meta) {
		this.entity = entity;
		this.meta = meta;
		this.name = meta.getString("name");
		this.columnName = meta.optString("column", null);
		// A field without its own table is taken to live in the owning entity's table; a field
		// with no entity gets null.
		this.tableName = meta.optString("table", entity != null ? entity.getTableName() : null);
		this.refEntityName = meta.optString("ref", null);
		// With no written type, a field naming a ref defaults to "entity" and any other field to
		// "string". FieldType.of then maps "entity" to ENTITY and any unknown name to STRING.
		String type = meta.optString("type", refEntityName != null ? "entity" : "string");
		this.fieldType = FieldType.of(type);
		this.readOnly = meta.optBoolean("read_only", false);
		// At most one TupleProperty is ever added, from the "tuple" object.
		if (meta.optJSONObject("tuple") != null) {
			tuplePropertyList.add(TupleProperty.fromJSON(meta.getJSONObject("tuple")));
		}
	}

	public String getName() { return name; }
	public Entity getEntity() { return entity; }
	public String getColumnName() { return columnName; }
	public String getTableName() { return tableName; }
	public FieldType getFieldType() { return fieldType; }
	public String getRefEntityName() { return refEntityName; }

	/** The metadata type name as written in the metadata file, null when none was written. */
	public String getType() {
		return meta.has("type") ? meta.getString("type") : null;
	}

	public Entity getRefEntity() {
		return refEntityName == null ? null : Entity.getByName(refEntityName);
	}

	/** A field whose value is a list of records of the referred entity (child records or a mapping table). */
	public boolean isCollection() {
		return fieldType == FieldType.COLLECTION || fieldType == FieldType.MULTI_SELECT;
	}

	/**
	 * A field read and written through the records of the referred entity: a one-to-one child ("child") or a
	 * collection whose records hold this record's id in their field "ref_field".
	 */
	public boolean isSubEntityField() {
		// A MULTI_SELECT, or a COLLECTION without ref_field, counts as a collection but not as a
		// sub-entity field.
		return fieldType == FieldType.CHILD || (fieldType == FieldType.COLLECTION && meta.has("ref_field"));
	}

	/** The referred entity's field holding this record's id: "ref_field", else the child entity's parent field. */
	public Field getRefEntityField() {
		Entity ref = getRefEntity();
		if (ref == null) {
			return null;
		}
		return meta.has("ref_field") ? ref.getFieldByName(meta.getString("ref_field")) : ref.getParentField();
	}

	/** A field that is not stored in a column of the entity's own table. */
	public boolean isDummyColumn() {
		return columnName == null;
	}

	public boolean isDynamicField() { return false; }
	/** The group the field is shown in (metadata "group"), or null. */
	public String getGroup() { return meta.optString("group", null); }
	public boolean isUDFFieldHolder() { return meta.optBoolean("udf_holder", false); }
	public boolean isGroupHolder() { return meta.optBoolean("group_holder", false); }
	public boolean isInternal() { return meta.optBoolean("internal", false); }
	public boolean isMandatory() { return meta.optBoolean("mandatory", false); }
	public boolean isNonEditable() { return meta.optBoolean("non_editable", false); }
	public boolean isReadOnly() { return readOnly; }
	/**
	 * Overrides, for this instance only, the read_only value the constructor read; the metadata
	 * keeps its own value.
	 */
	public void markreadonly(boolean readOnly) { this.readOnly = readOnly; }
	/**
	 * Selectable and searchable are derived rather than read from metadata: any field with a ref
	 * is selectable, and any field with a column is searchable.
	 */
	public boolean isSelectable() { return refEntityName != null; }
	public boolean isSearchable() { return !isDummyColumn(); }
	/**
	 * Null when max_length is absent, and DefaultEntityValidator then checks no length.
	 */
	public Integer getMaxLength() { return meta.has("max_length") ? meta.getInt("max_length") : null; }

	/** Security attributes (e.g. {"type":"email"}) that restrict the accepted value, or null. */
	public JSONObject getSecurityAttr() { return meta.optJSONObject("security"); }

	/** The label shown for the field. */
	public String getDisplayValue() { return meta.optString("display_name", name); }

	/** Allowed plain values (for a string field that takes one of a fixed list), or null. */
	public JSONArray getAllowedValues() { return meta.optJSONArray("allowed_values"); }

	public List getTuplePropertyList() { return tuplePropertyList; }

	public JSONObject getMeta() { return meta; }

	@Override
	public String toString() {
		// Prints as entityName.fieldName, or as the bare name when there is no entity.
		return (entity != null ? entity.getName() + "." : "") + name;
	}
}

/*
 * Keeps the additional (user-defined) fields of entities that have a udf holder field, and moves
 * their values between API records and the tables that store them. refreshFields rebuilds an
 * entity's held fields from the category and column alias tables and swaps them in at once.
 * readValues and writeValues then work on whatever held fields the entity lists at the time of the
 * call, grouped by table through udfFieldsByTable, and match each table's row to the record by the
 * entity's key column. getDynamicField resolves one name, first from entity metadata and then from
 * ColumnAliases rows. getGivenUDFField guards the names given inside the holder object.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Handler of the values of additional (user-defined) fields kept under an entity's udf holder
 * field, and lookup of one such field by name.
 */
public class UDFValueHandler extends DefaultEntityHandler {

	private static final Logger LOGGER = Logger.getLogger(UDFValueHandler.class.getName());

	public UDFValueHandler(Entity entity) {
		super(entity);
	}

	/**
	 * The additional field of that name under the holder field: from the entity metadata (the
	 * holder's entity or the entity it refers to), else from the field definitions (ColumnAliases)
	 * of the holder's table; null when there is none.
	 */
	public static Field getDynamicField(Field udfHolder, String fieldName) {
		// A missing holder or name gives null rather than an error.
		if (udfHolder == null || fieldName == null) {
			return null;
		}
		Entity valuesEntity = udfHolder.getRefEntity();
		Field field = valuesEntity != null ? valuesEntity.getFieldByName(fieldName) : null;
		// The holder's own entity only counts a field that is dynamic, so an ordinary field of the
		// same name is never returned here.
		if (field == null && udfHolder.getEntity() != null) {
			Field own = udfHolder.getEntity().getFieldByName(fieldName);
			field = own != null && own.isDynamicField() ? own : null;
		}
		if (field != null) {
			return field;
		}
		String table = udfHolder.getTableName();
		try {
			// Any failure while reading the definitions is logged below and gives null, as no
			// match does.
			DataObject definitions = ServiceDeskUtil.getInstance().getUDFDO(table);
			if (!definitions.containsTable("ColumnAliases")) {
				return null;
			}
			for (Iterator<Row> it = definitions.getRows("ColumnAliases"); it.hasNext(); ) {
				Row row = it.next();
				String column = (String) row.get("COLUMNNAME");
				// The column matches ignoring case, the alias exactly: "udf_long1" finds column
				// "UDF_LONG1", while an alias must be given with its own case.
				if (fieldName.equalsIgnoreCase(column) || fieldName.equals(row.get("ALIASNAME"))) {
					// The name is the lower-cased column, so column "UDF_CHAR1" yields
					// "udf_char1"; the display name and table fall back to the asked name and the
					// holder's table.
					JSONObject meta = new JSONObject().put("name", column == null ? fieldName : column.toLowerCase())
							.put("display_name", row.get("ALIASNAME") == null ? fieldName : row.get("ALIASNAME"))
							.put("table", row.get("TABLENAME") == null ? table : row.get("TABLENAME")).put("column", column).put("dynamic", true);
					if (row.get("FIELD_GROUP") != null) {
						meta.put("group", row.get("FIELD_GROUP"));
					}
					// A new field object is built on every call, owned by the referenced entity
					// when the holder has one, else by the holder's entity.
					return new DynamicField(valuesEntity != null ? valuesEntity : udfHolder.getEntity(), meta);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read the additional fields of " + table, e);
		}
		return null;
	}

	/** The entity that holds the additional fields of each category module. */
	private static final Map<String, String> ENTITY_OF_MODULE = Map.of("request", "request", "task", "request_task");

	/** Rebuilds the additional fields of every module's entity. */
	public static void refreshFields() throws Exception {
		// An exception in one module stops the loop, so later modules keep their previous fields.
		for (String module : ENTITY_OF_MODULE.keySet()) {
			refreshFields(module);
		}
	}

	/**
	 * Gives the entity of the category module (request, task) its additional fields under its udf holder
	 * field: one per column alias of the module's categories that is not deleted, not a resource question
	 * and has a column in a table keyed by the entity's key, typed by that column.
	 */
	public static void refreshFields(String module) throws Exception {
		Entity entity = Entity.getByName(ENTITY_OF_MODULE.get(module));
		Field holder = entity == null ? null : entity.getUDFHolder();
		// An entity without a holder is left untouched.
		if (holder == null) {
			return;
		}
		String aliases = AdditionalFieldConstants.COLUMN_ALIASES, categories = AdditionalFieldConstants.CATEGORY_TABLE;
		List<Object> categoryIds = new ArrayList<>();
		// Collects the ids of every category of the module; the aliases below are limited to these
		// categories.
		for (Iterator<Row> it = DataAccess.get(categories, new Criteria(Column.getColumn(categories, "MODULE"), module, QueryConstants.EQUAL)).getRows(categories); it.hasNext(); ) {
			categoryIds.add(it.next().get("CATEGORY_ID"));
		}
		List<DynamicField> fields = new ArrayList<>();
		DataObject dobj = DataAccess.get(aliases, new Criteria(Column.getColumn(aliases, "CATEGORY_ID"), categoryIds.toArray(), QueryConstants.IN)
				.and(new Criteria(Column.getColumn(aliases, "STATUS"), AdditionalFieldUtil.getFieldStatusId("deleted"), QueryConstants.NOT_EQUAL)));
		for (Iterator<Row> it = dobj.getRows(aliases); it.hasNext(); ) {
			Row row = it.next();
			String table = (String) row.get("TABLENAME"), column = (String) row.get("COLUMNNAME");
			TableDefinition def = table == null ? null : DataStore.getTableDefinition(table);
			// Skipped: aliases without a column, tables unknown to the data store, tables whose
			// key column differs from the entity's (ignoring case), since values are matched by
			// the entity's key, and the "resources" group.
			if (column == null || def == null || !entity.getKeyColumn().equalsIgnoreCase(def.getKeyColumn()) || "resources".equals(row.get("FIELD_GROUP"))) {
				continue;
			}
			// LONG maps to long and DOUBLE to double; any other column type is exposed as string.
			String type = def.getColumnType(column);
			// relational_mapping joins table and column, such as "WorkOrder_Fields.UDF_LONG1";
			// putOpt leaves field_group out when the row has none.
			JSONObject meta = new JSONObject().put("name", row.get("API_NAME")).put("display_name", row.get("ALIASNAME")).put("relational_mapping", table + "." + column)
					.put("type", "LONG".equals(type) ? "long" : "DOUBLE".equals(type) ? "double" : "string").putOpt("field_group", row.get("FIELD_GROUP"));
			// The alias id is parsed from its text, so a value that is not a number throws and
			// aborts the refresh.
			fields.add(new DynamicField(holder, meta, Long.valueOf(row.get("COLUMNALIASESID").toString())));
		}
		// The new set replaces the old only after every row has been read, so a failure above
		// leaves the previous fields in place.
		entity.replaceUDFFields(fields);
		LOGGER.log(Level.FINE, "{0} holds {1} additional fields", new Object[]{entity, fields.size()});
	}

	/**
	 * The additional fields of the entity's record as {name: value}: from the rows of their tables read
	 * with the record (a request's tables joined by RequestUDFUtil.appendUDFColumns), else read from their tables.
	 */
	public static JSONObject readValues(Entity entity, Long id, DataObject read) throws Exception {
		JSONObject values = new JSONObject();
		for (Map.Entry<String, List<Field>> table : udfFieldsByTable(entity).entrySet()) {
			Criteria ofRecord = new Criteria(Column.getColumn(table.getKey(), entity.getKeyColumn()), id, QueryConstants.EQUAL);
			// Uses the caller's DataObject when it holds the table and otherwise issues one query
			// per table; when the table is present but has no row for the record, no query is made
			// and every value is null.
			Row row = read != null && read.containsTable(table.getKey()) ? read.getRow(table.getKey(), ofRecord) : DataAccess.get(table.getKey(), ofRecord).getFirstRow(table.getKey());
			for (Field field : table.getValue()) {
				// Every held field gets a key, with JSONObject.NULL for a missing row or a null
				// column.
				values.put(field.getName(), row == null || row.get(field.getColumnName()) == null ? JSONObject.NULL : row.get(field.getColumnName()));
			}
		}
		return values;
	}

	/**
	 * Writes the additional fields given in the record (by their own names, or inside its udf holder field)
	 * to their tables: the record's row of a table is updated, or added when it has none.
	 */
	public static void writeValues(Entity entity, Long id, JSONObject bean) throws Exception {
		Field holder = entity.getUDFHolder();
		// The holder's object is read only when the holder exists and its value is a JSON object;
		// otherwise only top-level names count.
		JSONObject given = holder == null ? null : bean.optJSONObject(holder.getName());
		for (Map.Entry<String, List<Field>> table : udfFieldsByTable(entity).entrySet()) {
			DataObject dobj = DataAccess.get(table.getKey(), new Criteria(Column.getColumn(table.getKey(), entity.getKeyColumn()), id, QueryConstants.EQUAL));
			Row row = dobj.getFirstRow(table.getKey());
			// changed records whether any field of this table was given, so untouched tables are
			// never written.
			boolean isNew = row == null, changed = false;
			if (isNew) {
				row = new Row(table.getKey());
				// A new row carries the record's key so that later reads find it.
				row.set(entity.getKeyColumn(), id);
			}
			for (Field field : table.getValue()) {
				// A top-level name wins over the holder object: for a top-level udf_a of 1 and 2
				// inside the holder, 1 is written.
				JSONObject from = bean.has(field.getName()) || given == null ? bean : given;
				if (from.has(field.getName())) {
					row.set(field.getColumnName(), field.getFieldType().toColumnValue(from.get(field.getName())));
					changed = true;
				}
			}
			// A new row is added only when at least one value was given, so no empty rows are
			// created.
			if (changed && isNew) {
				dobj.addRow(row);
				DataAccess.add(dobj);
			} else if (changed) {
				dobj.updateRow(row);
				DataAccess.update(dobj);
			}
		}
	}

	/** The value of each name given in the udf holder field must be one of the entity's additional fields; 4001 otherwise. */
	public static Field getGivenUDFField(Entity entity, Field holder, String name) throws SDPAPIException {
		Field field = entity.getFieldByName(name);
		// The holder is compared by identity, so a dynamic field held by another holder is refused
		// too.
		if (!(field instanceof DynamicField) || ((DynamicField) field).getUdfHolder() != holder) {
			// The error path names the holder and the field, such as "udf_fields.udf_x".
			throw new SDPAPIException("sdp.api.unknown.field", new Object[]{name}, 4001, holder.getName() + "." + name);
		}
		return field;
	}

	private static Map<String, List<Field>> udfFieldsByTable(Entity entity) {
		// LinkedHashMap keeps tables in the order their first field appears among the entity's
		// fields, so tables are read and written in that order.
		Map<String, List<Field>> byTable = new LinkedHashMap<>();
		for (Field field : entity.getFields()) {
			if (DynamicField.isHeldUDF(field)) {
				byTable.computeIfAbsent(field.getTableName(), t -> new ArrayList<>()).add(field);
			}
		}
		return byTable;
	}
}

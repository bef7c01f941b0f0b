package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Iterator;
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
		if (udfHolder == null || fieldName == null) {
			return null;
		}
		Entity valuesEntity = udfHolder.getRefEntity();
		Field field = valuesEntity != null ? valuesEntity.getFieldByName(fieldName) : null;
		if (field == null && udfHolder.getEntity() != null) {
			Field own = udfHolder.getEntity().getFieldByName(fieldName);
			field = own != null && own.isDynamicField() ? own : null;
		}
		if (field != null) {
			return field;
		}
		String table = udfHolder.getTableName();
		try {
			DataObject definitions = ServiceDeskUtil.getInstance().getUDFDO(table);
			if (!definitions.containsTable("ColumnAliases")) {
				return null;
			}
			for (Iterator<Row> it = definitions.getRows("ColumnAliases"); it.hasNext(); ) {
				Row row = it.next();
				String column = (String) row.get("COLUMNNAME");
				if (fieldName.equalsIgnoreCase(column) || fieldName.equals(row.get("ALIASNAME"))) {
					JSONObject meta = new JSONObject().put("name", column == null ? fieldName : column.toLowerCase())
							.put("display_name", row.get("ALIASNAME") == null ? fieldName : row.get("ALIASNAME"))
							.put("table", row.get("TABLENAME") == null ? table : row.get("TABLENAME")).put("column", column).put("dynamic", true);
					if (row.get("FIELD_GROUP") != null) {
						meta.put("group", row.get("FIELD_GROUP"));
					}
					return new DynamicField(valuesEntity != null ? valuesEntity : udfHolder.getEntity(), meta);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read the additional fields of " + table, e);
		}
		return null;
	}
}

/*
 * Reads and changes additional field categories in UDF_Category, whose CONFIG column holds JSON
 * text that is parsed afresh on each call. Lookups by name throw when the name is unknown, while
 * lookups by criteria return null instead. Table lists, column limits, status codes and option
 * records serve the UDF agents when they pick a table for a new field and describe picklist
 * options.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and updates additional field categories (UDF_Category: CATEGORY_ID, NAME, MODULE,
 * OPTION_ENTITY, CONFIG as JSON text) and their picklist options.
 */
public class AdditionalFieldUtil {
    private static final Logger LOGGER = Logger.getLogger(AdditionalFieldUtil.class.getName());
    private static final String CATEGORY = AdditionalFieldConstants.CATEGORY_TABLE;

    private AdditionalFieldUtil() {
    }

    /**
     * Returns null when nothing matches, and only the first row otherwise.
     */
    private static Row getCategoryRow(Criteria crit) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get(CATEGORY, crit);
        return dobj.isEmpty() ? null : dobj.getFirstRow(CATEGORY);
    }

    private static Row getCategoryRow(String categoryName) throws Exception {
        Row row = getCategoryRow(new Criteria(Column.getColumn(CATEGORY, "NAME"), categoryName, QueryConstants.EQUAL));
        if (row == null) {
            throw new IllegalArgumentException("No additional field category " + categoryName);
        }
        return row;
    }

    /** One value of the category's configuration (e.g. "current_tables"); null when not set. */
    public static Object getConfig(String categoryName, String configType) throws Exception {
        String config = (String) getCategoryRow(categoryName).get("CONFIG");
        // opt returns null for a missing key, so both a missing CONFIG and a missing entry give
        // null. CONFIG text that is not JSON throws.
        return config == null ? null : new JSONObject(config).opt(configType);
    }

    /** Id of the category with this name. */
    public static Long getCategoryId(String categoryName) throws Exception {
        Object id = getCategoryRow(categoryName).get("CATEGORY_ID");
        // The id is read through its text, so any numeric column type gives a Long.
        return id == null ? null : Long.valueOf(id.toString());
    }

    /** Records the table that now receives new fields of the category, first in its table list. */
    public static void updateCategoryTableName(Long categoryId, String tableName, boolean isMultiSelect) throws Exception {
        // Unlike the name lookups, this reads by id and throws its own exception when the category
        // is absent.
        DataObject dobj = DataAccessUtil.getInstance().get(CATEGORY, new Criteria(Column.getColumn(CATEGORY, "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
        if (dobj.isEmpty()) {
            throw new IllegalArgumentException("No additional field category " + categoryId);
        }
        Row row = dobj.getFirstRow(CATEGORY);
        String text = (String) row.get("CONFIG");
        // Starts from an empty object when CONFIG is null, so other entries are kept and only one
        // key changes.
        JSONObject config = text == null ? new JSONObject() : new JSONObject(text);
        // The table name is stored under "current_multi_select_table" or "current_table". The
        // plural lists that getTables reads are left unchanged.
        config.put(isMultiSelect ? "current_multi_select_table" : "current_table", tableName);
        row.set("CONFIG", config.toString());
        dobj.updateRow(row);
        DataAccessUtil.getInstance().update(dobj);
        LOGGER.log(Level.FINE, "Category {0} now fills {1}", new Object[]{categoryId, tableName});
    }

    /** A table is full once it holds max columns besides its key column. */
    public static boolean isMaxColumnLimitReached(boolean isMultiSelect, long columnCount, long maxColumns) {
        // Multi-select tables also carry the option-key column next to the record key.
        long fixedColumns = isMultiSelect ? 2 : 1;
        // Example: a single-select table with 11 columns and a maximum of 10 gives 11 - 1 = 10, so
        // it is full. A multi-select table with 11 columns gives 9 and still has room.
        return columnCount - fixedColumns >= maxColumns;
    }

    /** Code of a field status name ("published", "suspended", "deleted"). */
    public static long getFieldStatusId(String status) {
        // getKey looks the name up in reverse, so "deleted" gives 3. The match is case-sensitive,
        // and an unknown name throws.
        Long id = AdditionalFieldConstants.FIELD_STATUS.getKey(status);
        if (id == null) {
            throw new IllegalArgumentException("Unknown field status " + status);
        }
        return id.longValue();
    }

    /** The option entity of the category named by "id" or "name" in the object. */
    public static Entity getOptionEntityByCategory(JSONObject categoryObject) throws Exception {
        // A non-null "id" takes precedence over "name". Without either, optString gives an empty
        // name, and that empty name is what gets looked up.
        Row row = categoryObject.has("id") && !categoryObject.isNull("id")
                ? getCategoryRow(new Criteria(Column.getColumn(CATEGORY, "CATEGORY_ID"), categoryObject.getLong("id"), QueryConstants.EQUAL))
                : getCategoryRow(new Criteria(Column.getColumn(CATEGORY, "NAME"), categoryObject.optString("name"), QueryConstants.EQUAL));
        if (row == null || row.get("OPTION_ENTITY") == null) {
            throw new IllegalArgumentException("No option entity for category " + categoryObject);
        }
        return Entity.getByName((String) row.get("OPTION_ENTITY"));
    }

    /** An option of the option entity as {"id","name",...}; empty when it does not exist. */
    public static JSONObject getOptionsData(Entity optionEntity, Long optionId) throws Exception {
        // The table and key column come from the entity's identifier field, so any option entity
        // works without naming its table here.
        String table = optionEntity.getIdentifierField().getTableName();
        String keyColumn = optionEntity.getIdentifierField().getColumnName();
        DataObject dobj = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, keyColumn), optionId, QueryConstants.EQUAL));
        JSONObject option = new JSONObject();
        if (!dobj.isEmpty()) {
            Row row = dobj.getFirstRow(table);
            option.put("id", row.get(keyColumn));
            // VALUE is preferred over NAME as the option's label.
            Object name = row.get("VALUE") != null ? row.get("VALUE") : row.get("NAME");
            option.put("name", name);
            // is_deleted is true only when the column holds Boolean.TRUE; null or any other value
            // gives false.
            option.put("is_deleted", Boolean.TRUE.equals(row.get("IS_DELETED")));
        }
        return option;
    }

    /** Tables of the category configuration list as strings. */
    static JSONArray getTables(String categoryName, String configType) throws Exception {
        Object tables = getConfig(categoryName, configType);
        // A missing entry, or one that is not an array, gives an empty array, so callers can loop
        // without checks.
        return tables instanceof JSONArray ? (JSONArray) tables : new JSONArray();
    }
}

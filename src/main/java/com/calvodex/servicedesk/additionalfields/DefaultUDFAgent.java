/*
 * Decides which table and column hold the values of a field in one category, and keeps the store's
 * table definitions and the UDF_ColumnDefinition rows in step with the field.
 * columnPostDBOperations is the entry point after a field is written. Adding picks a table through
 * getUDFTable and a free column name, registers the column in the main and extra tables, and
 * records one definition row per table. Altering retypes the columns from those rows, and removing
 * clears the values, drops the columns and deletes the rows. The remaining methods give default
 * rules for validation, authorization and limits.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Default handling of the additional fields (UDFs) of one category. The column that holds a
 * field's values is added to the store's definition of its table (and the extra tables) when a
 * field is added, retyped when the field changes and dropped when the field is deleted; each such
 * column is also described by a row of UDF_ColumnDefinition (TABLENAME, COLUMNNAME, DATATYPE,
 * FK_CONSTRAINT, REFERENCE_ENTITY, FIELDID). Module agents override single steps.
 */
public class DefaultUDFAgent {
    private static final Logger LOGGER = Logger.getLogger(DefaultUDFAgent.class.getName());
    public static final String COLUMN_DEFINITION = "UDF_ColumnDefinition";
    protected static final int MAX_DISPLAY_NAME_LENGTH = 100;
    protected static final int MAX_OPTION_NAME_LENGTH = 100;
    /**
     * getMaxOptionsAllowedToSelect returns this for every field type.
     */
    protected static final int MAX_OPTIONS_TO_SELECT = 25;
    /**
     * getSupportedFieldTypes returns these in this order, whatever its arguments.
     */
    private static final String[] FIELD_TYPES = {"Single Line", "Multi Line", "Numeric", "Decimal", "Pick List", "Radio", "CheckBox", "MultiSelect", "Date/Time", "Email", "Phone", "Currency", "Percent", "HTML"};

    /**
     * Name of the category this agent serves; category lookups by this name throw when the
     * category does not exist.
     */
    protected final String category;

    public DefaultUDFAgent(String category) {
        this.category = category;
    }

    /** Display names are required, at most 100 characters, and unique among the category's live fields. */
    public void validateDisplayName(EntityBeanObject currentBean) throws Exception {
        // The name is trimmed first, so "  " counts as empty, and a 101-character name is refused
        // with code 4001.
        String displayName = currentBean.optString("display_name", "").trim();
        if (displayName.isEmpty() || displayName.length() > MAX_DISPLAY_NAME_LENGTH) {
            throw new SDPAPIException("form.udf.displayname.length", new Object[]{MAX_DISPLAY_NAME_LENGTH}, 4001, "display_name");
        }
        String aliases = AdditionalFieldConstants.COLUMN_ALIASES;
        // Matches the same name in this category among fields not marked deleted, so a deleted
        // field's name can be reused.
        Criteria crit = new Criteria(Column.getColumn(aliases, "ALIASNAME"), displayName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(aliases, "CATEGORY_ID"), AdditionalFieldUtil.getCategoryId(category), QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn(aliases, "STATUS"), AdditionalFieldUtil.getFieldStatusId("deleted"), QueryConstants.NOT_EQUAL));
        // On edit the field itself is excluded, so saving it unchanged does not clash with its own
        // name.
        if (currentBean.getId() != null) {
            crit = crit.and(new Criteria(Column.getColumn(aliases, "COLUMNALIASESID"), currentBean.getId(), QueryConstants.NOT_EQUAL));
        }
        if (!DataAccessUtil.getInstance().get(aliases, crit).isEmpty()) {
            throw new SDPAPIException("form.udf.displayname.exists", new Object[]{displayName}, 4009, "display_name");
        }
    }

    /** Store data type of the column for a field type; saveAsText keeps any type as text. */
    public String getColumnDataType(EntityBeanObject udfBean, CustomModuleConstants.CustomFieldType fieldType, Boolean saveAsText, String tableName) throws Exception {
        // A true saveAsText wins over every field type; null counts as false.
        if (Boolean.TRUE.equals(saveAsText)) {
            return "CHAR";
        }
        boolean hasReference = udfBean != null && udfBean.has("reference_entity") && !udfBean.isNull("reference_entity");
        // When a reference entity is set, selectable types store the referenced record's id as
        // BIGINT; otherwise they store the option text as CHAR.
        if (fieldType.isSelectable()) {
            return hasReference ? "BIGINT" : "CHAR";
        }
        // Matches on the enum constant's name, and any type not listed falls back to CHAR.
        switch (fieldType.name()) {
            case "MULTI_LINE":
            case "HTML":
                return "NCLOB";
            case "NUMERIC":
            case "DATE_TIME":
            case "DATE":
                return "BIGINT";
            case "DECIMAL":
            case "CURRENCY":
            case "PERCENT":
                return "DECIMAL";
            default:
                return "CHAR";
        }
    }

    /** System fields belong to the product and cannot be deleted. */
    public boolean isFieldAllowedToDelete(EntityBeanObject entityJSON) throws Exception {
        // A missing is_system counts as false, so ordinary fields may be deleted.
        return !entityJSON.optBoolean("is_system", false);
    }

    /** A module's own steps after a field is written (UDFFieldListener runs the column steps); the default module has none. */
    public void fieldsPostDBOperations(EntityEvent event) {
        LOGGER.log(Level.FINE, "No module steps after UDF {0} of {1}", new Object[]{event.getType(), category});
    }

    /** Keeps the column definition in step with the field: ADD adds it, UPDATE alters it, DELETE removes it. */
    public void columnPostDBOperations(EntityEvent event) {
        // Each branch reads the bean for its side: ADD and UPDATE use the new bean, DELETE uses
        // the old read-only one.
        EventType type = event.getType();
        try {
            if (EventType.ADD.equals(type)) {
                addColumnDefinition(event.new_beanobj);
            } else if (EventType.UPDATE.equals(type)) {
                alterColumnDefinition(event.new_beanobj);
            } else if (EventType.DELETE.equals(type)) {
                removeColumnDefinition(event.old_ro_beanobj);
            }
        } catch (Exception e) {
            // A failed ADD or UPDATE is rethrown unchecked and reaches the caller. A failed DELETE
            // is only logged.
            LOGGER.log(Level.WARNING, "Column definition not updated after UDF " + type, e);
            if (!EventType.DELETE.equals(type)) {
                throw new IllegalStateException("Column definition not updated after UDF " + type, e);
            }
        }
    }

    /** After an option is deleted, records holding its id in the field's column lose the value. */
    public void optionsPostDBOperations(EntityEvent event, boolean isFromBulk) {
        // Only a deleted or marked-as-deleted option needs cleanup; other events return at once.
        if (!EventType.DELETE.equals(event.getType()) && !EventType.MARKED_AS_DELETED.equals(event.getType())) {
            return;
        }
        try {
            APIRequest apiRequest = event.request;
            // The option's parent bean is the field, whose table_name and column_name say where
            // option ids are stored. Without either of them, nothing is done.
            EntityBeanObject fieldObj = apiRequest.authInfo.parentInfo.getParentBean();
            String table = fieldObj.optString("table_name", null), column = fieldObj.optString("column_name", null);
            if (table == null || column == null) {
                return;
            }
            // Uses the id of the old option bean, falling back to the entity id of the request
            // when there is no old bean.
            Object optionId = event.old_ro_beanobj != null ? event.old_ro_beanobj.getId() : apiRequest.inputData.getCurrentEntityID();
            SelectQuery query = new SelectQueryImpl(Table.getTable(table));
            query.addSelectColumn(Column.getColumn(table, "*"));
            // Selects every row whose column holds that id, whichever record the row belongs to.
            query.setCriteria(new Criteria(Column.getColumn(table, column), optionId, QueryConstants.EQUAL));
            DataObject dobj = DataAccessUtil.getInstance().get(query);
            // containsTable is false when no row matched, so no update is issued in that case.
            if (dobj.containsTable(table)) {
                Iterator<Row> rows = dobj.getRows(table);
                while (rows.hasNext()) {
                    Row row = rows.next();
                    row.set(column, null);
                    dobj.updateRow(row);
                }
                DataAccessUtil.getInstance().update(dobj);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the option delete itself goes ahead.
            LOGGER.log(Level.WARNING, "Option values not cleared after option delete", e);
        }
    }

    /** Adding, changing and deleting additional fields is for administrators. */
    public void fieldsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Reads pass for anyone; every other operation needs the SDAdmin role, otherwise error
        // 4002 is thrown.
        if (apiRequest.operation != EntityOperation.GET && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {
            throw new SDPAPIException(4002);
        }
    }

    /** Sets the field's status ("suspended", "deleted") in ColumnAliases. */
    public void markAsDelete(EntityBeanObject entityJSON, String status) throws Exception {
        String aliases = AdditionalFieldConstants.COLUMN_ALIASES;
        DataObject dobj = DataAccessUtil.getInstance().get(aliases,
                new Criteria(Column.getColumn(aliases, "COLUMNALIASESID"), entityJSON.getId(), QueryConstants.EQUAL));
        // An unknown field id gives error 4007 on "id".
        if (dobj.isEmpty()) {
            throw new SDPAPIException(4007, "id");
        }
        Row row = dobj.getFirstRow(aliases);
        // The status name is turned into its code, so "suspended" becomes 2; an unknown name
        // throws IllegalArgumentException.
        row.set("STATUS", AdditionalFieldUtil.getFieldStatusId(status));
        dobj.updateRow(row);
        DataAccessUtil.getInstance().update(dobj);
    }

    /** The archive copy of the field's table gets the column too. */
    public List<String> getExtraTablesForColumnCreation(EntityBeanObject udfBean) {
        List<String> tables = new ArrayList<>();
        String table = udfBean.optString("table_name", null);
        // Example: "UDF_Req" gives ["Arc_UDF_Req"]. A table already named Arc_..., or a missing
        // table_name, gives an empty list.
        if (table != null && !table.startsWith("Arc_")) {
            tables.add("Arc_" + table);
        }
        return tables;
    }

    public JSONArray getSupportedFieldTypes(EntityBeanObject entityBeanObject, String context) {
        // A new array is built on each call, so callers may change it.
        JSONArray types = new JSONArray();
        for (String type : FIELD_TYPES) {
            types.put(type);
        }
        return types;
    }

    /** Reference columns keep the referenced record from being deleted. */
    public int getFKConstraint(String tableName, EntityBeanObject udfBean) throws Exception {
        // Always returns the code of "restrict", which is 0, whatever the table or field.
        return AdditionalFieldConstants.FK_CONSTRAINTS.getKey("restrict");
    }

    /** The category's "max_fields", or room in all its tables when it sets none. */
    public int getMaxFieldCount(EntityBeanObject categoryConfigBean, EntityBeanObject udfBean) {
        // A positive max_fields wins; zero or a missing value falls through to the tables'
        // capacity.
        int max = categoryConfigBean.optInt("max_fields", 0);
        if (max > 0) {
            return max;
        }
        JSONArray tables = categoryConfigBean.optJSONArray("current_tables");
        // Example: three current tables with max_columns 20 give 60. No table list counts as one
        // table and gives 20, and no max_columns gives 0.
        return (tables == null ? 1 : tables.length()) * categoryConfigBean.optInt("max_columns", 0);
    }

    public int getMaxOptionsAllowedToSelect(CustomModuleConstants.CustomFieldType fieldType) {
        return MAX_OPTIONS_TO_SELECT;
    }

    /** Every additional attribute of an option must be one the configuration defines. */
    public void validateAdditionalAttributes(JSONObject additionalAttributeConfig, JSONObject option) throws Exception {
        // Options without additional_attributes pass.
        JSONObject attributes = option.optJSONObject("additional_attributes");
        if (attributes == null) {
            return;
        }
        for (String key : attributes.keySet()) {
            // The error names the offending key, for example additional_attributes.color.
            if (!additionalAttributeConfig.has(key)) {
                throw new SDPAPIException(4001, "additional_attributes." + key);
            }
        }
    }

    public void validateOptionNameLength(EntityBeanObject udfBean, String optionName) throws Exception {
        // Only the upper bound is checked, and the name must not be null.
        if (optionName.length() > MAX_OPTION_NAME_LENGTH) {
            throw new SDPAPIException("form.udf.options.char.length", new Object[]{MAX_OPTION_NAME_LENGTH}, 4001, "name");
        }
    }

    public boolean isReportEntryNeededForReferEntityField(Long reportId, CustomModuleConstants.CustomFieldType customFieldType) throws Exception {
        // A report entry is needed whenever a report id is given, whatever the field type.
        return reportId != null;
    }

    /** First table of the category's list that still has room for the field. */
    public String getUDFTable(EntityBeanObject udfBean) throws Exception {
        if (udfBean == null) {
            return null;
        }
        // Multi-select and checkbox fields use the multi-select table list, whose tables carry one
        // more fixed column.
        CustomModuleConstants.CustomFieldType type = CustomModuleConstants.CustomFieldType.getFieldType(udfBean.getString("field_type"));
        boolean multi = type == CustomModuleConstants.CustomFieldType.MULTI_SELECT || type == CustomModuleConstants.CustomFieldType.CHECK_BOX;
        EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
        JSONArray tables = AdditionalFieldUtil.getTables(category, multi ? "current_multi_select_tables" : "current_tables");
        for (int i = 0; i < tables.length(); i++) {
            String table = tables.getString(i);
            // A table with no definition yet counts as having no columns, so it is taken.
            TableDefinition def = MetaDataUtil.getTableDefinitionByName(table);
            if (!AdditionalFieldUtil.isMaxColumnLimitReached(multi, def == null ? 0 : def.columnCount(), categoryBean.getInt("max_columns"))) {
                // The chosen table is written to the category config before it is returned.
                AdditionalFieldUtil.updateCategoryTableName(categoryBean.getId(), table, multi);
                return table;
            }
        }
        // Error 16000 is thrown when every table is full, and at once when the table list is
        // empty.
        throw new SDPAPIException(16000);
    }

    /** History label of a module-specific option attribute; the default module has none. */
    public String getDisplayNameHistoryDiff(String fieldName) {
        return null;
    }

    public boolean captureFieldGroupInHistory() {
        return false;
    }

    // ---- column definitions ----

    /** Adds the field's column to its table (and the extra tables); returns the column name. */
    public String addColumnDefinition(EntityBeanObject udfBean) throws Exception {
        // A field without table_name gets the first table with room, and the bean keeps that name
        // for the steps below.
        String table = udfBean.optString("table_name", null);
        if (table == null) {
            table = getUDFTable(udfBean);
            udfBean.put("table_name", table);
        }
        CustomModuleConstants.CustomFieldType type = CustomModuleConstants.CustomFieldType.getFieldType(udfBean.getString("field_type"));
        // This type, worked out for the main table, names the column, while each definition row
        // below asks again with its own table.
        String dataType = getColumnDataType(udfBean, type, udfBean.optBoolean("save_as_text", false), table);
        String column = udfBean.optString("column_name", null);
        // The column name is the first free UDF_<type>_<n>: with UDF_CHAR_1 and UDF_CHAR_2
        // present, a CHAR field gets UDF_CHAR_3. The check against existing names is
        // case-sensitive.
        if (column == null) {
            TableDefinition def = MetaDataUtil.getTableDefinitionByName(table);
            List<String> existing = def == null ? new ArrayList<>() : def.getColumnNames();
            int n = 1;
            while (existing.contains("UDF_" + dataType + "_" + n)) {
                n++;
            }
            column = "UDF_" + dataType + "_" + n;
            udfBean.put("column_name", column);
        }
        List<String> tables = new ArrayList<>();
        tables.add(table);
        // The extra tables reuse the name picked from the main table's columns.
        tables.addAll(getExtraTablesForColumnCreation(udfBean));
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        boolean hasReference = udfBean.has("reference_entity") && !udfBean.isNull("reference_entity");
        for (String t : tables) {
            Row row = new Row(COLUMN_DEFINITION);
            row.set("TABLENAME", t);
            row.set("COLUMNNAME", column);
            row.set("DATATYPE", getColumnDataType(udfBean, type, udfBean.optBoolean("save_as_text", false), t));
            row.set("FIELDID", udfBean.getId());
            // Reference fields also record the entity name and the delete rule from
            // getFKConstraint.
            if (hasReference) {
                row.set("REFERENCE_ENTITY", udfBean.getEntityBeanObject("reference_entity").optString("name"));
                row.set("FK_CONSTRAINT", getFKConstraint(t, udfBean));
            }
            dobj.addRow(row);
            // Each table definition changes as its row is built, but the rows are written only
            // after the loop, so a failed write does not undo the definitions already registered.
            alterTableDefinition(t, column, (String) row.get("DATATYPE"), true);
        }
        DataAccessUtil.getInstance().add(dobj);
        LOGGER.log(Level.INFO, "Column {0} added to {1} for field {2}", new Object[]{column, tables, udfBean.optString("name")});
        return column;
    }

    /** Brings the stored data type of the field's columns in line with its current definition. */
    public void alterColumnDefinition(EntityBeanObject udfBean) throws Exception {
        // Rows are found by field id, and a field without rows is left as it is.
        DataObject dobj = DataAccessUtil.getInstance().get(fieldDefinitionsQuery(udfBean.getId()));
        if (!dobj.containsTable(COLUMN_DEFINITION)) {
            return;
        }
        CustomModuleConstants.CustomFieldType type = CustomModuleConstants.CustomFieldType.getFieldType(udfBean.getString("field_type"));
        Iterator<Row> rows = dobj.getRows(COLUMN_DEFINITION);
        while (rows.hasNext()) {
            Row row = rows.next();
            // The type is worked out again for each table from the field's current bean, and
            // alterTableDefinition with add set to true replaces the column's old type.
            row.set("DATATYPE", getColumnDataType(udfBean, type, udfBean.optBoolean("save_as_text", false), (String) row.get("TABLENAME")));
            dobj.updateRow(row);
            alterTableDefinition((String) row.get("TABLENAME"), (String) row.get("COLUMNNAME"), (String) row.get("DATATYPE"), true);
        }
        DataAccessUtil.getInstance().update(dobj);
    }

    /** Clears the field's values and removes its columns from every table that has them, so a later field of the column starts empty. */
    public void removeColumnDefinition(EntityBeanObject udfBean) throws Exception {
        // Each recorded table and column has its values set to null before the column leaves the
        // table definition.
        DataObject dobj = DataAccessUtil.getInstance().get(fieldDefinitionsQuery(udfBean.getId()));
        if (dobj.containsTable(COLUMN_DEFINITION)) {
            for (Iterator<Row> rows = dobj.getRows(COLUMN_DEFINITION); rows.hasNext(); ) {
                Row row = rows.next();
                String table = (String) row.get("TABLENAME"), column = (String) row.get("COLUMNNAME");
                UpdateQuery clear = new UpdateQueryImpl(table);
                clear.setCriteria(new Criteria(Column.getColumn(table, column), null, QueryConstants.NOT_EQUAL));
                clear.setUpdateColumn(column, null);
                DataAccessUtil.getInstance().update(clear);
                alterTableDefinition(table, column, null, false);
            }
        }
        // The definition rows are deleted by field id whether or not any were found.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(COLUMN_DEFINITION, "FIELDID"), udfBean.getId(), QueryConstants.EQUAL));
    }

    /**
     * Adds (or retypes) or drops a column in the store's definition of the table. Data types map
     * to the store's types: BIGINT to LONG, DECIMAL to DOUBLE, the rest to STRING.
     */
    protected void alterTableDefinition(String table, String column, String dataType, boolean add) {
        // Columns and types are copied from the current definition; a table without one starts
        // empty and has no key column.
        TableDefinition def = MetaDataUtil.getTableDefinitionByName(table);
        List<String> columns = def == null ? new ArrayList<>() : def.getColumnNames();
        // Keys are case-insensitive, in line with the remove below, so "udf_char_1" and
        // "UDF_CHAR_1" name the same column.
        Map<String, String> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String c : columns) {
            if (def.getColumnType(c) != null) {
                types.put(c, def.getColumnType(c));
            }
        }
        // Removing first makes an add act as a retype rather than a duplicate, and makes add set
        // to false drop the column.
        columns.removeIf(column::equalsIgnoreCase);
        types.remove(column);
        if (add) {
            columns.add(column);
            // Example: DECIMAL becomes DOUBLE, while NCLOB and CHAR become STRING. The added
            // column goes last in the list.
            types.put(column, "BIGINT".equals(dataType) ? "LONG" : "DECIMAL".equals(dataType) ? "DOUBLE" : "STRING");
        }
        // The rebuilt definition is registered for the table under its old key column.
        DataStore.register(new TableDefinition(table, def == null ? null : def.getKeyColumn(), columns, types));
    }

    private static SelectQuery fieldDefinitionsQuery(Long fieldId) {
        // Selects every column of the field's definition rows, one row per table that holds the
        // column.
        SelectQuery query = new SelectQueryImpl(Table.getTable(COLUMN_DEFINITION));
        query.addSelectColumn(Column.getColumn(COLUMN_DEFINITION, "*"));
        query.setCriteria(new Criteria(Column.getColumn(COLUMN_DEFINITION, "FIELDID"), fieldId, QueryConstants.EQUAL));
        return query;
    }
}

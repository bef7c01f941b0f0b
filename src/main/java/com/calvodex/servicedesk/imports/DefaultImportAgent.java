/*
 * getInputData walks the mappings and takes each mapped field's cell through ProcessMappedFields.
 * It drops fields that are unknown, excluded by getFieldPredicate, or whose reference names no
 * record. constructInputJsonFromMappings then shapes the rest into the input object. insertResults
 * is called afterwards with the API outcome to append one result row. Subclasses change the
 * exclusion and reference rules by overriding getFieldPredicate and removeInvalidRefEntityVal.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.write.Label;
import jxl.write.WritableSheet;

import org.json.JSONObject;

/**
 * Turns the rows of an imported sheet into v3 API input for one module, and writes the outcome of
 * each row to the result sheet. Module agents adjust single steps.
 */
public class DefaultImportAgent {
    private static final Logger LOGGER = Logger.getLogger(DefaultImportAgent.class.getName());
    protected final String module;

    public DefaultImportAgent(String module) {
        this.module = module;
    }

    /**
     * Puts one cell into the input: reference fields as {"name": value}, date fields as
     * {"value": millis}, additional fields under "udf_fields", others as they are. Empty cells add
     * nothing.
     */
    public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception {
        // Null and empty are both skipped, so a blank cell never sends an empty string. Cells from
        // getMappedCellValue are already trimmed, so whitespace-only cells end here too.
        if (cellValue == null || cellValue.isEmpty()) {
            return;
        }
        String name = field.getName();
        Object value;
        if (field.getRefEntityName() != null) {
            value = new JSONObject().put("name", cellValue);
        } else if (name.endsWith("_time") || name.endsWith("_date")) {
            value = new JSONObject().put("value", ProcessMappedFields.parseDate(cellValue));
        } else {
            value = cellValue;
        }
        if (field.isDynamicField()) {
            // The udf_fields object is created for the first additional field and reused by later
            // ones.
            JSONObject udf = inputJSON.optJSONObject("udf_fields");
            if (udf == null) {
                udf = new JSONObject();
                inputJSON.put("udf_fields", udf);
            }
            udf.put(name, value);
        } else {
            inputJSON.put(name, value);
        }
    }

    /** Input of one row: every mapped, importable field, plus the parent record when given. */
    public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception {
        JSONObject input = new JSONObject();
        // The predicate is asked once per field; true means the field is left out.
        Predicate<Field> excluded = getFieldPredicate(entity.getName());
        for (Enumeration<?> names = mappings.propertyNames(); names.hasMoreElements(); ) {
            String fieldName = (String) names.nextElement();
            Field field = entity.getFieldByName(fieldName);
            if (field == null || excluded.test(field)) {
                LOGGER.log(Level.FINE, "Mapped column {0} is not importable for {1}", new Object[]{fieldName, entity.getName()});
                continue;
            }
            String cell = ProcessMappedFields.getMappedCellValue(fieldName, mappings, headers, rowData);
            // The lookup runs only for non-empty reference values. The value is dropped only when
            // removeInvalidRefEntityVal agrees; otherwise an unknown name is still sent.
            if (cell != null && !cell.isEmpty() && field.getRefEntityName() != null && !referenceExists(field, cell) && removeInvalidRefEntityVal(field)) {
                LOGGER.log(Level.INFO, "{0} has no {1} named {2}; value left out", new Object[]{fieldName, field.getRefEntityName(), cell});
                continue;
            }
            constructInputJsonFromMappings(input, cell, field, reqPath);
        }
        if (parentEntityName != null && parentEntityId != null) {
            // For example, parent name "problem" with id 5 adds {"problem": {"id": 5}}.
            input.put(parentEntityName, new JSONObject().put("id", parentEntityId));
        }
        return input;
    }

    private boolean referenceExists(Field field, String name) {
        try {
            // The reference is looked up through its entity's name field. An entity without one,
            // or any error in the lookup, counts as existing, so the value is kept.
            Field nameField = Entity.getByName(field.getRefEntityName()).getFieldByName("name");
            if (nameField == null) {
                return true;
            }
            String table = nameField.getTableName();
            return !DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, nameField.getColumnName()), name, QueryConstants.EQUAL)).isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Reference lookup failed for " + field.getName(), e);
            return true;
        }
    }

    /** Appends the row to the result sheet, followed by its status and message. */
    public void insertResults(Vector headers, Vector rowData, JSONObject responseJSON, WritableSheet resultSheet) {
        try {
            // getRows is the number of rows already written, so the new row goes right after the
            // last one.
            int rowIndex = resultSheet.getRows();
            for (int col = 0; col < rowData.size(); col++) {
                resultSheet.addCell(new Label(col, rowIndex, rowData.get(col) == null ? "" : rowData.get(col).toString()));
            }
            // The status columns follow the row's own cells. A response without a status shows
            // success if it has an entityID, else failed.
            resultSheet.addCell(new Label(rowData.size(), rowIndex, responseJSON.optString("status", responseJSON.has("entityID") ? "success" : "failed")));
            resultSheet.addCell(new Label(rowData.size() + 1, rowIndex, responseJSON.optString("message", "")));
        } catch (Exception e) {
            // A write failure is logged, not thrown, so the import goes on with the next row.
            LOGGER.log(Level.WARNING, "Import result row not written", e);
        }
    }

    /** A reference value that names no record is left out of the input. */
    protected boolean removeInvalidRefEntityVal(Field field) {
        return true;
    }

    /** Fields left out of an import (the predicate holds for them): internal fields. */
    public Predicate<Field> getFieldPredicate(String entityName) {
        return f -> f.isInternal();
    }
}

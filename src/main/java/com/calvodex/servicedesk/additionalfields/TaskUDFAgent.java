/*
 * Runs follow-up database work after task additional fields or their picklist options change. A
 * field that is added while active, or published through the options flow, gets a disabled row in
 * TaskMandatoryFields; a field that is deleted, or not published, has its rows there removed by
 * field name. Deleting a picklist option also clears that option's id from every task template row
 * that holds it. Each database step catches and logs its own exceptions, so a failed step does not
 * stop the event.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskUDFAgent extends DefaultUDFAgent {

    private static final Logger LOGGER = Logger.getLogger(TaskUDFAgent.class.getName());

    public TaskUDFAgent(String category) {
        super(category);
    }

    @Override
    public void fieldsPostDBOperations(EntityEvent event) {

        EventType eventType = event.getType();
        // Delete events carry no new bean, so the old read-only bean is used to recover the field
        // name.
        EntityBeanObject udfBean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;

        String columnName=udfBean.optString("name");
        try{
            // An inactive field added on its own gets no mandatory-field row. It can still get one
            // later when a status transient marks it published in optionsPostDBOperations.
            if (eventType.equals(EventType.ADD) && !udfBean.optBoolean("inactive")) {
                addOrDeleteTaskMandatoryField(eventType, columnName, true);
            } else if (eventType.equals(EventType.DELETE) || EventType.MARKED_AS_DELETED.equals(eventType)) {
                addOrDeleteTaskMandatoryField(eventType, columnName, false);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while performing post operation after UDF Change operation [{0}].", 
                    new Object[]{eventType.name()});
            LOGGER.log(Level.WARNING, "Error Trace : ", ex);
        }
    }

    @Override
    public void optionsPostDBOperations(EntityEvent event, boolean isFromBulk) {
        APIRequest apiRequest = event.request;
        boolean isBulkOperation = apiRequest.isBulkOperation();
        EntityBeanObject fieldObj = apiRequest.authInfo.parentInfo.getParentBean();
        // In a bulk operation, update mandatory fields only when invoked from the bulk handler.
        if (!isBulkOperation || isFromBulk) {
            // The key is built from the parent field id; for field 42 it reads "field_42_status".
            // With no such transient, mandatory fields are left untouched.
            String fieldState = (String) apiRequest.getTransientValue(new StringBuilder().append("field_")
                    .append(fieldObj.getId()).append("_").append("status").toString());
            EventType eventType = event.getType();
            if (fieldState != null) {
                // Only the exact value "published" adds a row; any other non-null status deletes
                // the rows for this field name.
                boolean isPublished = fieldState.equals("published");
                addOrDeleteTaskMandatoryField(eventType, fieldObj.getString("name"), isPublished);
            }
        }
        // This runs whatever the bulk flags are, because each deleted option has its own id to
        // clear from templates.
        if (EventType.MARKED_AS_DELETED.equals(event.getType())) {
            long picklistId = apiRequest.inputData.getCurrentEntityID();
            String colName = fieldObj.getString("column_name");
            String tableName = MDHSettings.getInstance().getDynamicTableName("TaskTemplate_Fields");
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, colName));
            query.addSelectColumn(Column.getColumn(tableName, "TEMPLATEID"));
            // Template rows are selected by comparing the field's dynamic column with the deleted
            // option's id.
            Criteria crit = new Criteria(Column.getColumn(tableName, colName), Long.valueOf(picklistId), 0);
            query.setCriteria(crit);
            DataObject dob = null;
            try {
                dob = DataAccessUtil.getInstance().get(query);
                if (dob.containsTable(tableName)) {
                    Iterator<Row> iter = dob.getRows(tableName);
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        // Setting the column to null unlinks the template from the removed option
                        // without deleting the template row.
                        row.set(colName, null);
                        dob.updateRow(row);
                    }
                    // All cleared rows are written back in a single update call, and only when the
                    // query returned some rows.
                    DataAccessUtil.getInstance().update(dob);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Exception while performing post operation after UDF Change operation [{0}].", 
                        new Object[]{event.getType()});
                LOGGER.log(Level.WARNING, "Error Trace : ", ex);
            }
        }
        // The parent handler always runs last, even after a logged failure above.
        super.optionsPostDBOperations(event, isFromBulk);
    }

    /**
     * Adds a single disabled TaskMandatoryFields row when isPublished is true; otherwise deletes
     * every row whose FIELDNAME matches. The event type is used only in the log message on
     * failure.
     */
    public void addOrDeleteTaskMandatoryField(EventType eventType, String columnName, boolean isPublished) {
        try{
            if (isPublished) {
                DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
                Row row = new Row("TaskMandatoryFields");
                row.set("FIELDNAME", columnName);
                row.set("ISENABLED", Boolean.FALSE);
                dobj.addRow(row);
                DataAccessUtil.getInstance().add(dobj);
             } else {
               Criteria crit = new Criteria(Column.getColumn("TaskMandatoryFields", "FIELDNAME"), columnName, 0);
               DataAccessUtil.getInstance().delete(crit);
             }
          }
        catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while performing post operation after UDF Change operation [{0}].", 
                    new Object[]{eventType.name()});
            LOGGER.log(Level.WARNING, "Error Trace : ", ex);
        }
    }
}

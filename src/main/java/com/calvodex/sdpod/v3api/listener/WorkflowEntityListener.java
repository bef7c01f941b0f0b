/*
 * Guards and follows up changes to workflow records. Before a delete, a default workflow is
 * rejected with error 4002. After an update that switches allowed_stages_config to ONLY_WF_STAGES,
 * the stages that are no longer allowed are worked out per module. For release workflows, their
 * IDs and names are stored on the request under "REMOVED_STAGES_LIST". An update that marks the
 * workflow deleted writes history and diff rows. Otherwise, a stored list of removed stages
 * schedules a job. A workflow marked deleted is then cleared from the templates that point to it.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WorkflowEntityListener implements EntityListener {

    /**
     * Only deletes are checked. A bean whose is_default is true stops the delete before it reaches
     * the database.
     */
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if (EventType.DELETE.equals(event.getType())) {
            if (event.old_ro_beanobj.optBoolean("is_default")) {
                throw new SDPAPIException("sdp.admin.workflow.defaultworkflowdelete", 4002);
            }
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {

        // Module and allowed_stages_config are read from the new bean, or from the old one after a delete.
        com.calvodex.sdpod.v3api.bean.EntityBeanObject workflowBean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
        String entityName = WorkflowUtil.getModule((WorkflowBean) workflowBean);
        String allowed_stages_config = (String) workflowBean.get("allowed_stages_config");

        if (EventType.UPDATE.equals(event.getType())) {
            //Getting removed stages list of this workflow and calling corresponding method

            boolean isSetToOnlyWFStagesSetting = event.differingValues.containsKey("allowed_stages_config") && event.differingValues.get("allowed_stages_config").getNewValue().equals("ONLY_WF_STAGES");

            if (isSetToOnlyWFStagesSetting) {
                if (entityName.equals("change")) {
                    WorkflowBean workflow = (WorkflowBean) event.new_beanobj;
                    ChangeWorkflowUtil.getInstance().getStagesNotInWorkflow(workflow.getId(), workflow);
                } else if (entityName.equals("release")) {
                    // Release workflows compare the old and new beans to find conflicting stage
                    // IDs. The IDs and their names are then stored as the "id" and "name" lists
                    // under "REMOVED_STAGES_LIST", where the scheduling branch below reads them
                    // back.
                    ArrayList<Long> conflictingStages = ReleaseUtil.getInstance().getConflictingStages((WorkflowBean) event.old_ro_beanobj, (WorkflowBean) event.new_beanobj);
                    ArrayList<String> conflictingStageNames = (ArrayList) ReleaseUtil.getInstance().getStageNames(conflictingStages);
                    Map<String, ArrayList> stageDetails = new HashMap<>();
                    stageDetails.put("id", conflictingStages);
                    stageDetails.put("name", conflictingStageNames);
                    event.request.setTransientValue("REMOVED_STAGES_LIST", stageDetails);
                }
            }

            // Marking the workflow deleted is recorded as an "edit" in history, with the user and
            // the current time. A diff row holds the old and new values of the inactive field and
            // is linked to the history row through its HISTORYID. Both rows are saved in one
            // update of the loaded workflow data object.
            if (event.isMarkedAsDeleted()) {
                Entity workflowEntity = event.getEntity();

                SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Workflow"));
                sqlImpl.addSelectColumn(Column.getColumn("Workflow", "*"));
                sqlImpl.setCriteria(new Criteria(Column.getColumn("Workflow", "WORKFLOWID"), event.request.entityId, 0));
                DataObject workflowDO = DataAccessUtil.getInstance().get(sqlImpl);
                Row historyRow = new Row(workflowEntity.getHistoryTable());
                historyRow.set("OPERATION", "edit");
                historyRow.set("OPERATIONOWNERID", event.request.userId);
                historyRow.set("OPERATIONTIME", System.currentTimeMillis());
                historyRow.set(workflowEntity.getHistoryFKCol(), event.request.entityId);
                workflowDO.addRow(historyRow);
                FieldDiff fieldDiff = event.differingValues.get(APIFrameworkUtil.getInactiveField(workflowEntity).getName());
                String fieldOrColName = fieldDiff.getFieldOrColName();
                Object oldVal = fieldDiff.getOldValue();
                Object newVal = fieldDiff.getNewValue();
                Row diffRow = new Row(workflowEntity.getHistoryDiffTable());
                diffRow.set("COLUMNNAME", fieldOrColName);
                diffRow.set("PREV_VALUE", oldVal);
                diffRow.set("CURRENT_VALUE", newVal);
                diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                workflowDO.addRow(diffRow);
                DataAccessUtil.getInstance().update(workflowDO);
            } else if(allowed_stages_config.equals("ONLY_WF_STAGES") && (event.request.getTransientValue("REMOVED_STAGES_LIST")) != null){
                WorkflowUtil.getInstance(entityName).scheduleJobOnRemovedStagesOperations(event.request.entityId,(Map)( event.request.getTransientValue("REMOVED_STAGES_LIST")));
            }
        }

        //On deleting workflow , setting wf value to null for template
        if(event.isMarkedAsDeleted()) {
            handleInactiveWorkflowForTemplate(event.old_ro_beanobj.getId(), entityName);
        }
    }

    /**
     * Change workflows are cleared from ChangeTemplate.WFID and release workflows from
     * ReleaseTemplateDetails.WORKFLOWID. Every matching template row gets null. Exceptions are
     * printed and not passed to the caller.
     */
    private static void handleInactiveWorkflowForTemplate(Long wfId, String entity) throws Exception {
        try{
            String tableName = null;
            String columnName = null;
            if(entity.equals("change")) {
                tableName = "ChangeTemplate";
                columnName = "WFID";
            } else if(entity.equals("release")) {
                tableName = "ReleaseTemplateDetails";
                columnName = "WORKFLOWID";
            }

            UpdateQueryImpl updateQuery = new UpdateQueryImpl(tableName);
            Criteria cri = new Criteria(Column.getColumn(tableName, columnName),wfId,0 );
            updateQuery.setCriteria(cri);
            updateQuery.setUpdateColumn(columnName, null);
            ResourcesUtil.getInstance().update(updateQuery);
        } catch (Exception e){
            e.printStackTrace();
        }
    }  
    
    /**
     * A failed delete of a workflow never asks for a notification from this listener.
     */
    public boolean isNotificationNeededForDeleteFailure(){
        return false;
    }


}

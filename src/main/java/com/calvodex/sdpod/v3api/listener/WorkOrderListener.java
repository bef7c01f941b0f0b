/*
 * Extends the generic workflow listener so that create, update and delete events on requests run
 * request-specific steps at each phase: before authorization, between authorization and the pre-DB
 * flows, after the pre-DB flows, and before and after the post-DB flows. Most hooks fetch the
 * WorkOrderTransientObject tied to the event and use it as state shared across phases. Its skip
 * flags decide which workflow types may run. The status and technician captured before business
 * rules run are checked again after the rules. A lifecycle executor is cached there so later
 * lifecycle runs reuse it. After the database write, the stored request is reloaded as the system
 * user and merged into the new bean, and then add- or update-specific handling runs.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.lifecycle.RequestLifeCycleExecutor;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderListener  extends WorkFlowListener {

    private static Logger logger = Logger.getLogger(WorkOrderListener.class.getName());


    /**
     * After the parent's processing, gives the event's entity messages to the transient object as
     * its response message, so work-order utilities called in later phases can reach them through
     * that object.
     */
    @Override
    protected void procedurePriorToAuthorizationFlows(EntityEvent event) throws Exception{
        super.procedurePriorToAuthorizationFlows(event);
        WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event).setResponseMessage(event.getEntityMessages());
    }

    /**
     * Only LIFE_CYCLE flows are changed. On the first call, the given executor is cast to
     * RequestLifeCycleExecutor, configured from the transient object and cached on it. On later
     * calls the cached executor is returned and the given one is ignored. Any other workflow type
     * gets the argument back unchanged. The cast assumes the lifecycle executor passed in is a
     * RequestLifeCycleExecutor.
     */
    protected WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        if(workFlowExecutionIO.workFlowType == WorkFlowConfig.WorkFlowType.LIFE_CYCLE){
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent((EntityEvent)workFlowExecutionIO.getEvent().get());
            if(woTransObj.getLifeCycleExecutor() != null){
                RequestLifeCycleExecutor executor= woTransObj.getLifeCycleExecutor();
                // The cached executor is re-initialised with this run's execution IO before it is
                // reused.
                executor.initWorkFlowExecutionIO(workFlowExecutionIO); 
                return executor;
            }
            RequestLifeCycleExecutor requestLifeCycleExecutor = (RequestLifeCycleExecutor) workFlowExecutor;
            WorkOrderAPIUtil.getInstance().setConfigToRLCExecutor(requestLifeCycleExecutor, woTransObj);
            woTransObj.setLifeCycleExecutor(requestLifeCycleExecutor);
        }
        return workFlowExecutor;
    }

    @Override
    protected void procedureBetweenAuthAndPreDBFlows(EntityEvent event) throws Exception {
        super.procedureBetweenAuthAndPreDBFlows(event);
        WorkOrder newBean = (WorkOrder)  event.new_beanobj;
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);

        // A new service request that names an editor and has a pending status is stored as
        // "Onhold" with an active editing status. Example: a service request added with an editor
        // and a status for which getIsPending returns true is saved as Onhold. Without an editor,
        // or with a non-pending status, the status is kept.
        if(EventType.ADD.equals(event.getType()) && newBean.getIsServiceRequest() && newBean.getReferEntityID("editor") != null){
            Long newStatus = newBean.getStatusID();
            if(HdServiceDeskUtil.getInstance().getIsPending(newStatus)) {
                Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Onhold");
                newBean.setStatusID(statusId);
                newBean.setEditingStatus(WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val());
            }
        }

        // Only updates have an old bean, which the reopen check needs in order to compare the
        // previous and the new technician state.
        if(EventType.UPDATE.equals(event.getType())){
            WorkOrder oldBean = (WorkOrder) event.old_ro_beanobj;
            WorkOrderUpdateAPIUtil.getInstance().validTechnicianCheckForRequestReopen(event.request, newBean, oldBean);
        }

        // Records the status and technician as they are before business rules run.
        // handleWorkFlowSpecificProcess checks the status set by the rules against this saved
        // status.
        if(EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType())){
            woTransObj.setStatusBeforeBR(newBean.getStatusID());
            woTransObj.setTechBeforeApplyingBR(newBean.getTechnicianID());
        }
    }

    /**
     * Transient flags can only turn off business rules, custom triggers or simple timers, never
     * turn them on. Other workflow types, and types whose flag is not set, are decided by the
     * parent.
     */
    @Override
    protected boolean canExecuteWorkFlow(WorkFlowConfig.WorkFlowType workFlowType,
                                         WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event,
                                         WorkFlowConfig entityWorkFlowConfig) throws Exception {
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
        switch (workFlowType){
            case BUSINESS_RULES:
                if(woTransObj.getSkipBusinessRules()){
                    return false;
                }
                break;
            case CUSTOM_TRIGGER:
                if(woTransObj.getSkipCustomTrigger()){
                    return false;
                }
                break;
            case SIMPLE_TIMERS:
                if(woTransObj.getSkipRequestSimpleTimer()){
                    return false;
                }
                break;
        }
        return super.canExecuteWorkFlow(workFlowType, flowType, event, entityWorkFlowConfig);
    }

    /**
     * Runs after the parent for every flow, but does extra work only after business rules. It
     * marks on the transient object whether the rules changed the status or the template, and then
     * validates the status the rules left behind.
     */
    @Override
    protected void handleWorkFlowSpecificProcess(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, WorkFlowConfig.WorkFlowType workFlowType, WorkFlowExecutionIO workFlowExecutionIO, WorkFlowConfig entityWorkFlowConfig) throws Exception {
        super.handleWorkFlowSpecificProcess(event, flowType, workFlowType, workFlowExecutionIO, entityWorkFlowConfig);
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
        if(workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES){
            if(workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()) {
                // The diff is keyed by field name, so only the "status" and "template" entries
                // matter here. If the operation info is absent, both flags keep their previous
                // values.
                Map<String, FieldDiff> diff = workFlowExecutionIO.getWorkFlowOperationInfo().get().getDifferingValuesForAppliedWorkFlow(workFlowType);
                if(diff.containsKey("status") ){
                    woTransObj.setIsStatusChangedInBR(true);
                }
                if(diff.containsKey("template") ){
                    woTransObj.setIsTemplateChangedInBR(true);
                }
            }

                 WorkOrder newBean = (WorkOrder) event.new_beanobj;

            // Runs even when no operation info was present. For adds and updates, the status now
            // in the bean is checked against the status saved before the rules ran.
            if(event.getType().equals(EventType.ADD) ||event.getType().equals(EventType.UPDATE)){
                Long statusFromBR = newBean.getStatusID();                                                              //status id from Business rules
                WorkOrderUpdateAPIUtil.getInstance().validateStatusChangeinBR(newBean, statusFromBR, woTransObj.getStatusBeforeBR(), event) ;
                }
            }
        }

    protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception {
        logger.log(Level.INFO, "Inside WorkOrderListener beforeDBEvent");
        WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
        WorkOrder newBean = (WorkOrder) event.new_beanobj;

        // On update, the assign comments and note comments are each turned into a request_note
        // sub-request added through the "notes" field. A null or empty JSON object is skipped, so
        // 0, 1 or 2 notes may be queued.
        if (event.getType().equals(EventType.UPDATE)) {
            JSONObject assignComments = newBean.getAssignComments();
            JSONObject noteComments = newBean.getNoteComments();
            for (JSONObject noteJSON : new JSONObject[]{assignComments, noteComments}) {
                if (noteJSON != null && noteJSON.length() > 0) {
                    InputData refEntityData = new InputData(noteJSON, Entity.getByName("request_note"), (Long) null, true);
                    // The sub-request is marked as an ADD, so the note is created alongside the
                    // request update.
                    event.request.addSubRequest(event.getEntity().getFieldByName("notes"), refEntityData, false).operation = EntityOperation.ADD;
                }
            }
        }

        if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
            WorkOrderAPIUtil.getInstance().invokePreDBHandlingsInBean(event) ;
        }
    }

    /**
     * After the write, if the transient object holds the entity's data object, the full request is
     * read through the entity handler and merged into the new bean. This lets later post-DB steps
     * see the stored values. If there is no data object, the bean is left as it came in.
     */
    public void procedurePriorToPostDBFlows(EntityEvent event) throws Exception{
        logger.log(Level.INFO, "Inside WorkOrderListener afterDBEvent");
        WorkOrder newBean = (WorkOrder) event.new_beanobj;
        if(event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)){
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
            DataObject newDO = woTransObj.getDataObjectOfEntity();
            if(newDO != null) {
                WorkOrder fullWONewBean = null ;
                Long currentUserID = APIContext.getAPIRequest().userId;
                try{
                    // The read runs as the system user. The caller's ID is saved first and
                    // restored in the finally block, so a failing read cannot leave the system
                    // user on the API request.
                    APIContext.getAPIRequest().userId = ServiceDeskUtil.getInstance().getSystemUser();
                    woTransObj.setSkipTransformForInternalGET(true);
                    fullWONewBean = (WorkOrder) ((PreDefaultEntityHandler) event.getEntity().getHandlerInstance()).get(newBean.getId(), newDO);
                    woTransObj.setSkipTransformForInternalGET(false);
                }finally {
                    APIContext.getAPIRequest().userId = currentUserID;
                }
                newBean.merge(fullWONewBean);
                // Runs on the bean after the merge, so the request details are computed from the
                // reloaded values.
                RequestMLAUtil.getInstance().updateAndGetRequestDetailsBean(newBean);
            }
            if (event.getType().equals(EventType.ADD)) {
                WorkOrderAddAPIUtil.getInstance().invokePostDBHandlingForAdd(newBean, event);
            } else if (event.getType().equals(EventType.UPDATE)) {
                // Update handling gets both the merged bean and the raw data object. A temporary
                // "current_user" value is then added to the bean, and
                // procedureTrailingToPostDBFlows removes it again at its end.
                WorkOrderUpdateAPIUtil.getInstance().invokePostDBHandlingForUpdate(newBean, newDO, event);
                Field field = event.request.entity.getFieldByName("current_user");
                newBean.putOpt("current_user",EntityBeanUtil.getTempObject(field.getRefEntity(),SDPAPIUtil.getCurrentUser()));
            }
        }
    }

    /**
     * A failed delete of a request never asks for a notification from this listener.
     */
    public boolean isNotificationNeededForDeleteFailure(){
        return false;
    }

    /**
     * Add path: a request that is not pending gets status notifications. A pending request instead
     * updates the CMDB, and if it has an editor, two IM notifications are sent, both addressed
     * using the editor's ID. Then tasks, technicians on leave and checklist copying from the
     * template run. Update path: tasks and technicians on leave, task reassignment on a site
     * change, copying the resolution to linked requests, and moving a pending clarification to a
     * new requester.
     */
    @Override
    protected void procedureTrailingToPostDBFlows(EntityEvent event) throws Exception {
        super.procedureTrailingToPostDBFlows( event);
        logger.log(Level.INFO, "Inside PostDB operations method");
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
        WorkOrder newBean = (WorkOrder) event.new_beanobj;
        WorkOrder oldBean = (WorkOrder) event.old_ro_beanobj;
        if(EventType.ADD.equals(event.getType())){
            if(!HdServiceDeskUtil.getInstance().getIsPending(newBean.getStatusID())) {
                WorkOrderAPIUtil.getInstance().processStatusRelatedNotifications(newBean, event);
            } else {
                WorkOrderUtil.getInstance().updateCMDB("CreateRequest", newBean);
                if(newBean.getReferEntityID("editor") != null) {
                    WorkOrderAPIUtil.getInstance().sendIMEditorNotification(newBean.getWorkOrderID(),
                            "Auto_IM_RequestWaiting_Editor", newBean,newBean.getReferEntityID("editor"),null);

                    WorkOrderAPIUtil.getInstance().sendIMEditorNotification(newBean.getWorkOrderID(),
                            "Auto_IM_RequestWaiting_Requester", newBean,newBean.getReferEntityID("editor"),null);

                }
            }
            //TASKS
            WorkOrderAPIUtil.getInstance().handleTaskOperations(newBean.getId(), newBean,event,woTransObj);
            
            // Passes null as the old bean because an added request has no previous state.
            WorkOrderAPIUtil.getInstance().handleTechOnLeave(event, newBean, null);
            
            ChecklistUtil.copyChecklistGroupDetails(newBean.getId(), newBean.getTemplateID(), null, false);
            
            logger.log(Level.INFO, "afterDBEvent : WorkOrder {0} added.", newBean.getWorkOrderID());
        } else if(EventType.UPDATE.equals(event.getType())){
            //Task Handling
            WorkOrderUpdateAPIUtil.getInstance().handleTaskOperations(newBean.getWorkOrderID(),newBean,event,woTransObj);

            WorkOrderAPIUtil.getInstance().handleTechOnLeave(event, newBean, oldBean);

            // Site IDs are compared as strings, so two nulls count as equal, and null against a
            // value counts as a change. Example: old site 5 and new site null gives "5" against
            // "null", so tasks are reassigned for site null.
            if(!String.valueOf(oldBean.getSiteID()).equals(String.valueOf(newBean.getSiteID()))) {
                logger.log(Level.INFO, "Changing group and technician for associated tasks on change in site for workorder");
                TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(newBean.getSiteID(),newBean.getWorkOrderID(),"request");
            }

            //Copy Resolution to linked requests
            if(woTransObj.getAddResolutionToLinkedRequests()) {
                String resolutionContent = newBean.getResolution();
                // Copying runs only when the flag is set and the resolution has non-blank text. A
                // null resolution or one made only of spaces skips the whole block.
                if(resolutionContent != null && !"".equals(resolutionContent.trim())) {
                    logger.log(Level.INFO, "Copying parent request resolution to linked requests");
                    DataObject associatedSolutionDO = WorkOrderAPIUtil.getInstance().getAssociatedSolutionsDO(newBean.getId());
                    JSONArray solutionIds = new JSONArray();
                    JSONArray resolnAttArr = newBean.getResolutionAttachments();
                    // A missing attachment list becomes an empty array, so the copy always
                    // receives an array.
                    if(resolnAttArr == null) {
                        resolnAttArr = new JSONArray();
                    }
                    WorkOrderAPIUtil.getInstance().addParentRequestSolutionsToList(associatedSolutionDO, solutionIds);
                    ArrayList notProcessedRequests = WorkOrderAPIUtil.getInstance().copyResolutionToLinkedRequests(newBean.getId(), resolutionContent,
                            APIContext.getAPIRequest().userId, solutionIds, resolnAttArr);
                    // Linked requests that could not be updated are returned and reported as a
                    // warning on the response, not as an error.
                    if(notProcessedRequests.size() > 0) {
                        WorkOrderAPIUtil.getInstance().addWarningMessageToResponse("api.resolution.linked.notprocessed", new Object[]{notProcessedRequests});
                        logger.log(Level.INFO, "Requests : {0} are not processed as they are in completed status", notProcessedRequests);
                    }
                }
            }

            //Changing requester in mla
            Long approvalStatusID = newBean.getApprovalStatus();
            // When the request is waiting for clarification and its requester changed, the open
            // clarification is moved from the old requester to the new one.
            if(approvalStatusID != null && approvalStatusID.equals(MultiLevelApprovalUtil.pending_clarification) &&
                    !oldBean.getRequesterID().equals(newBean.getRequesterID())){
                RequestMLAUtil.getInstance().updateToUserInClarification(newBean.getWorkOrderID(), oldBean.getRequesterID(), newBean.getRequesterID());
            }

            logger.log(Level.INFO, "afterDBEvent : WorkOrder {0} updated.", newBean.getWorkOrderID());
        }
        
        // For any event other than a delete, the temporary "current_user" value added before the
        // post-DB flows is taken out of the bean.
        if(!EventType.DELETE.equals(event.getType())){
            newBean.remove("current_user");
        }
    }

    /**
     * Only for POST_DB flows, the new bean is reshaped and its template fields are validated as a
     * technician would see them. Any exception is logged and not rethrown, so the workflow
     * continues with the bean in whatever state it reached.
     */
    @Override
    protected void modifyBeanforWF(EntityBeanObject oldBean, EntityBeanObject newBean, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event) {
        super.modifyBeanforWF(oldBean, newBean, flowType, event);
        try {
            if (newBean != null && flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) {
                WorkOrderAPIUtil.getInstance().removeInvalidFieldsAndTransformBean((WorkOrder) newBean, "Technician", true);
                WorkOrderValidationUtil.getInstance().validateTemplateFields((WorkOrder) newBean, null, "view", "Technician",null);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while modifying the Bean Object For WorkFlow");
            e.printStackTrace();
        }
    }

    /**
     * Flags the transient object as being in a workflow context while the parent runs the
     * workflows. The flag is cleared in finally, even if a workflow throws. If the transient
     * object cannot be fetched, the error is logged and the workflows still run without the flag.
     */
    @Override
     protected void executeWorkFlows(EntityEvent event, String module, WorkFlowConfig.WorkFlowInvocationType flowType, List<WorkFlowConfig.WorkFlowType> workFlowListToBeExecuted, boolean computeEntityDiff) throws SDPAPIException {
        WorkOrderTransientObject workOrderTransientObject = null;
        try {
            workOrderTransientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(event.request);
            if(workOrderTransientObject != null){
                workOrderTransientObject.setIsWorkflowContext(true);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while trying to fetch WorkOrderTransientObject form the APIRequest");
            e.printStackTrace();
        }
        try {
            super.executeWorkFlows(event,event.getEntity().getName(), flowType, workFlowListToBeExecuted, computeEntityDiff);
        }
        finally {
            if(workOrderTransientObject != null)
                workOrderTransientObject.setIsWorkflowContext(false);
        }
    }

    }

/*
 * Runs a record's workflow and answers questions about workflow structure. exectuteStatements
 * begins at the statement stored for the record, or at the statement of its current stage, and
 * follows connectors picked by WorkflowDataProvider. For each target statement it adds an approval
 * level, updates the record through the update API, or sends a notification. It stops at an end
 * node, a missing connector, a status reached twice or an exception, then writes the reached
 * statement and approval level id back through the module's ModuleWFProcessor. Runs for the same
 * module and id are serialized through per-key counted lock objects in syncObjectMap. The
 * remaining methods collect mail recipients, create approval levels, preview the next stage's
 * status without executing anything, and query which stages lead to approval statements.
 */
package com.calvodex.workflow.builder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.sdpod.v3api.utils.XPathEvaluator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Eager singleton built in the static block and shared by all threads, so its only instance state
 * is the logger and the lock map; all run state lives in locals of each call.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class WorkflowProcessor {

    private final Logger logger = Logger.getLogger(WorkflowProcessor.class.getName());
    // Maps a "moduleName_entityId" key to an int[1] that serves both as the monitor for that
    // record's runs and as the count of threads holding or waiting on it.
    private final Map syncObjectMap = new ConcurrentHashMap();

    private static WorkflowProcessor wfProc = null;
    
    static{
        wfProc = new WorkflowProcessor();
    }

    public static WorkflowProcessor getInstance() {
        return wfProc;
    }

    // Private so that getInstance, returning the instance built in the static block, is the only
    // way to obtain a processor.
    private WorkflowProcessor() {
    	
    }

    // Entry point after a record is saved: decides whether the save should restart the workflow
    // and whether it counts as a status change, then hands the bean to exectuteStatements. Because
    // optLong yields 0 for a missing id, wfId is null only when the bean has no "workflow" object.
    public void handleWFPostActivities(final APIRequest apiRequest, final EntityBeanObject bean, final Map differingValues) throws Exception {
        final Long wfId = bean.optJSONObject("workflow") != null ? bean.optJSONObject("workflow").optLong("id") : null;
        if (wfId == null) {
            return;
        }
        this.logger.log(Level.INFO, "handleWFPostActivities(), module id: {0}", bean.getId());
        // The PUT and approval steps below pass a "fromWorkflow" transient value with their API
        // calls; requests carrying it skip this block, so a workflow's own updates do not start a
        // nested run for the same record.
        if (apiRequest.getTransientValue("fromWorkflow") == null) {
            // A changed stage or workflow restarts execution from the stage's statement, since the
            // stored position may belong to another stage or workflow.
            final boolean isStageOrWorkflowModified = differingValues != null && (differingValues.containsKey("stage") || differingValues.containsKey("workflow")) ? true : false;
            // A newly added record is treated as having its status set, so its first status
            // notification is sent and visited starts with that status.
            final boolean isStatusUpdated = (differingValues != null && differingValues.containsKey("status")) || apiRequest.operation == EntityOperation.ADD;
            WorkflowProcessor.getInstance().exectuteStatements(bean, isStageOrWorkflowModified, isStatusUpdated, false);
        }
    }

    // One lock object per module record so that workflow execution for the same record is serialized
    private Object getSyncObject(final String key) {
        // The stored object also counts the callers that hold or wait for it, so concurrent
        // callers for a key lock on the same object until the last of them has finished.
        return this.syncObjectMap.compute(key, (k, v) -> {
            // ConcurrentHashMap.compute runs atomically for a key, so creating the counter and
            // incrementing it cannot interleave with the decrement in exectuteStatements' finally
            // block; the first caller for a key gets a fresh array with count 0 before the
            // increment.
            final int[] holder = v == null ? new int[1] : (int[]) v;
            holder[0]++;
            return holder;
        });
    }

    // Executes the workflow for one record and returns the same bean, merged with the results of
    // every update made on the way. resetWorkflowExecution restarts from the stage's statement,
    // statusUpdated sends the status notification first and can force a restart, and
    // invokedFromApprovalAction is forwarded to update calls. Exceptions inside the walk are
    // logged and written to history, not rethrown, and the position reached so far is still saved.
    // A bean without a non-null "workflow" is returned untouched.
    public EntityBeanObject exectuteStatements(final EntityBeanObject moduleBean, boolean resetWorkflowExecution, boolean statusUpdated , final boolean invokedFromApprovalAction) throws Exception {
        StatementBean currentStatementBean = null;
        StatementBean statementToBeExecuted = null;
        Long existingStatementId = null;
        Long approvalId = null;
        final Long entityId = moduleBean.getId();
        final String moduleName = moduleBean.getEntityOrRelationName();
        // The module-specific processor owns every database read and write of the stored position,
        // mail sending, approval deletion and failure history used below.
        final ModuleWFProcessor modulewfProcessor = ModuleWFProcessor.getModuleProcessorInstance(moduleName);
       final APIRequest apirequest = APIContext.getAPIRequest();
        // Under this license the account is set on the thread before anything else runs, so the
        // bean must carry an "account" object with an id here.
        if (ServiceDeskUtil.isMSPLicense()) {
            MSPFactory.getAccountUtil().setThreadLocalAccount(moduleBean.getJSONObject("account").getLong("id"));
        }
        if (moduleBean.has("workflow") && !moduleBean.isNull("workflow")) {
            // For module name m and record id 42 the key is "m_42", so runs of different records
            // never wait on each other.
            final String syncObjectKey = moduleName + "_" + entityId;
            // getSyncObject increments the counter before this thread blocks, so the key stays
            // mapped, and the same object stays the monitor, while it waits.
            synchronized (this.getSyncObject(syncObjectKey)) {
                try {
                this.logger.log(Level.INFO, "exectuteStatements(), module id: {0}, resetWorkflowExecution: {1}, statusUpdated: {2}", new Object[]{moduleBean.getId(), resetWorkflowExecution, statusUpdated});
                // Status ids already reached during this run, used to detect status loops
                final HashSet visited = new HashSet();
                boolean loopDetected = false;
                // Both "workflow" and "stage" objects with ids are required; a missing one throws
                // before the inner try and so escapes the history handling below.
                final Long wfId = moduleBean.getJSONObject("workflow").getLong("id");
                Long stageId = moduleBean.getJSONObject("stage").getLong("id");
                try {
                    final String parentEntityName = moduleBean.getEntityOrRelationName();
                    final WorkflowDataProvider dataProvider = WorkflowDataProvider.getInstance();
                    // existingStatementId and approvalId are still null when passed; the stored
                    // values come back in the map under "stmt" and "approval".
                    final Map<String, Long> moduleWFDetails = modulewfProcessor.getCurrentStatementAndApprovalIdFromDB(entityId, existingStatementId, approvalId);
                    if (moduleWFDetails != null) {
                        existingStatementId = moduleWFDetails.get("stmt");
                        approvalId = moduleWFDetails.get("approval");
                    }
                    // Fetched through getWorkflowBean so repeated runs within one API request
                    // reuse one cached copy.
                    final WorkflowBean workflow = this.getWorkflowBean(wfId);
                    final List<StatementBean> statements = WorkflowUtil.getStatements(workflow);
                    // With no stored position there is nothing to continue from, so execution
                    // always starts at the current stage's statement.
                    if (existingStatementId == null) {
                        resetWorkflowExecution = true;
                    }
                    else if (!resetWorkflowExecution) {
                        currentStatementBean = WorkflowUtil.findCurrentStatement(existingStatementId, statements);
                    }
                    // A status change while the record is paused at a non-Stage statement, such as
                    // an approval, discards that position and restarts from the stage.
                    if (!resetWorkflowExecution && statusUpdated && !currentStatementBean.getType().getString("name").equals("Stage")) {
                        resetWorkflowExecution = true;
                    }
                    if (resetWorkflowExecution) {
                        // Restart from the statement of the record's current stage
                        for (final StatementBean statement : statements) {
                            // optLong returns a primitive that is boxed for Long.equals. If no
                            // statement has this stage id, currentStatementBean keeps its earlier
                            // value, which is null unless a stored statement was found above.
                            if (stageId.equals(statement.optLong("stage_id"))) {
                                currentStatementBean = statement;
                                break;
                            }
                        }
                    }
                    if (currentStatementBean != null) {
                        // The current status is recorded before the walk, so a Stage update that
                        // later returns to the same status ends the walk as a loop.
                        if (statusUpdated) {
                            final Long statusId = moduleBean.getJSONObject("status").getLong("id");
                            visited.add(statusId);
                            this.executeNotificationStatement(moduleBean, this.getNotificationDetailsForStatus(statusId, currentStatementBean, modulewfProcessor), modulewfProcessor, true, null, false);
                        }
                        // The chosen connector decides the next statement; a null connector means
                        // the record stays at the current statement.
                        ConnectorBean nextConn = dataProvider.getNextConnector(currentStatementBean, moduleBean, approvalId);
                        while (nextConn != null) {
                            statementToBeExecuted = WorkflowUtil.findCurrentStatement(nextConn.getTargetStatement().getId(), statements);
                            // An end node stops the walk before it is executed, so
                            // currentStatementBean remains the last executed statement and that is
                            // what gets stored.
                            if (WorkflowUtil.isEndNode(statementToBeExecuted)) {
                                break;
                            }
                            // Moving past an Approval statement drops its approval level id, so a
                            // later save does not tie the record to the old level.
                            if (currentStatementBean.getType().getString("name").equals("Approval")) {
                                approvalId = null;
                            }
                            
                            
                            // A null result means nothing runs for this statement, but the walk
                            // still moves past it at the bottom of the loop.
                            final HashMap toExecute = dataProvider.getStatementToExecute(statementToBeExecuted, nextConn, moduleBean);
                            if (toExecute != null) {
                                final String operation = (String) toExecute.get("operation");
                                switch (operation) {
                                    case "ADD_APPROVAL": {
                                        // A status change during a continued run removes the
                                        // stage's existing approval levels before the new level is
                                        // added.
                                        if (!resetWorkflowExecution && statusUpdated) {
                                            modulewfProcessor.deleteApprovalLevelsOfAStage(entityId, stageId);
                                        }
                                        // Replaced by the new approval level id; it survives to
                                        // the save only if the walk ends on this Approval
                                        // statement.
                                        approvalId = this.sendApprovalNotification(moduleBean, statementToBeExecuted);
                                        break;
                                    }
                                    case "PUT": {
                                        final EntityBeanObject bean = (EntityBeanObject) toExecute.get("bean");
                                        // Marks the outer request so later handling can tell a
                                        // workflow changed the status.
                                        apirequest.setTransientValue("statusActionTaken", true);
                                        final HashMap transientValue = new HashMap();
                                        transientValue.put("fromWorkflow", true);
                                        if (invokedFromApprovalAction) {
                                            transientValue.put("invokedFromApprovalAction", invokedFromApprovalAction);
                                        }
                                        if (statementToBeExecuted.getType().getString("name").equals("Stage")) {
                                            final Long nextStageStatus = bean.getJSONObject("status").getLong("id");
                                            Long nextStageId = bean.getJSONObject("stage").getLong("id");
                                            // Only the first move to a later stage id in a run
                                            // triggers afterStatusUpdate; for example stage 3 to 5
                                            // triggers it and sets statusUpdated, so a further
                                            // move from 5 to 7 in the same run does not, and a
                                            // move back to a lower id never does.
                                            if (stageId < nextStageId && !statusUpdated) {
                                                modulewfProcessor.afterStatusUpdate(moduleBean, nextStageStatus);
                                                stageId = nextStageId;
                                                statusUpdated = true;
                                            }
                                        }
                                        // Runs as the system user with the "fromWorkflow"
                                        // transient value, so handleWFPostActivities does not
                                        // start a nested run for this update.
                                        final APIRequest apireq = SDPAPIUtil.invokeUpdateAPI(parentEntityName, entityId, null, bean, ServiceDeskUtil.getInstance().getSystemUser(), false, false, true, false, transientValue, false, false);
                                        // Error code 4011 on a field update is tolerated
                                        if (apireq.er.getFinalStatus() == MessageType.FAILED && (!statementToBeExecuted.getType().getString("name").equals("FieldUpdate") || apireq.er.getMessages().get(0).getMessages().get(0).getErrorCode() != 4011)) {
                                            this.getandThrowErrorMessageFromAPIResult(apireq);
                                        }
                                        // Merging the updated record back lets later connectors
                                        // and notifications see the values this statement just
                                        // set.
                                        if (apireq.er.getResultJSON(EntityOperation.UPDATE).has(moduleBean.getEntityOrRelationName())) {
                                            moduleBean.merge(apireq.er.getResultJSON(EntityOperation.UPDATE).getJSONObject(moduleBean.getEntityOrRelationName()));
                                        }
                                        // After a stage update the new status is notified first,
                                        // then checked against visited; for statuses 1, 2, 1 the
                                        // second 1 is found in {1, 2} and the run stops.
                                        if (statementToBeExecuted.getType().getString("name").equals("Stage")) {
                                            final Long statusId = moduleBean.getJSONObject("status").getLong("id");
                                            this.executeNotificationStatement(moduleBean, this.getNotificationDetailsForStatus(statusId, statementToBeExecuted, modulewfProcessor), modulewfProcessor, true, null, true);
                                            if (visited.contains(statusId)) {
                                                loopDetected = true;
                                                this.logger.log(Level.FINE, "exectuteStatements(), module id: {0}, loopDetected: {1}, visited: {2}", new Object[]{moduleBean.getId(), loopDetected, visited});
                                                // This break and the one after it leave only the
                                                // switch; the loop ends below after
                                                // currentStatementBean has moved to this Stage, so
                                                // that Stage is the stored position.
                                                break;
                                            }
                                            visited.add(statusId);
                                            break;
                                        }
										break;
                                    }
                                    case "NOTIFY": {
                                        final JSONObject notificationContent = NotificationUtil.getNotificationTemplateDetails((Long) toExecute.get("id"));
                                        this.executeNotificationStatement(moduleBean, notificationContent, modulewfProcessor, false, statementToBeExecuted.getString("name"), false);
                                        break;
                                    }
                                }
                            }
                            // Advances even when nothing was executed for the statement, so the
                            // walk never revisits it through the same connector.
                            currentStatementBean = statementToBeExecuted;
                            nextConn = dataProvider.getNextConnector(currentStatementBean, moduleBean, approvalId);
                            // Tested after the next connector is fetched and the position
                            // advanced, so a loop ends the run with the repeating Stage as the
                            // current statement.
                            if (loopDetected) {
                                break;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // Exceptions from any step end the walk here; the statement reached so far is
                    // still saved by the code below.
                    this.logger.log(Level.SEVERE, "exectuteStatements()- Exception while executing workflow", e);
                    // History is written only when the failure came after a target statement was
                    // chosen; failures before the first target are just logged.
                    if (statementToBeExecuted != null) {
                        final String historyMessage = SDPAPIUtil.getI18NString("workflow.execution.failed", new String[]{statementToBeExecuted.getString("name"), statementToBeExecuted.getType().getString("name")});
                        String errorCode = null;
                        String field = null;
                        String cause = null;
                        // Any exception's message wins; the error code and input field of an
                        // SDPAPIException are read only when its message is null.
                        if (e.getMessage() != null) {
                            cause = e.getMessage();
                        }
                        else if (e instanceof SDPAPIException) {
                            final SDPAPIException apiEx = (SDPAPIException)e;
                            if (apiEx.getErrorCode() != 0) {
                                errorCode = apiEx.getErrorCode() + "";
                            }
                            if (apiEx.getMessage() != null) {
                                cause = apiEx.getMessage();
                            }
                            if (apiEx.getInputField() != null) {
                                field = apiEx.getInputField();
                            }
                        }
                        modulewfProcessor.handleHistoryOnFailure(entityId, historyMessage, errorCode, cause, field);
                        // The failure is also added to the response as an info message when there
                        // is a request and a user on the thread.
                        if (apirequest != null && MDHThreadLocal.getUserId() != null) {
                            final EntityMessages messages = new EntityMessages();
                            messages.addLocalizedMesasge(MessageType.INFO, historyMessage);
                            apirequest.er.addMessages(messages);
                        }
                        
                    }
                }
                // An approval level id is stored only while the record waits at an Approval
                // statement; any other final position clears it.
                if (approvalId != null && (currentStatementBean == null || !currentStatementBean.getType().getString("name").equals("Approval"))) {
                    approvalId = null;
                }
                
                // Writes only when the position changed, and marks the request as updated by the
                // workflow.
                if (currentStatementBean != null && !currentStatementBean.getId().equals(existingStatementId)) {
           
                	
                	if(apirequest != null){
                		 apirequest.setTransientValue("updatedViaWorkflow", true);
                	}
                	
                	
                    modulewfProcessor.updateCurrentStatementAndApprovalId(entityId, currentStatementBean.getId(), approvalId);
                }
                // No statement was reached for a record with a stored position, so the stored
                // statement is cleared.
                if (currentStatementBean == null && existingStatementId != null) {
                    modulewfProcessor.updateCurrentStatementAndApprovalId(entityId, null, approvalId);
                }
                }
                finally {
                    // The key is removed when the last run holding or waiting for it ends so the map
                    // does not hold one entry per record ever processed; the next run for the record
                    // puts in a new lock object.
                    this.syncObjectMap.computeIfPresent(syncObjectKey, (k, v) -> --((int[]) v)[0] == 0 ? null : v);
                }
            }
        }
        return moduleBean;
    }

    // Caches a copy of the workflow in the current API request, if there is one
    public WorkflowBean getWorkflowBean(final Long wfId) throws Exception {
        // One workflow is cached per request; a call for another wfId replaces the cached copy.
        WorkflowBean workflow = null;
        // Within a request, a second call for the same wfId returns the cached object without
        // calling WorkflowUtil again; a call for another id fetches, clones and caches that one
        // instead.
        if (APIContext.getAPIRequest() != null) {
            final APIRequest request = APIContext.getAPIRequest();
            if (request.getTransientValue("wfBean") == null || !wfId.equals(((WorkflowBean)request.getTransientValue("wfBean")).getId())) {
                workflow = (WorkflowBean)WorkflowUtil.getWorkflow(wfId).clone();
                request.setTransientValue("wfBean", (Object)workflow);
            }
            else {
                workflow = (WorkflowBean)request.getTransientValue("wfBean");
            }
        }
        else {
            // Outside any API request nothing is cached and each call fetches and clones the
            // workflow again.
            workflow = (WorkflowBean)WorkflowUtil.getWorkflow(wfId).clone();
        }
        return workflow;
    }

    // Sends one notification for a record and records failures without propagating them. Mail goes
    // out only when getUsersToSendMail found at least one user with an email. For status
    // notifications an empty recipient list or an exception is only logged; for other
    // notifications both are written to the record's history under statementName.
    public void executeNotificationStatement(final EntityBeanObject moduleBean, final JSONObject notificationContent, final ModuleWFProcessor modulewfProcessor, final boolean isStatusNotification, final String statementName, final boolean isWfTriggeredStatusNotification) throws Exception {
       final Long parentId = moduleBean.getId();
        try {
            this.logger.log(Level.INFO, "executeNotificationStatement(), module id: {0}, isStatusNotification: {1}", new Object[]{moduleBean.getId(), isStatusNotification});
            List<Long> users = null;
            List<String> emails = null;
            // A content object without "notify_to" makes getUsersToSendMail throw, which lands in
            // the catch below.
            final Map<String, List> userData = this.getUsersToSendMail(moduleBean, notificationContent, statementName, "Notification");
            // user_ids and emails are parallel lists and are both absent when no recipient had an
            // email, so users is then null.
            users = userData.get("user_ids");
            emails = userData.get("emails");
            if (users != null && users.size() > 0) {
                this.logger.log(Level.INFO, "executeNotificationStatement(), module id: {0}, users: {1}", new Object[]{moduleBean.getId(), users});
                modulewfProcessor.sendMail(moduleBean, notificationContent, users, emails, isStatusNotification, isWfTriggeredStatusNotification);
            }
            else if (!isStatusNotification) {
                final String historyMessage = SDPAPIUtil.getI18NString("workflow.execution.failed", new String[]{statementName, "Notification"});
                final String cause = SDPAPIUtil.getI18NString("workflow.notification.failure.noemail");
                ModuleWFProcessor.getModuleProcessorInstance(moduleBean.getEntityOrRelationName()).handleHistoryOnFailure(parentId, historyMessage, null, cause, null);
            }
        }
        catch (Exception ex) {
            this.logger.log(Level.SEVERE, "Exception while executing notification statement", ex);
            if (!isStatusNotification) {
                final String historyMessage = SDPAPIUtil.getI18NString("workflow.execution.failed", new String[]{statementName, "Notification"});
                final String cause = SDPAPIUtil.getI18NString("workflow.notification.failure.exception");
                ModuleWFProcessor.getModuleProcessorInstance(moduleBean.getEntityOrRelationName()).handleHistoryOnFailure(parentId, historyMessage, null, cause, null);
            }
        }
    }

    // Uses the stage statement's overridden notification for the status, else the module's default one
    private JSONObject getNotificationDetailsForStatus(final Long statusId, final StatementBean statementBean, final ModuleWFProcessor moduleprocessor) throws Exception {
        // The first status entry whose id matches and whose override flag is set supplies subject,
        // content and recipients.
        final JSONArray statuses = statementBean.optJSONArray("statuses");
        for (int i = 0; i < statuses.length(); ++i) {
            final JSONObject status = statuses.getJSONObject(i);
            // statusId is unboxed for the primitive comparison, so ids are compared by value.
            if (status.getLong("id") == statusId && status.getBoolean("override_notification")) {
                final JSONObject notifContent = new JSONObject();
                notifContent.put("subject", status.getString("subject"));
                notifContent.put("content", status.getString("content"));
                // org.json's put removes the key for a null value, so a status with no "notify_to"
                // yields content without that key, and getUsersToSendMail then throws.
                notifContent.put("notify_to", status.opt("notify_to"));
                return notifContent;
            }
        }
        return moduleprocessor.getDefaultStatusNotificationDetails(statusId);
    }

    // Collects recipients from the xpaths and users under "notify_to" into parallel "user_ids" and
    // "emails" lists with no repeated user id; the first occurrence wins. Names of users without
    // an email are gathered and reported in one history entry tagged with stmtName and stmtType.
    // Returns an empty map when no email was found; throws when "notify_to" is missing.
    private Map getUsersToSendMail(final EntityBeanObject moduleBean, final JSONObject notificationContent, final String stmtName, final String stmtType) throws Exception {
        if (!notificationContent.has("notify_to")) {
            throw new Exception();
        }
        final ModuleWFProcessor modulewfProcessor = ModuleWFProcessor.getModuleProcessorInstance(moduleBean.getEntityOrRelationName());
        Map userData = new HashMap();
        final JSONArray xpaths = notificationContent.optJSONObject("notify_to").optJSONArray("xpaths");
        final List<Long> userIds = new ArrayList<>();
        final List<String> emailIds = new ArrayList<>();
        final HashSet<String> usersWithNoEmail = new HashSet<>();
        for (int i = 0; i < xpaths.length(); ++i) {
            final String xpath = xpaths.getJSONObject(i).optString("xpath");
            // For module name m the xpath "m.cabs" loads the record's CAB members into the bean so
            // the xpath can be evaluated on them.
            final String cabXpath = moduleBean.getEntityOrRelationName() + ".cabs";
            if (cabXpath.equals(xpath)) {
                moduleBean.put("cabs", modulewfProcessor.getCABMembers(moduleBean.getId()));
            }
            // Under this license, a "cabs" xpath takes the value of its first item's search
            // criteria as the CAB id and skips the xpath when that CAB does not match the record's
            // account.
            if (ServiceDeskUtil.isMSPLicense() && xpath.startsWith("cabs")) {
                final XPathEvaluator.XPathItem[] xpathItems = XPathEvaluator.parseXPath(xpath);
                // A non-numeric value throws NumberFormatException here, outside the per-xpath
                // try, so it ends the whole method.
                final Long cabID = new Long(xpathItems[0].searchCriteria.optString("value"));
                final Long chgAccountID = moduleBean.getJSONObject("account").getLong("id");
                if (!MSPFactory.getMSPDeskUtil().validateChangeAccountAndCAB(chgAccountID, cabID)) {
                    continue;
                }
            }
            // A failing xpath is logged and skipped, so other xpaths still contribute recipients.
            try {
                final JSONArray users = modulewfProcessor.evaluateXPath(moduleBean, xpath);
                for (int j = 0; j < users.length(); ++j) {
                    final JSONObject user = users.getJSONObject(j);
                    final String email = user.optString("email_id");
                    // The duplicate check runs before the email check; users without an email are
                    // never added to userIds, so each later occurrence adds their name again, and
                    // the set keeps it once.
                    if (userIds.contains(user.getLong("id"))) {
                        continue;
                    }
                    if (email == null || "".equals(email)) {
                        usersWithNoEmail.add(user.optString("name"));
                    }
                    else {
                        userIds.add(user.getLong("id"));
                        emailIds.add(email);
                    }
                }
            }
            catch (Exception ex) {
                this.logger.log(Level.SEVERE, "Exception while evaluating xpath {0}", xpath);
            }
        }
        // Explicitly listed users; under this license users not eligible for this account and
        // module are logged and left out.
        final JSONArray escUsers = notificationContent.optJSONObject("notify_to").optJSONArray("users");
        if (escUsers != null) {
            for (int k = 0; k < escUsers.length(); ++k) {
                final JSONObject user = escUsers.getJSONObject(k);
                if (ServiceDeskUtil.isMSPLicense() && !MSPFactory.getMSPDeskUtil().isUserEligibleForMail(user.getLong("id"), moduleBean.getJSONObject("account").getLong("id"), moduleBean.getEntityOrRelationName())) {
                    this.logger.log(Level.FINE, "Excluding User ID : {0} for {1} for {2} ID : {3}", new Object[]{user.getLong("id"), stmtType, moduleBean.getEntityOrRelationName(), moduleBean.getLong("id")});
                }
                else {
                    final String email = user.optString("email_id");
                    if (userIds.contains(user.getLong("id"))) {
                        continue;
                    }
                    if (email == null || "".equals(email)) {
                        usersWithNoEmail.add(user.optString("name"));
                    }
                    else {
                        userIds.add(user.getLong("id"));
                        emailIds.add(email);
                    }
                }
            }
        }
        // Both keys are set only when at least one email was collected.
        if (!emailIds.isEmpty()) {
            userData.put("user_ids", userIds);
            userData.put("emails", emailIds);
        }
        // Reported even when other recipients were found, so a partly sent notification still
        // leaves a history entry.
        if (!usersWithNoEmail.isEmpty()) {
            final String historyMessage = SDPAPIUtil.getI18NString("workflow.execution.failed", new String[]{stmtName, stmtType});
            final String cause = SDPAPIUtil.getI18NString("sdp.admin.workflow.comments.notification.failure.noemail", new String[]{StringUtils.join(usersWithNoEmail, ",")});
            ModuleWFProcessor.getModuleProcessorInstance(moduleBean.getEntityOrRelationName()).handleHistoryOnFailure(moduleBean.getId(), historyMessage, null, cause, null);
        }
        return userData;
    }

    // Creates an approval level for the record from an approval statement and mails its approvers,
    // returning the new level's id. The statement itself serves as notification content, so its
    // "notify_to", "subject" and "content" are used. A failed level creation throws; a failure
    // while mailing is written to history and the id is still returned.
    public Long sendApprovalNotification(final EntityBeanObject parentBean, final EntityBeanObject statement) throws Exception {
        Long approvalLevelId = null;
        final String parentEntityName = parentBean.getEntityOrRelationName();
        final Map users = this.getUsersToSendMail(parentBean, (JSONObject)statement, statement.getString("name"), "Approval");
        this.logger.log(Level.INFO, "sendApprovalNotification(), module id:{0}", parentBean.getId());
        final String entityPath = Entity.getByName(parentEntityName).getPath();
        final JSONArray approvals = new JSONArray();
        // With no recipient the approvals array stays empty and the level is still created.
        if (users != null && users.size() > 0) {
            final List<Long> userIds = (List<Long>) users.get("user_ids");
            for (final Long userId : userIds) {
                final JSONObject approval = new JSONObject();
                approval.put("approver", (Object)new JSONObject().put("id", (Object)userId));
                approvals.put((Object)approval);
            }
        }
        final JSONObject inputJSON = new JSONObject();
        inputJSON.put("name", (Object)SDPAPIUtil.getI18NString("change.mla.level.name.createdfrom.workflow", new String[] { statement.getString("name") }));
        final JSONObject rule = new JSONObject();
        rule.put("type", (Object)"percent");
        final EntityBeanObject approvalRule = SDPAPIUtil.getEntityBeanObject("approval_rule", statement.getJSONObject("approval_rule").optLong("id"));
        final String apprRuleType = approvalRule.getString("type");
        // For a "percentage" rule with approval_rule_value 60 the rule is
        // {"type":"percent","value":60}; for any other rule type T the value is the string T.
        if (apprRuleType.equals("percentage")) {
            rule.put("value", statement.getJSONObject("approval_rule_value").optLong("value"));
        }
        else {
            rule.put("value", (Object)apprRuleType);
        }
        inputJSON.put("rule", (Object)rule);
        inputJSON.put("approvals", (Object)approvals);
        // For module path p and record 42 the level is added under "p/42/approval_levels/".
        final String url = entityPath + "/" + parentBean.getId() + "/" + "approval_levels" + "/";
        inputJSON.put("stage", (Object)parentBean.getJSONObject("stage"));
        final HashMap transientValue = new HashMap();
        transientValue.put("fromWorkflow", true);
        // Added as the system user with "fromWorkflow" set; the entity name depends on the parent
        // module.
        final APIRequest apiResult = SDPAPIUtil.invokeAddAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(parentEntityName), url, inputJSON, ServiceDeskUtil.getInstance().getSystemUser(), false, false, true, false, transientValue, false, false);
        if (apiResult.er.getFinalStatus() == MessageType.FAILED) {
            this.getandThrowErrorMessageFromAPIResult(apiResult);
        }
        final JSONObject resultJson = apiResult.result.getResultJSON(EntityOperation.ADD);
        approvalLevelId = resultJson.getJSONObject("approval_level").getLong("id");
        final boolean automaticMailEnabled = ModuleWFProcessor.getModuleProcessorInstance(parentBean.getEntityOrRelationName()).sendAutomaticRecoMailOrNot();
        // Mail is sent only when the module allows automatic mails and at least one approver was
        // collected.
        if (automaticMailEnabled && users != null && users.size() > 0) {
            try {
                final Map<String, Object> notificationContent = new HashMap<String, Object>();
                notificationContent.put("SUBJECT", statement.getString("subject"));
                notificationContent.put("DESCRIPTION", statement.getString("content"));
                notificationContent.put("PARENT_BEAN", parentBean);
                final HashMap<String, Map> notificationTransientValue = new HashMap<String, Map>();
                notificationTransientValue.put("workflowApproval", notificationContent);
                final String notifyUrl = entityPath + "/" + parentBean.getId() + "/" + "approval_levels" + "/" + approvalLevelId + "/" + "approvals";
                final NavigationInfo notifyNavInfo = SDPAPIUtil.getNavigationInfo(notifyUrl);
                final JSONObject input = new JSONObject();
                // Build the approval mail content first, then send it for the new approval level
                final APIRequest getNotificationApiRequest = SDPAPIUtil.invokeAPICall("approval", null, EntityOperation.GET, null, notifyNavInfo, "get_notification_content", true, ServiceDeskUtil.getInstance().getSystemUser(), true, notificationTransientValue);
                // The GET returns the prepared mail; attachments for "approval" are added to its
                // "notification" object before it is sent by the UPDATE with "send_notification"
                // on the same approvals path.
                final JSONObject notificationInputData = getNotificationApiRequest.result.getResultJSON(EntityOperation.GET);
                final JSONArray attachments = ModuleWFProcessor.getModuleProcessorInstance(parentBean.getEntityOrRelationName()).getAttachmentsForNotification(parentBean, "approval");
                notificationInputData.getJSONObject("notification").put("attachments", (Object)attachments);
                input.put("approval", (Object)notificationInputData);
                SDPAPIUtil.invokeAPICall(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(parentEntityName), null, EntityOperation.UPDATE, input, notifyNavInfo, "send_notification", false, ServiceDeskUtil.getInstance().getSystemUser(), false, transientValue);
            }
            catch (Exception e) {
                this.logger.log(Level.SEVERE, "sendApprovalNotification(), Exception while sending approval mail", e);
                final String historyMessage = SDPAPIUtil.getI18NString("workflow.execution.failed", new String[] { statement.getString("name"), "Approval" });
                final String cause = SDPAPIUtil.getI18NString("workflow.notification.failure.exception");
                ModuleWFProcessor.getModuleProcessorInstance(parentBean.getEntityOrRelationName()).handleHistoryOnFailure(parentBean.getId(), historyMessage, null, cause, null);
            }
        }
        return approvalLevelId;
    }

    // Always throws; uses the first error message of the result when available
    private void getandThrowErrorMessageFromAPIResult(final APIRequest apireq) throws SDPAPIException {
        // Defaults used when the result has no readable message: code 0 and the generic failure
        // text.
        int errorCode = 0;
        String msg = SDPAPIUtil.getI18NString("common.operation.failed");
        try {
            final List<EntityMessages> messages = apireq.er.getMessages();
            // Reading index 0 of an empty list throws; that exception is caught below and the
            // defaults are thrown instead.
            if (messages != null && messages.get(0) != null) {
                final EntityMessages em = messages.get(0);
                final List<Message> msgList = em.getMessages();
                if (msgList != null && msgList.get(0) != null) {
                    final Message message = msgList.get(0);
                    errorCode = Integer.valueOf(message.getErrorCode());
                    // For message "X" and field "f" the text is "X f"; with no field it is "X"
                    // followed by a space.
                    msg = message.getMessageJSON().optString("message") + " " + message.getMessageJSON().optString("field");
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // Throwing from finally replaces any exception from the try, so callers always receive
            // this SDPAPIException.
            throw new SDPAPIException(errorCode, msg);
        }
    }

    // Walks the workflow from the current stage without executing it and returns the status of the next later stage, if reached
    public Long closureRuleCheck(final String moduleName, final Long entityId, final EntityBeanObject moduleBean) throws Exception {
        // Returns null unless a Stage update to a higher stage_index is met before an approval, an
        // end node or a missing connector. The walk starts at the statement of the record's
        // current stage and calls no API, but merges non-stage update beans into the caller's
        // moduleBean. For stage_index 2 moving to 4 the target status is returned; moving to 1
        // returns null. Exceptions are logged and null is returned.
        Long nextStatus = null;
        StatementBean currentStatementBean = null;
        StatementBean statementToBeExecuted = null;
        final Long wfId = moduleBean.getJSONObject("workflow").getLong("id");
        final Long stageId = moduleBean.getJSONObject("stage").getLong("id");
       // Later stages are judged by stage_index here, while exectuteStatements compares stage ids.
       final Long stageIndex = moduleBean.getJSONObject("stage").getLong("stage_index");
        try {
            final WorkflowDataProvider dataProvider = WorkflowDataProvider.getInstance();
            final WorkflowBean workflow = this.getWorkflowBean(wfId);
            final List<StatementBean> statements = WorkflowUtil.getStatements(workflow);
            for (final StatementBean statement : statements) {
                if (stageId.equals(statement.optLong("stage_id"))) {
                    currentStatementBean = statement;
                    break;
                }
            }
            // Connectors are chosen with a null approval id, since no approval level exists during
            // this preview.
            for (ConnectorBean nextConn = dataProvider.getNextConnector(currentStatementBean, moduleBean, null); nextConn != null; nextConn = dataProvider.getNextConnector(currentStatementBean, moduleBean, null)) {
                statementToBeExecuted = WorkflowUtil.findCurrentStatement(nextConn.getTargetStatement().getId(), statements);
                if (WorkflowUtil.isEndNode(statementToBeExecuted)) {
                    return nextStatus;
                }
                final HashMap toExecute = dataProvider.getStatementToExecute(statementToBeExecuted, nextConn, moduleBean);
                if (toExecute != null) {
                    final String operation = (String) toExecute.get("operation");
                    // An approval would pause a real run, so no later stage can be reached.
                    if (operation.equals("ADD_APPROVAL")) {
                        return nextStatus;
                    }
                    if (operation.equals("PUT")) {
                        if (statementToBeExecuted.getType().getString("name").equals("Stage")) {
                            final EntityBeanObject bean = (EntityBeanObject) toExecute.get("bean");
                            if (stageIndex < bean.getJSONObject("stage").getLong("stage_index")) {
                                nextStatus = bean.getJSONObject("status").getLong("id");
                            }
                            return nextStatus;
                        }
                        final EntityBeanObject bean = (EntityBeanObject) toExecute.get("bean");
                        // The field updates are applied only to the bean, so later connector
                        // conditions see the values a real run would have set.
                        moduleBean.merge(bean);
                    }
                }
                currentStatementBean = statementToBeExecuted;
            }
        }
        catch (Exception e) {
            this.logger.log(Level.SEVERE, "closureRuleCheck()- Exception while executing closureRuleCheck", e);
        }
        return nextStatus;
    }
    
    // Lists the workflow's statements through the statement list API, with the
    // "SkipStatementAttributes" transient value, as the user of the current API request; that
    // request must exist. Each element of the returned array is cast to StatementBean.
    public List<StatementBean> getStatementBeansWithOutAttributes(final Long wfID) throws Exception {
        final HashMap transientValue = new HashMap();
        transientValue.put("SkipStatementAttributes", true);
        final String path = "/workflows/" + wfID + "/statements";
        final APIRequest apiRequest = APIContext.getAPIRequest();
        final APIRequest apiResult = SDPAPIUtil.invokeListAPICall("statement", null, null, path, null, apiRequest.userId, true, false, null, null, transientValue, true);
        final JSONArray stat = apiResult.er.getResultJSON(EntityOperation.GET).getJSONArray("statements");
        final List<StatementBean> statements = new ArrayList<StatementBean>();
        for (final Object statement : stat) {
            statements.add((StatementBean)statement);
        }
        return statements;
    }
    
    // For each approval statement, follows connectors backwards to the nearest stage statement and collects its stage id
    public JSONArray getStagesWithApprovals(final Long workflowId) throws Exception {
        // Returns null for a null workflowId; otherwise a stage id is added once per approval
        // statement that reaches a stage, so one stage can appear several times.
        JSONArray stagesWithApproval = null;
        if (workflowId != null) {
            stagesWithApproval = new JSONArray();
            final Set<Long> approvalStatementIds = new HashSet<Long>();
            final SelectQuery approvalStatementQuery = (SelectQuery)new SelectQueryImpl(new Table("Statement"));
            final Column approvalStatementQueryCol0 = Column.getColumn("Statement", "STATEMENTTYPEID");
            final Column approvalStatementQueryCol2 = Column.getColumn("Statement_Type", "STATEMENTTYPEID");
            final Criteria approvalStatementQueryCrit0 = new Criteria(approvalStatementQueryCol0, (Object)approvalStatementQueryCol2, 0);
            final Join approvalStatementQueryJoin0 = new Join(new Table("Statement", "Statement"), new Table("Statement_Type"), approvalStatementQueryCrit0, 1);
            approvalStatementQuery.addJoin(approvalStatementQueryJoin0);
            final Column approvalStatementQueryCol3 = Column.getColumn("Statement", "STATEMENTID");
            approvalStatementQuery.addSelectColumn(approvalStatementQueryCol3);
            final Column approvalStatementQueryCol4 = Column.getColumn("Statement_Type", "STATEMENTTYPE");
            final Criteria approvalStatementQueryCrit2 = new Criteria(approvalStatementQueryCol4, (Object)"Approval", 0);
            final Column approvalStatementQueryCol5 = Column.getColumn("Statement", "WORKFLOWID");
            final Criteria approvalStatementQueryCrit3 = new Criteria(approvalStatementQueryCol5, (Object)workflowId, 0);
            approvalStatementQuery.setCriteria(approvalStatementQueryCrit2.and(approvalStatementQueryCrit3));
            // First query: ids of this workflow's statements whose type is "Approval".
            final DataObject statementDO = DataAccessUtil.getInstance().get(approvalStatementQuery);
            final Iterator stmtItr = statementDO.getRows("Statement");
            while (stmtItr.hasNext()) {
                final Row stmtRow = (Row) stmtItr.next();
                approvalStatementIds.add(stmtRow.getLong("STATEMENTID"));
            }
            final SelectQuery workflowStageQuery = (SelectQuery)new SelectQueryImpl(new Table("Statement"));
            final Column stageStatementTypeIdCol = Column.getColumn("Statement", "STATEMENTTYPEID");
            final Column stageTypeIdCol = Column.getColumn("Statement_Type", "STATEMENTTYPEID");
            final Criteria stageTypeJoinCrit = new Criteria(stageStatementTypeIdCol, (Object)stageTypeIdCol, 0);
            final Join stageTypeJoin = new Join(new Table("Statement"), new Table("Statement_Type"), stageTypeJoinCrit, 2);
            workflowStageQuery.addJoin(stageTypeJoin);
            final Column stageStatementIdCol = Column.getColumn("Statement", "STATEMENTID");
            final Column attributeStatementIdCol = Column.getColumn("Statement_Attribute", "STATEMENTID");
            final Criteria attributeJoinCrit = new Criteria(stageStatementIdCol, (Object)attributeStatementIdCol, 0);
            final Join attributeJoin = new Join(new Table("Statement"), new Table("Statement_Attribute"), attributeJoinCrit, 2);
            workflowStageQuery.addJoin(attributeJoin);
            final Column statementIdCol = Column.getColumn("Statement", "STATEMENTID");
            workflowStageQuery.addSelectColumn(statementIdCol);
            final Column statementNameCol = Column.getColumn("Statement", "NAME");
            workflowStageQuery.addSelectColumn(statementNameCol);
            final Column attributeValueCol = Column.getColumn("Statement_Attribute", "ATTRIBUTE_VALUE");
            workflowStageQuery.addSelectColumn(attributeValueCol);
            final Column stageTypeNameCol = Column.getColumn("Statement_Type", "STATEMENTTYPE");
            final Criteria stageTypeCrit = new Criteria(stageTypeNameCol, (Object)"Stage", 0);
            final Column stageWorkflowIdCol = Column.getColumn("Statement", "WORKFLOWID");
            final Criteria stageWorkflowCrit = new Criteria(stageWorkflowIdCol, (Object)workflowId, 0);
            final Column attributeKeyCol = Column.getColumn("Statement_Attribute", "ATTRIBUTE_KEY");
            final Criteria stageIdKeyCrit = new Criteria(attributeKeyCol, (Object)"stage_id", 0);
            workflowStageQuery.setCriteria(stageTypeCrit.and(stageWorkflowCrit).and(stageIdKeyCrit));
            // Stage statement id -> stage id
            final HashMap<Long, Long> workflowStageIds = (HashMap<Long, Long>)SDQueryExecutor.execQuery(workflowStageQuery, dataSet -> {
                final HashMap<Long, Long> map = new HashMap<Long, Long>();
                while (dataSet.next()) {
                    final Long statementID = dataSet.getAsLong("STATEMENTID");
                    final Long stageID = dataSet.getAsLong("ATTRIBUTE_VALUE");
                    map.put(statementID, stageID);
                }
                return map;
            });
            final HashMap<Long, Long> targetVsSourceMap = new HashMap<Long, Long>();
            final SelectQuery connectorQuery = (SelectQuery)new SelectQueryImpl(new Table("Statement_Connector"));
            final Column connectorQueryCol0 = Column.getColumn("Statement_Connector", "CONNECTORID");
            connectorQuery.addSelectColumn(connectorQueryCol0);
            final Column connectorQueryCol2 = Column.getColumn("Statement_Connector", "SOURCE_STATEMENTID");
            connectorQuery.addSelectColumn(connectorQueryCol2);
            final Column connectorQueryCol3 = Column.getColumn("Statement_Connector", "TARGET_STATEMENTID");
            connectorQuery.addSelectColumn(connectorQueryCol3);
            final Column connectorQueryCol4 = Column.getColumn("Statement_Connector", "WORKFLOWID");
            final Criteria connectorQueryCrit0 = new Criteria(connectorQueryCol4, (Object)workflowId, 0);
            connectorQuery.setCriteria(connectorQueryCrit0);
            final DataObject connectorQueryDO = DataAccessUtil.getInstance().get(connectorQuery);
            final Iterator connectorItr = connectorQueryDO.getRows("Statement_Connector");
            while (connectorItr.hasNext()) {
                final Row connectorRow = (Row) connectorItr.next();
                // Each target keeps one source; when several connectors lead to a statement the
                // last row read wins, so only one backward path is followed per statement.
                targetVsSourceMap.put(connectorRow.getLong("TARGET_STATEMENTID"), connectorRow.getLong("SOURCE_STATEMENTID"));
            }
            for (final Long approvalId : approvalStatementIds) {
                Long currentId = targetVsSourceMap.get(approvalId);
                // The walk ends on reaching a key of workflowStageIds, a missing source or a
                // statement already passed. For example, approval 30 reached from 20, which is
                // reached from stage statement 10 with stage id 5, adds 5.
                final Set<Long> passed = new HashSet<Long>();
                while (currentId != null && passed.add(currentId) && !workflowStageIds.containsKey(currentId)) {
                    currentId = targetVsSourceMap.get(currentId);
                }
                // A walk that ended on a missing source or a repeated statement adds nothing.
                if (workflowStageIds.containsKey(currentId)) {
                    stagesWithApproval.put((Object)workflowStageIds.get(currentId));
                }
            }
        }
        return stagesWithApproval;
    }
    
    // Recursively follows predecessors of a statement and adds the stage_id of each Stage
    // statement reached, without going past a Stage. Every statement passed gets a "visited" flag
    // set on its bean; the flag stays on the beans in allStatements, so statements already
    // flagged, including by an earlier call on the same list, are skipped. Exceptions are logged
    // and rethrown.
    private void findStagesLeadingToStatement(final StatementBean statement, final List<StatementBean> allStatements, final JSONArray stages) throws Exception {
        try {
            this.logger.log(Level.INFO, "findStagesLeadingToStatement()-checking for approval statement {0}", statement.getId());
            final List<StatementBean> prevStmts = WorkflowUtil.getPrevStatements(statement, allStatements);
            if (prevStmts != null) {
                for (final StatementBean prevStmt : prevStmts) {
                    if (!prevStmt.optBoolean("visited")) {
                        prevStmt.put("visited", true);
                        if (prevStmt.getType().getString("name").equals("Stage")) {
                            this.logger.log(Level.FINE, "findStagesLeadingToStatement()-stage found {0}", prevStmt.getLong("stage_id"));
                            stages.put(prevStmt.getLong("stage_id"));
                        }
                        else {
                            this.findStagesLeadingToStatement(prevStmt, allStatements, stages);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            this.logger.log(Level.SEVERE, "findStagesLeadingToStatement()- Exception while executing findStagesLeadingToStatement", e);
            throw e;
        }
    }
}

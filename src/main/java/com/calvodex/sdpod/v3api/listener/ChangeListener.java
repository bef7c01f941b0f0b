/*
 * Coordinates change saves with per-stage listeners, workflow, auto actions and notifications.
 * Before a change is added, it fills in template defaults: plans, attachment-field sub-requests
 * and UDF values. It then passes add events, and update events with at least one differing value,
 * to every registered stage listener. After saving, those same events go again to every stage
 * listener, followed by workflow-config, workflow post-activity, auto-action and bell-notification
 * steps. Other change operations, and change_to_change_role events, go only to selected listeners.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.listener.CMBaseListener;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeListener implements EntityListener {
	private static final Logger LOGGER = Logger.getLogger(ChangeListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		// Everything in this method applies to the "change" entity only. Other entities pass
		// through untouched.
		String entity = event.getEntity().getName();
		if (entity.equals("change")) {
			APIRequest apiRequest=event.request;
			ChangeODAPIUtil chgODUtil = ChangeODAPIUtil.getInstance();
			EntityOperation operation=apiRequest.operation;
			// The map is keyed by stage name. Being a HashMap, it calls listeners in no guaranteed
			// order.
			HashMap<String, CMBaseListener> stageListenerMap =chgODUtil.getStageListeners();
			if (operation == EntityOperation.ADD) {
				EntityBeanObject changeBean = event.new_beanobj;
				JSONObject templateJSON=ChangeTemplateODAPIUtil.getInstance().getTemplateJson(null,event.request);
				// Template defaults apply only on ADD. The template JSON is read once and shared
				// by the three steps.
				addDefaultPlans(changeBean, templateJSON, event);
				addDefaultAttachmentFields(templateJSON, event);
				addDefaultValuesForUDF(changeBean,templateJSON);
			}
			// An UPDATE with a null or empty diff skips the stage listeners.
			if(operation ==EntityOperation.ADD || (operation ==EntityOperation.UPDATE && event.differingValues !=null && event.differingValues.size()>0)) {
				Iterator<String> listenerItr = stageListenerMap.keySet().iterator();
				while (listenerItr.hasNext()) {
					String stageName = listenerItr.next();
					CMBaseListener listenerInstance = stageListenerMap.get(stageName);
					listenerInstance.beforeDBEvent(event);
				}
			}
		}
	}
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// Runs first for every event, whatever the entity or operation.
		ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
		APIRequest apiRequest = event.request;
		EntityOperation operation = apiRequest.operation;
		ChangeODAPIUtil chgODUtil = ChangeODAPIUtil.getInstance();
        if (operation==EntityOperation.ADD){
            // On ADD, the parent change JSON is built from the newly saved bean.
            chgODUtil.getParentChangeJSON(apiRequest,event.new_beanobj,false);
        }

		String entity = event.getEntity().getName();
		HashMap<String, CMBaseListener> stageListenerMap =chgODUtil.getStageListeners();
		if (entity.equals("change")) {
		    // True unless the operation is ADD or an UPDATE with at least one differing value.
		    // Examples are a DELETE, or an UPDATE with nothing changed, such as a restore from
		    // trash.
		    if (operation !=EntityOperation.ADD && (operation!=EntityOperation.UPDATE || (event.differingValues==null || event.differingValues.size()<=0))) {
                // Moving to trash goes to the "common" stage listener. Any other DELETE goes to
                // the "Submission" listener.
                if(EntityOperation.DELETE==operation && "move_to_trash".equals(event.request.convenienceOperationName)){
                    stageListenerMap.get("common").afterDBEvent(event);
                }
                else if (EntityOperation.DELETE.equals(operation)) {
                    stageListenerMap.get("Submission").afterDBEvent(event);
                }
                else if(EntityOperation.UPDATE==operation && "restore_from_trash".equals(event.request.convenienceOperationName)){
                    JSONObject workflow = event.new_beanobj.optJSONObject("workflow");
                    // False when the change has no workflow. With a workflow, stages are
                    // recomputed only when allowed_stages_config is "ONLY_WF_STAGES".
                    Boolean isWFDrivenStageEnabled = workflow != null ? workflow.getString("allowed_stages_config").equals("ONLY_WF_STAGES") : false;
                    if (isWFDrivenStageEnabled) {
                        ChangeODAPIUtil.getInstance().performActionsOnImpactedStages(event.new_beanobj.getId(), workflow.getLong("id"), event);
                    }
                }
			} else {
                // ADD, or UPDATE with changes: every stage listener runs after the save.
                Iterator<String> listenerItr = stageListenerMap.keySet().iterator();
                while (listenerItr.hasNext()) {
                    String stageName = listenerItr.next();
                    CMBaseListener listenerInstance = stageListenerMap.get(stageName);
                    listenerInstance.afterDBEvent(event);
                }
                // A change of workflow either resets the change's workflow statement (workflow now
                // null) or, for workflow-driven stages, re-applies stages using the new workflow
                // id from the diff.
                if (operation.equals(EntityOperation.UPDATE) && event.differingValues.containsKey("workflow")) {
                    if (event.new_beanobj.isNull("workflow")) {
                        ChangeWFConfigUtil.getInstance().resetChangeWorkflowStatement(event.request.entityId);
                    } else {
                        Boolean isWFDrivenStageEnabled = event.new_beanobj.getJSONObject("workflow").getString("allowed_stages_config").equals("ONLY_WF_STAGES");
                        if (isWFDrivenStageEnabled) {
                            ChangeODAPIUtil.getInstance().performActionsOnImpactedStages(event.new_beanobj.getId(), (Long) event.differingValues.get("workflow").getNewValue(), event);
                        }
                    }
                }
                // The "noWorkflowTrigger" transient value suppresses workflow post-activities for
                // this request.
                if (apiRequest.getTransientValue("noWorkflowTrigger") == null) {
                    WorkflowProcessor.getInstance().handleWFPostActivities(apiRequest, event.new_beanobj, event.differingValues);
                }
				boolean isTriggerEnabled = RequestActionExecutionUtil.getInstance().isActionTriggerEnabled("change");
				if (isTriggerEnabled) {
					DataObject oldChangeDO = null;
					// ADD runs "Add" actions with no old data object. In this branch the only
					// other operation is UPDATE, which runs "Edit" actions with the old data
					// object and a copy of the old bean as change_info.
					if(EntityOperation.ADD == operation){
						ActionExecutionUtil.getInstance().invokeAutoActionExecutor((DataObject) event.request.getTransientValue("CHANGE_DO"),oldChangeDO, event.new_beanobj.getId(), "Add", "change", null);
					}else{			
						if(EntityOperation.UPDATE == operation){
							oldChangeDO = (DataObject)event.request.getTransientValue("OLD_CHANGE_DO");
						}
						ActionExecutionUtil.getInstance().invokeAutoActionExecutor((DataObject) event.request.getTransientValue("CHANGE_DO"),oldChangeDO, event.request.entityId, "Edit","change",new JSONObject().put("change_info", new JSONObject(event.old_ro_beanobj.toString())));
					}
				}
				// Sends a bell unless the request came from workflow. It needs either an UPDATE
				// that changed status or a "statusActionTaken" transient value, and the change
				// bell setting must be enabled.
				if(apiRequest.getTransientValue("fromWorkflow") == null &&  (operation == EntityOperation.UPDATE && event.differingValues.containsKey("status") || apiRequest.getTransientValue("statusActionTaken")!=null )&& NotificationUtil.getInstance().isNotificationEnabled("Change_Bell_Notification")){
					// In a bulk operation the request's entity id does not point at this change,
					// so the current entity id is taken from the input data.
					Long changeId = apiRequest.isBulkOperation() ? apiRequest.inputData.getCurrentEntityID() : apiRequest.entityId;
					ChangeAdminODAPIUtil.getInstance().fetchUsersAndSendBellNotification(event.request.userId,changeId, "change-status-action-taken",event);
				}
			}
		}
		else if(entity.equals("change_to_change_role") && !event.request.isSubRequest()) {
			stageListenerMap.get("common").afterDBEvent(event);
		}
	}
	/**
	 * Input UDF values override the template's. A template {a:1, b:2} with input {b:5} merges
	 * {a:1, b:5} into the bean. The template JSON object is changed in place. Nothing is merged
	 * when the template has no udf_fields.
	 */
	private void addDefaultValuesForUDF(EntityBeanObject changeBean,JSONObject templateJSON) throws Exception {
		JSONObject udffieldsJSON=templateJSON.optJSONObject("change_template").optJSONObject("change").optJSONObject("udf_fields");
		JSONObject input_UDF=changeBean.optJSONObject("udf_fields");
		if(udffieldsJSON!=null){
			if(input_UDF!=null && !input_UDF.isEmpty()){
				for(int i=0;i< input_UDF.names().length();i++){
					String key=input_UDF.names().getString(i);
					Object value=input_UDF.get(key);
					udffieldsJSON.put(key,value);
				}
			}
			JSONObject tempJSON=new JSONObject();
			tempJSON.put("udf_fields",udffieldsJSON);
			changeBean.merge(tempJSON);
		}
	}

	/**
	 * Create Default Plans for the new Change
	 */
	private void addDefaultPlans(EntityBeanObject changeBean, JSONObject templateJSON, EntityEvent event) throws Exception {
		LOGGER.log(Level.INFO, "Adding default plans for the new Change");
		// Every plan defined on the template becomes a default plan on the new change, keyed by
		// the plan name.
		JSONArray plans = templateJSON.getJSONObject("change_template").getJSONObject("change").getJSONArray("descriptive_fields");
		// When copying a change, a plan with a description takes the description and attachments
		// from the source, stamped with the current user and time. Otherwise, non-empty source
		// attachments are carried alone. A source plan without "attachments" carries none.
		boolean copyChange = APIContext.getAPIRequest().getTransientValue("COPY_CHANGE") != null;
		JSONObject defaultPlansJson = new JSONObject();
		for (int index = 0; index < plans.length(); index++) {
			JSONObject plan = plans.getJSONObject(index);
			String planName = plan.getString("name");
			// fails if the plan has no internal name
			plan.getString("internal_name");
			if(copyChange){
				// The copy source's plan is looked up in the incoming bean under the same plan
				// name.
				JSONObject copyPlan =changeBean.optJSONObject(planName);
				if(copyPlan!=null && !copyPlan.isNull("description")){
					String desc=copyPlan.optString("description");
					plan.put("description",desc);
					plan.put("attachments",copyPlan.opt("attachments"));
					plan.put("updated_by",new JSONObject().put("id",APIContext.getAPIRequest().userId));
					plan.put("updated_on",new JSONObject().put("value",System.currentTimeMillis()));
				}else if(copyPlan!=null && copyPlan.optJSONArray("attachments")!=null && !copyPlan.optJSONArray("attachments").isEmpty()){
					plan.put("attachments",copyPlan.opt("attachments"));
				}
			}
			defaultPlansJson.put(planName, plan);
		}
		// User-given key tracking is switched on just before the default plans are merged into the
		// bean.
		changeBean.trackUserGivenJSONKeys(true);
		changeBean.merge(defaultPlansJson);
	}

	/**
	 * Create Default Attachment fields for the new Change
	 */
	private void addDefaultAttachmentFields(JSONObject templateJSON, EntityEvent event) throws Exception {
		LOGGER.log(Level.INFO, "Adding default attachment fields for the new Change");
		// Each template attachment field becomes an ADD sub-request of type
		// change_attachment_field with no id, attached to the change's attachment_fields field.
		JSONArray att_fields = templateJSON.getJSONObject("change_template").getJSONObject("change").getJSONArray("attachment_fields");
		for (int i = 0; i < att_fields.length(); i++) {
			JSONObject att_field = att_fields.getJSONObject(i);
			InputData inputData = new InputData(att_field, Entity.getByName("change_attachment_field"), (Long) null, true);
			event.request.addSubRequest(EntityFields.getFieldByName(event.getEntity(), "attachment_fields"), inputData, true).operation = EntityOperation.ADD;
		}

	}

	/**
	 * Always false for change events.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}

/*
 * Adjusts how request workflow rule actions are rendered. Before a reference field's display value
 * is resolved, it marks the workflow-rule and life-cycle transient objects tied to the current API
 * request, when they exist, as being in a transform-value pass, then defers to the parent. For
 * list transforms, a SET_SLA action is filled by an internal GET on the "wfslaaction" entity using
 * the id stored under "set_sla"; every other action type goes through the parent.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;

import java.util.Map;

import org.json.JSONObject;

public class RequestRuleActionTransformer extends RuleActionTransformer {

	public RequestRuleActionTransformer(Entity entity) {
		super(entity);
	}

	@Override
	protected Object getDisplayValue(Field field, String inputFieldName, Object fieldValue, Entity moduleEntity, Entity ruleModuleEntity) throws Exception {
		Object value = null;
		// Only reference fields set the flags, and they are never reset here, so they stay set on
		// those objects for the rest of the request.
		if (field.getRefEntity() != null) {
			WFRuleTransientObject wfRuleTransientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if(wfRuleTransientObject!=null) {
	    		wfRuleTransientObject.setInvokedFromWorkFlowForTransformValue(true);
	    	}
	    	LifeCycleTransientObject lifeCycleTransientObject = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
	    	if(lifeCycleTransientObject!=null){
	    		lifeCycleTransientObject.setInvokedFromLifeCycleForTransformValue(true);
	    	}
		}
		value = super.getDisplayValue(field, inputFieldName, fieldValue, moduleEntity, ruleModuleEntity);
		
		return value;
	}

	@Override
	public void transformActionsGetList(WFActionBean actionBean, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, Entity moduleEntity, Entity ruleModuleEntity) throws Exception {
		WorkFlowConfig.ActionType currentType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
		if (currentType.equals(WorkFlowConfig.ActionType.SET_SLA)) {
			// The SLA action is fetched by the id inside the action's "set_sla" object; getLong
			// fails if that id is missing.
			InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("wfslaaction"), actionBean.getJSONObject("set_sla").getLong("id")).buildAndInvoke();
			// On a failed call the bean is left unchanged and no error is raised.
			if (result.isAPICallSuccessfull()) {
				actionBean.setSetSLAAction((JSONObject) result.getOutputData());
			}
		} else {
			super.transformActionsGetList(actionBean, listInfo, additionalInfo, navInfo, moduleEntity, ruleModuleEntity);
		}
	}
}

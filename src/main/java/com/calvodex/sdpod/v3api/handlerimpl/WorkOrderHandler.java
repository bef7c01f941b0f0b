package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rulevalidator.RequestWorkFlowCriteriaValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import org.json.JSONObject;

/**
 * Handler of requests (work orders). Its metainfo describes additional (user-defined) fields with
 * their field group and column, so other request-like entities (scheduled requests) can reuse it.
 */
public class WorkOrderHandler extends DefaultEntityHandler {

	public WorkOrderHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo) {
		JSONObject attributes = super.getCustomAttributesForField(f, includeSubFields, apiRequest, parentInfo);
		if (attributes != null && f.isDynamicField()) {
			attributes.put("udf", true);
			if (f instanceof DynamicField && ((DynamicField) f).getFieldGroup() != null) {
				attributes.put("field_group", ((DynamicField) f).getFieldGroup());
			}
			if (f.getColumnName() != null) {
				attributes.put("column", f.getColumnName());
			}
		}
		return attributes;
	}

	/** Criteria over requests are checked by the request workflow criteria validator. */
	@Override
	public RuleValidator getRuleValidatorInstance(Entity moduleEntity, NavigationInfo navigationInfo, EntityBeanObject bean) {
		return new RequestWorkFlowCriteriaValidator(moduleEntity, bean, WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest()));
	}
}

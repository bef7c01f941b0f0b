/*
 * Adapts the generic workflow-rule handler to request custom triggers. It hides module_type from
 * meta-info, limits the allowed-values and meta-info convenience operations to users with the
 * CommonRequestConfig role, and labels system-log entries "Custom Trigger". List searches must
 * filter on a group before inherited scoping runs. Each override works on its own and wraps the
 * inherited behaviour.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestCustomTriggerHandler extends WFRuleHandler {
    public RequestCustomTriggerHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        // module_type is never listed in meta-info; other fields follow the inherited rule.
        if("module_type".equals(field.getName())){
            return false;
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // The inherited result is always computed, but skipped-authorization and system-user calls
        // return true without using it.
        Boolean isAuthorized = super.isAuthorized(info,definedRoles,eob,apiRequest);
        if(apiRequest.requestPolicy.skipAuthorization || HdServiceDeskUtil.getInstance().isSystemUserInAPI()){
            return true;
        } else {

            // These three convenience operations are the only ones that need the extra role;
            // others keep the inherited result.
            ArrayList<PreDefaultEntityHandler.DefaultOperations> defaultConvenienceOp = new ArrayList<>();
            defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES);
            defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS);
            defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.METAINFO);
            // Refusal needs all of these at once: inherited approval, a convenience operation from
            // the list, and a user without CommonRequestConfig. There is no site-admin check here.
            if (isAuthorized && apiRequest.convenienceOperationName != null && defaultConvenienceOp.contains(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName)) && !HdServiceDeskUtil.getInstance().isUserContainsRole("CommonRequestConfig", apiRequest.userId))
            {
                return false;
            }
            return isAuthorized;
        }
    }

	protected void populateSystemLog(EntityBeanObject resultJSON,
			EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
    	// Logging runs only when the entity enables it, and failures are printed and swallowed so
    	// the operation goes on.
    	if(entity.isSysLogEnabled()){
	    	try {
				RequestWorkFlowRuleUtil.getInstance().populateSystemLogForWFRule(resultJSON, operation, fieldDiff, "Custom Trigger");
			} catch (Exception e){
				e.printStackTrace();
			}
    	}
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // A listing with no search rule is rejected with 4012 naming search_criteria.
        if(apiRequest.inputData.getListInfo().getSearchRule() == null){
            throw new SDPAPIException(4012, "search_criteria");
        } else {
            JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();
            Object searchObj = listInfo.get("search_criteria");
            Boolean isGroupPresent = false;
            // For an array, one entry whose field name contains "group" is enough.
            if (searchObj instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) searchObj).length(); i++) {
                    JSONObject search = ((JSONArray) searchObj).optJSONObject(i);
                    String fieldName = search.optString("field");
                    if(fieldName != null && fieldName.contains("group")){
                        isGroupPresent = true;
                        break;
                    }
                }
                if(!isGroupPresent) {
                    throw new SDPAPIException(4012, "group");
                }
            } else {
                // A single criterion must name a group field; a missing field gives an empty
                // string, which fails too.
                String fieldName = ((JSONObject) searchObj).optString("field");
                if(fieldName == null || (fieldName != null && !fieldName.contains("group"))) {
                    throw new SDPAPIException(4012, "group");
                }
            }
        }
        super.applyScopingRulesForSelectQuery(query, apiRequest);
    }
}

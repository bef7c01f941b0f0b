/*
 * Adapts the generic workflow-rule handler to request business rules by wrapping each inherited
 * step with extra checks or data. Authorization adds role checks on top of the inherited result.
 * Meta-info needs a supported module_type. List queries must filter on a group. Users without
 * service business-rule access have service_request rules hidden. On delete, the rule is removed
 * first and the notification templates of its actions are deleted afterwards. Order values are
 * counted per group, and history rows record the rule's module type.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBusinessRuleHandler extends WFRuleHandler {
    public RequestBusinessRuleHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception  {
        // The inherited result is computed up front but is only returned on the checked path;
        // skipped or system-user calls return true regardless.
        Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (!apiRequest.requestPolicy.skipAuthorization && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
        	// A user holding SDSiteAdmin without HelpdeskConfig is refused outright, even when the
        	// inherited check passed.
        	if (ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin") && ! ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig")){
                return false;
            }
            
            // Only these three convenience operations get the extra role check; any other
            // convenience operation, or none, keeps the inherited result.
            ArrayList<PreDefaultEntityHandler.DefaultOperations> defaultConvenienceOp = new ArrayList<>();
            defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES);
            defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS);
            defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.METAINFO);

            if (isAuthorized && apiRequest.convenienceOperationName != null)
            {
                if (defaultConvenienceOp.contains(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName)))
                {
                    // When the user lacks the roles checked here, the listed convenience
                    // operations are refused even though the inherited check allowed them.
                    if (!HdServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"IncidentBusinessRuleConfig", "ServiceRequestConfig"}, apiRequest.userId, false))
                    {
                        return false;
                    }
                }
            }
            return isAuthorized;
        } else {
            return true;
        }
    }

    @Override
    public JSONObject getInputDataForEntityMeta(APIRequest apiRequest, Field field, String forMeta, WorkFlowConfig.ActionType type) throws Exception {
        JSONObject metaInfoInput = null;
        // Null is returned when there are no meta details, when the module type is empty, or when
        // it is not one of the supported types.
        WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
        if(metaDetails != null) {
            String moduleType = metaDetails.getModuleType();
            if (moduleType != null && !moduleType.equals("")) {
                if (RequestWorkFlowRuleUtil.getInstance().supportedModuleTypes().contains(moduleType)) {
                    // Only the text before the first underscore is kept. For example, a module
                    // type of service_request with forMeta "criteria" yields "service_" + entity
                    // name + ".criteria".
                    moduleType = moduleType.split("_")[0];
                    if("criteria".equals(forMeta) || "field_update".equals(forMeta)){
                        metaInfoInput = new JSONObject();
                        metaInfoInput.put("for", moduleType + "_" + entity.getName() + "." + forMeta);
                    } else if("custom_function".equals(forMeta)){
                        metaInfoInput = super.getInputDataForEntityMeta(apiRequest, field, forMeta, type);
                    }
                }
            }
        }
        return metaInfoInput;
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        // module_type is withheld from the meta-info field list; every other field follows the
        // inherited rule.
        if("module_type".equals(field.getName())){
            return false;
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        // Missing input, a missing module_type key or an unsupported value all end in error 4001
        // naming module_type.
        if(apiRequest.inputData !=null && apiRequest.inputData.getInputJSON()!=null && apiRequest.inputData.getInputJSON().has("module_type") && RequestWorkFlowRuleUtil.getInstance().supportedModuleTypes().contains(apiRequest.inputData.getInputJSON().optString("module_type"))) {
            return super.getMetaInfoFor(apiRequest);
        } else {
            throw new SDPAPIException(4001, "module_type");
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
            // An array passes when any entry's field name contains "group" as a substring, so
            // names like "group.name" also count.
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
                // A single criterion must itself name a group field; optString gives an empty
                // string for a missing field, which then fails the contains check.
                String fieldName = ((JSONObject) searchObj).optString("field");
                if(fieldName == null || (fieldName != null && !fieldName.contains("group"))) {
                    throw new SDPAPIException(4012, "group");
                }
            }
        }
        // Inherited scoping runs only after the group check has passed.
        super.applyScopingRulesForSelectQuery(query, apiRequest);
    }
    
	/**
	 * Sub-rules take their order from the transient object of the current API request. Other rules
	 * get the highest order in the same group plus one: a max of 4 gives 5, and a group with no
	 * rules gives 1. A null bean returns null.
	 */
	public Long getNextRuleOrderID(WFRuleBean inputBean) throws Exception {
		Long orderId = null;
		if (inputBean != null) {
			if (inputBean.isSubRule()) {
				WFRuleTransientObject wfRuleTransientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
				return wfRuleTransientObject.getSubRuleOrderID();
			}
			Long groupId = null;
			// A missing or JSON-null rule group leaves groupId null, so the criteria then compares
			// the group column with null.
			if (inputBean.getRuleGroup() != null && !JSONObject.NULL.equals(inputBean.getRuleGroup())) {
				groupId = inputBean.getRuleGroup().getLong("id");
			}
			Field orderField = EntityFields.getFieldByName(entity, "order");
			Field groupField = EntityFields.getFieldByName(entity, "group");
			SelectQueryImpl sqi = new SelectQueryImpl(new Table(entity.getIdentifierField().getTableName()));
			sqi.addSelectColumn(Column.getColumn(orderField.getTableName(), orderField.getColumnName()).maximum());
			// comparator 0: equal
			Criteria groupCriteria = new Criteria(Column.getColumn(groupField.getTableName(), groupField.getColumnName()), groupId, 0);
			sqi.setCriteria(groupCriteria);
			// The single cell at row 0, column 0 holds the MAX aggregate; it is null when no row
			// matches.
			CVTableModelImpl sqlImpl = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqi);
			if (sqlImpl.getValueAt(0, 0) != null) {
				orderId = Long.parseLong(sqlImpl.getValueAt(0, 0).toString()) + 1;
			} else {
				orderId = new Long(1);
			}
		}
		return orderId;
	}

	protected void populateSystemLog(EntityBeanObject resultJSON,
			EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
    	// Logging happens only when the entity enables system logs, and a logging failure is
    	// printed and swallowed so the operation itself is not interrupted.
    	if(entity.isSysLogEnabled()){
	    	try {
				RequestWorkFlowRuleUtil.getInstance().populateSystemLogForWFRule(resultJSON, operation, fieldDiff, "Business Rule");
			} catch (Exception e){
				e.printStackTrace();
			}
    	}
    }
    
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)
    	        throws DataAccessException, Exception {
        // The rule is deleted first; template cleanup failures afterwards are printed and not
        // rethrown, so the deletion stands.
        super.handleDelete(entityDO, apiRequest, entityJSON);
        try {
        	JSONArray actionsArr = entityJSON.optJSONArray("actions");
        	if (actionsArr != null) {
        		for (int i = 0; i < actionsArr.length(); i++) {
        			if(actionsArr.getJSONObject(i) != null && !JSONObject.NULL.equals(actionsArr.getJSONObject(i))) {
        				// The cast requires every action entry in the bean to be a WFActionBean.
        				WFActionBean action = (WFActionBean) actionsArr.getJSONObject(i);
        				RequestWorkFlowRuleUtil.getInstance().deleteBRNotificationTemplates(action);
        			}
        		}
        	}
        }catch(Exception e) {
        	e.printStackTrace();
        }
    }
    
    
    
    @Override
	public void applyEntityScope(SelectQuery query) {
		// After the inherited scope is applied, users without service business-rule access lose
		// rows whose module_type is service_request. That condition is ANDed with any existing
		// criteria. An exception here is printed, and the query keeps whatever criteria it already
		// had.
		super.applyEntityScope(query);
		try {
			if (!ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR()) {
				Field moduleTypeField = EntityFields.getFieldByName(entity, "module_type");
				if (moduleTypeField != null && query != null) {
					// comparator 1: not equal
					Criteria crit = new Criteria(
							Column.getColumn(moduleTypeField.getTableName(), moduleTypeField.getColumnName()),
							"service_request", 1, false);
					Criteria oldCriteria = query.getCriteria();
					if (oldCriteria != null) {
						query.setCriteria(oldCriteria.and(crit));
					} else {
						query.setCriteria(crit);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    @Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc,
			DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap,
			JSONObject additionalInfo) throws Exception {
		// The inherited fill runs first; this override only adds the MODULE value.
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap,
				additionalInfo);
		if (operation.equals("delete")) {
			// For a delete, the entity data object is reloaded by the current entity ID from the
			// request in context before its module type is read.
			currentOrChildEntityDO = getEntityDO(APIContext.getAPIRequest().inputData.getCurrentEntityID());
		}
		// Edit, delete and add all copy WFRule.MODULE_TYPE into MODULE; any other operation leaves
		// MODULE as the inherited fill set it.
		if (operation.equals("edit") || operation.equals("delete")) {
			Object moduleType = currentOrChildEntityDO.getFirstValue("WFRule", "MODULE_TYPE");
			historyRow.set("MODULE", moduleType);
		}
		if (operation.equals("add")) {
			Object moduleType = currentOrChildEntityDO.getFirstValue("WFRule", "MODULE_TYPE");
			historyRow.set("MODULE", moduleType);
		}
	}
}

/*
 * Adapts the generic maintenance entity handler to request maintenance records, which reuse
 * work-order tables such as SWorkOrder, SWorkOrderStates and SWorkOrderAttachment, all joined on
 * WORKORDERID. The overrides hook into the base handler's flow: authorization and custom
 * operations (generate_request, enable, suspend), metadata filtering, conversion between API beans
 * and DataObjects, history diffing and display, and narrowing of allowed values for referring
 * fields. Several steps share state through the current APIRequest, read from APIContext, and its
 * transient values (isApproversModified, oldOrgRoleList, oldApproveUserList, schedulerFieldDiff);
 * these must already be set by earlier steps in the same request. Dynamic fields and field
 * validation are delegated to the request entity's handler and its WorkOrder bean, so request
 * maintenance records follow the same rules as requests.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.MaintenanceConstants;
import com.calvodex.sdpod.v3api.utils.MaintenanceUtil;
import com.calvodex.sdpod.v3api.utils.RequestMaintenanceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each override first defers to, or builds on, the MaintenanceHandler implementation and then adds
 * request-maintenance rules on top.
 */
public class RequestMaintenanceHandler extends MaintenanceHandler {

	private static final Logger logger = Logger.getLogger(RequestMaintenanceHandler.class.getName());

	/**
	 * Adds the description field to the inherited historyColumns map, keyed by its API name with
	 * DESCRIPTION as its column name.
	 */
	public RequestMaintenanceHandler(Entity entity) {
		super(entity);
		historyColumns.put("description", "DESCRIPTION");
	}

	@Override
	protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper) {
		// Starts from the base list and adds created_time for callers without the SDAdmin role. If
		// the role check throws, the error is only logged at INFO and the list is returned without
		// that entry.
		JSONArray nonEditableFields = super.getNonEditableFields(eid, eob, oper);
		try {
			if (!HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				nonEditableFields.put("created_time");
			}
		}catch(Exception e){
			logger.log(Level.INFO,e.getMessage(),e);
		}

		return nonEditableFields;
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		// Each check below returns false at once, skipping the base decision. If any check throws,
		// the exception is logged and the base handler decides.
		try {
			// Fields the license does not allow are hidden. A null list means no field is excluded
			// for this reason.
			ArrayList invalidFieldsBasedOnLicense = WorkOrderValidationUtil.getInstance().getInvalidFieldsBasedOnModule();
			if (invalidFieldsBasedOnLicense != null && invalidFieldsBasedOnLicense.contains(field.getName())) {
				return false;
			}

			// Fields in the resources group only make sense for service catalog templates, so they
			// are dropped when the ServiceCatalog module is disabled.
			if (!HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && field.isDynamicField() && "resources".equals(((DynamicField)field).getFieldGroup())) {
				return false;
			}

			if ("users".equals(field.getName()) || "org_roles".equals(field.getName())) {
				return false;
			}

			// The optional "for" input narrows the fields further. optString yields an empty
			// string when "for" is absent, so both flags stay false.
			JSONObject inputJson = inputData.getInputJSON();
			if (inputJson != null) {
				String forStr = inputJson.optString("for");
				boolean forAdvancedFilter = "advanced_search_filter".equals(forStr);
				boolean forMaintenanceListView = "request_maintenance_list_view".equals(forStr);

				if (forAdvancedFilter && field.getName().startsWith("udf_multiselect")) {
					return false;
				}

				// The list view only supports dynamic fields whose table is in RequestUDFUtil's
				// allowed list; other UDF tables are hidden there.
				if (forMaintenanceListView && field.isDynamicField() && !(RequestUDFUtil.getInstance().getTablesallowedForListView().contains(field.getTableName()))) {
					return false;
				}

				if((forMaintenanceListView || forAdvancedFilter) && field.isDynamicField() && "resources".equals(((DynamicField)field).getFieldGroup())) {
					return false;
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}

	/**
	 * Checks run in order: base role check, HelpdeskConfig shortcut for links, editor
	 * allowed-values licence check, service-catalog restrictions, then requester ownership for
	 * restricted-access users. Errors of type SDPAPIException propagate unchanged.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Media sub-requests ignore the passed roles. GET needs ViewRequestMaintenances, and any
		// other operation needs CreateRequestMaintenances or ModifyRequestMaintenances, as built
		// here.
		if(apiRequest.entity.getName().equals("media")){
			if (apiRequest.operation.equals(EntityOperation.GET)) {
				definedRoles = new JSONArray().put("ViewRequestMaintenances");
			} else {
				definedRoles = new JSONArray().put("CreateRequestMaintenances").put("ModifyRequestMaintenances");
			}
		}
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		Long userId = apiRequest.userId;
		if (!isAuthorized) {
			return false;
		}
		if(HdServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && apiRequest.operation == EntityOperation.GET && "_links".equals(apiRequest.convenienceOperationName)) {
			return true;
		}
		// Allowed-values lookups on the editor field need the service catalog licence. Otherwise
		// error 7001 is thrown, not a plain false.
		if(apiRequest.convenienceOperationName !=null && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES){
			String referringField=info.referringField.getName();
			if("editor".equals(referringField) && !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
				WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Service catalog module is not enabled in the license");
				throw new SDPAPIException(7001);
			}
		}
		try {
			RequestMaintenance pmtBean = null;
			String operationName = apiRequest.convenienceOperationName;
			// For these three custom operations no bean is passed in, so the stored record is
			// loaded by entityId to check access against it.
			if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST",userId) && ("generate_request".equals(operationName) || "enable".equals(operationName) || "suspend".equals(operationName))) {
				pmtBean = (RequestMaintenance)get(apiRequest.entityId);
			}
			// For updates the clone of the stored bean is unlocked with markreadonly(false), and
			// the incoming values are merged into it. The checks below then see the record as it
			// would look after the change.
			if (eob != null) {
				pmtBean = (RequestMaintenance) eob;
				if (info.oldBean != null) {
					pmtBean = (RequestMaintenance)info.oldBean.clone();
					pmtBean.markreadonly(false);
					pmtBean.merge(eob);
				}
			}
			// Without ServiceCatalog, an existing record (entityId set) is denied if it is a
			// service. A new record is denied if its template is flagged is_service_template.
			if (pmtBean != null && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				if (apiRequest.entityId != null) {
					if (pmtBean.getIsService()) {
						isAuthorized = false;
					}
				} else if (pmtBean.getTemplate() != null && pmtBean.getTemplate().optBoolean("is_service_template")) {
					isAuthorized = false;
				}
			}
			// Falls back to the stored bean so the ownership check below still has a record when
			// none was built above.
			if (pmtBean == null && info.oldBean != null) {
				pmtBean = (RequestMaintenance) info.oldBean;
			}
			// Applies only to restricted-access users who are not the record's requester; the
			// final decision then comes from RequestMaintenanceUtil.
			if(isAuthorized && (info.oldBean != null || pmtBean != null) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST",userId) && !ServiceDeskUtil.getInstance().getUserId().equals(pmtBean.getRequesterID())) {
				isAuthorized = RequestMaintenanceUtil.getInstance().isAuthorized(pmtBean,apiRequest,info);
				// A denied update that explicitly sets requester gets a dedicated requester-change
				// error instead of a false result.
				if(!isAuthorized && apiRequest.operation.equals(EntityOperation.UPDATE) && pmtBean.isUserGivenField("requester"))
					throw new SDPAPIException("maintenance.requester.change.error",4002);
			}
		} catch (SDPAPIException ex) {
			// SDPAPIException is rethrown as is. Other exceptions are logged at SEVERE first and
			// then rethrown too.
			throw ex;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			throw ex;
		}
		return isAuthorized;
	}

	@Override
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
		// Only attachments get special mapping; every other named sub-entity goes to the base
		// handler. A null entity also takes the attachment path.
		if(entity != null && !"attachment".equals(entity.getName())){
			super.addMappingRowsForSubEntity(navigationInfo,entity,entityDO,idValue,ep);
			return ;
		}
		Long parentEntityId = navigationInfo.getParentId();
		Field referringField = navigationInfo.getRefField();
		String tableName = "SWorkOrderAttachment";
		String colName = "WORKORDERID";
		Row row = null;
		// A single SWorkOrderAttachment row links the parent record (WORKORDERID) to the
		// attachment id in the referring field's column. If the DataObject already holds that
		// table, its first row is overwritten and updated rather than adding a second row.
		if(!entityDO.containsTable(tableName)){
			row = new Row(tableName);
			row.set(colName,parentEntityId);
			row.set(referringField.getColumnName(),idValue);
			entityDO.addRow(row);
		}else{
			row = entityDO.getFirstRow(tableName);
			row.set(colName,parentEntityId);
			row.set(referringField.getColumnName(),idValue);
			entityDO.updateRow(row);
		}
	}

	@Override
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
		// Attachment and image child tables both point at their parent through WORKORDERID instead
		// of the column the base handler would derive.
		if("SWorkOrderAttachment".equals(childTable)) {
			return "WORKORDERID";
		} else if ("SWorkOrderImages".equals(childTable)) {
			return "WORKORDERID";
		}
		return super.getParentColumnName(identifierField,parentTable,childTable);
	}

	@Override
	public String getReferringColumnName(Field refField) throws Exception {
		Entity refEntity = refField.getRefEntity();
		// Asset, configuration item and request option entities, and any field named space, are
		// linked through WORKORDERID. The space case is matched on the field name, not the entity
		// name.
		if (refEntity != null && (refEntity.getName().equals("asset") || refEntity.getName().equals("configuration_item") || refField.getName().equals("space") || refEntity.getName().equals("request_option"))) {
			return "WORKORDERID";
		}
		else if (refEntity != null && (refEntity.getName().equals("attachment"))) {
			return "WORKORDERID";
		} else {
			return super.getReferringColumnName(refField);
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// Copies CREATEDTIME from the MaintenanceDetails row to the SWorkOrder row so both rows
		// carry the same creation time. Both rows must exist in the DataObject built by the base
		// handler.
		DataObject swoDO =  super.convertToDO(apiRequest);
		Row mrow = swoDO.getFirstRow("MaintenanceDetails");
		Row srow = swoDO.getFirstRow("SWorkOrder");
		srow.set("CREATEDTIME", mrow.get("CREATEDTIME"));
		// input_data and pmtBean are the same current bean object, read once as a JSONObject for
		// the email helper and once as a RequestMaintenance.
		JSONObject input_data = (JSONObject) apiRequest.inputData.getCurrentBeanObject();
		RequestMaintenance pmtBean = (RequestMaintenance)apiRequest.inputData.getCurrentBeanObject();
		RequestMaintenanceUtil.getInstance().handleEmailIdsTONotify(swoDO,input_data);
		// On create, approval rows are added only when the caller sent service_approvers. No
		// record id exists yet, so null is passed.
		if(pmtBean.isUserGivenField("service_approvers")){
			RequestMaintenanceUtil.getInstance().addApprovalDetails(swoDO, null);
		}
		return swoDO;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject swoDO) throws Exception {
		super.updateDOForEdit(apiRequest,swoDO);
		JSONObject input_data = (JSONObject) apiRequest.inputData.getCurrentBeanObject();
		RequestMaintenance pmtBean = (RequestMaintenance)apiRequest.inputData.getCurrentBeanObject();
		RequestMaintenanceUtil.getInstance().handleEmailIdsTONotify(swoDO,input_data);
		// On edit, approvals are rewritten only when the caller sent service_approvers and an
		// earlier step marked them changed through the isApproversModified transient value. The
		// record id is passed here.
		if(pmtBean.isUserGivenField("service_approvers") && apiRequest.getTransientValue("isApproversModified")!=null){
			RequestMaintenanceUtil.getInstance().addApprovalDetails(swoDO, pmtBean.getId());
		}
	}

	/**
	 * ANDs the scoping criteria from RequestMaintenanceUtil with any criteria already on the
	 * query. For example, existing A and scope S become A AND S; with no existing criteria the
	 * query gets S alone. If both are null, the query's criteria are set to null.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		Criteria crit = query.getCriteria();
		Criteria scopeCrit = RequestMaintenanceUtil.getInstance().applyScopingRules();
		if (scopeCrit != null) {
			crit = (crit != null) ? crit.and(scopeCrit) : scopeCrit;
		}
		query.setCriteria(crit);
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		// After the base conversion, adds the notify email ids from the DataObject and the
		// template's tasks to the bean.
		RequestMaintenance PmBean = (RequestMaintenance)super.convertToJSON(apiRequest, dobj);
		RequestMaintenanceUtil.getInstance().setEmailIdsTONotify(PmBean,dobj);
		RequestMaintenanceUtil.getInstance().appendTemplateTasks(PmBean);
		// For service records, the first entry of the template cost details is formatted by global
		// config into service_cost. It is shown only if cost details exist and the user may view
		// costs.
		if(PmBean.getIsService()) {
			ArrayList templateCostInfo = ServiceTemplateUtil.getInstance().getTemplateCostDetails(PmBean.getTemplateID());
			if(!templateCostInfo.isEmpty() && ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(null)) {
				String cost = CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double) templateCostInfo.get(0));
				PmBean.put("service_cost",cost);
				// With UDFs present, total_cost is computed by appendTotalCost; without them the
				// total equals the service cost.
				if(PmBean.optJSONObject("udf_fields") != null){
					RequestMaintenanceUtil.getInstance().appendTotalCost(PmBean);
				}else {
					PmBean.put("total_cost", cost);
				}
			}
		}
		
		// External requests are round-tripped through a WorkOrder bean. This applies the request
		// template's "view" validation for the Technician role and module-based field removal,
		// then converts the result back. Internal requests get the bean unchanged.
		if(!apiRequest.isInternalReq)
		{
			WorkOrder workOrderBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"), PmBean);
			WorkOrderValidationUtil.getInstance().validateTemplateFields(workOrderBean, null, "view", "Technician", null);
			WorkOrderValidationUtil.getInstance().removeFieldsBasedOnModule(workOrderBean);
			return (RequestMaintenance) EntityBeanObject.getNewBeanObject(Entity.getByName("request_maintenance"), workOrderBean);
		}
		else 
	    {
			return PmBean;
	    } 
		
	}

    /**
     * Allowed-values responses for this entity carry only the id and subject of each record.
     */
    protected String[] getFieldsForAllowedValues() {
        return new String[]{"id", "subject"};
    }
    
    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception 
    {
    	// Keeps only diffs whose column is in the history column map or whose name starts with
    	// udf_. All other base diffs are dropped from history.
    	List<FieldDiff> diffList = super.getDiff(olddo, newdo);
    	List<FieldDiff> returnList = new ArrayList<FieldDiff>();
    	
    	Map<String, String> historyColNameMap = RequestMaintenanceUtil.getInstance().getHistoryColumnNameMap();
    	for(int i=0; i<diffList.size(); i++)
		{
			FieldDiff diff = diffList.get(i);
			
			String colName = diff.getFieldOrColName();
			if(historyColNameMap.containsKey(colName) || colName.startsWith("udf_"))
			{
				// A multi-select field may show up as consecutive diffs of the same column; they are merged into one entry
				if(colName.startsWith("udf_multiselect_"))
				{
					// Only the immediately following diff for the same column is skipped; the
					// merged value is recomputed from both DataObjects.
					if((i+1) < diffList.size())
					{
						FieldDiff nextDiff = diffList.get(i+1);
						if(colName.equals(nextDiff.getFieldOrColName()))
						{
							i ++;
						}
					}
					ArrayList<String> oldList = new ArrayList<String>();
					ArrayList<String> newList = new ArrayList<String>();
					// Old and new selections are joined with ";", and an empty list becomes null.
					// For example, old [A, B] and new [B, C] give "A;B" to "B;C". No entry is
					// added when getDiffForMultiSelect returns false.
					if(RequestUDFUtil.getDiffForMultiSelect(EntityFields.getFieldByName(Entity.getByName("request_maintenance"), colName), olddo, newdo, oldList, newList))
					{
						returnList.add(new FieldDiff(colName, diff.getUDFHolder(), oldList.size() == 0 ? null : String.join(";",oldList), newList.size() == 0 ? null : String.join(";",newList)));
					}
				}
				else 
				{
					returnList.add(diff);
				}
			}
		}
    	// Email CC changes are compared only on edit (olddo present), and newdo must then be
    	// non-null. Null to value, value to null, and differing values each add an
    	// email_ids_to_notify diff; equal values add nothing.
    	if(olddo != null)
    	{
			String old_emailcc = (String)olddo.getFirstValue("SWorkOrderStates", "EMAIL_CC");
			String new_emailcc = (String)newdo.getFirstValue("SWorkOrderStates", "EMAIL_CC");		
			if(old_emailcc == null && new_emailcc != null) {
				returnList.add(new FieldDiff("email_ids_to_notify", null, null, new_emailcc));
			}else if(old_emailcc != null && new_emailcc == null) {
				returnList.add(new FieldDiff("email_ids_to_notify", null, old_emailcc, null));
			}else if(old_emailcc != null && new_emailcc != null && !old_emailcc.equals(new_emailcc)) {
				returnList.add(new FieldDiff("email_ids_to_notify", null, old_emailcc,new_emailcc));
			}
    	}
		
		// Approver changes come from the current APIRequest. The old lists were stored as
		// transient values earlier in the request, and the new lists come from the work-order
		// transient object. Both are rendered by getApproversAsString.
		APIRequest apiRequest = APIContext.getAPIRequest(); 
		if(apiRequest.getTransientValue("isApproversModified")!=null){
			WorkOrderTransientObject woTransientObject=WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
			ArrayList oldOrgRoleList= (ArrayList) apiRequest.getTransientValue("oldOrgRoleList"),oldApproveUserList=(ArrayList) apiRequest.getTransientValue("oldApproveUserList"),approversList=woTransientObject.getApproveUserList(),orgRolesList=woTransientObject.getOrgRoleList();
			returnList.add(new FieldDiff("service_approvers",RequestMaintenanceUtil.getInstance().getApproversAsString(oldOrgRoleList,oldApproveUserList),RequestMaintenanceUtil.getInstance().getApproversAsString(orgRolesList ,approversList))); 
		}
    	return returnList;
    }

	@Override
	public void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO,Map<String, Long> entityIDMap) throws Exception {
		String childEntityName = childEntity.getName();
		// Scheduler changes are written as maintenance schedule history from the parent request's
		// schedulerFieldDiff. This cast requires the current request to be a SubApiRequest.
		if(childEntityName.equals("scheduler")){
			APIRequest apiRequest = ((APIRequest.SubApiRequest) APIContext.getAPIRequest()).getParentRequest();
			if(apiRequest.getTransientValue("schedulerFieldDiff") != null){
				MaintenanceUtil.getInstance().handleMaintenanceScheduleHistory(apiRequest);
			}
		}

		// scheduler_add and scheduler_delete get no generic child history entry; every other
		// operation is passed to the base handler.
		if("scheduler_add".equals(operation) || "scheduler_delete".equals(operation)) return ;
		super.addHistoryForChildOperation(id,childEntity,operation,desc,childObj,childDO,entityIDMap);
	}

	/**
	 * Turns a stored reference id into a display value. Dynamic fields use the option's display
	 * value, and service_sla uses the SLA name from the service template SLA association. Other
	 * fields return the value unchanged. For the first two, value must parse as a long.
	 */
	protected Object getNameForReferEntity(Object value, Field field) throws Exception{
		if(field.isDynamicField()){
			Entity refEntity = Entity.getByName(field.getRefEntityName());
			return RequestUDFUtil.getInstance().getDisplayValueForOption(refEntity, Long.valueOf(value.toString()));
		}else if ("service_sla".equals(field.getName())) {
			JSONObject partialData = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("service_template_sla_association"), Long.valueOf(Long.parseLong(value.toString())));
			return partialData.optJSONObject("sla").optString("name");
		}
		return value;
	}

	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		// getString throws if operation is missing, so every history JSON reaching here must carry
		// it.
		if(historyJson != null && historyJson.getString("operation") != null){
			String operation = historyJson.getString("operation");
			// For newrequest entries, the stored description is wrapped in the localized
			// maintenance.history.requestcreated.success message with the original text as its
			// argument.
			if("newrequest".equals(operation) && historyJson.getString("description") != null) {
				Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
				SDResourceBundle bnd = new SDResourceBundle(userId);
				historyJson.putOpt("description", bnd.getString("maintenance.history.requestcreated.success", new String[]{historyJson.getString("description")}));
			}
			JSONObject operationJson = new JSONObject();
			Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
			SDResourceBundle bnd = new SDResourceBundle(userId);
			// The operation string is replaced by an object. For example, an operation "xyz"
			// missing from OPERATION_DISPLAY_NAMES becomes {"name":"xyz","display_name":"xyz"},
			// while a mapped one gets its localized display name.
			if(MaintenanceConstants.OPERATION_DISPLAY_NAMES.containsKey(operation)){
				operationJson.put("name", operation);
				operationJson.put("display_name", bnd.getString(MaintenanceConstants.OPERATION_DISPLAY_NAMES.get(operation)));
			}else{
				operationJson.put("name", operation);
				operationJson.put("display_name",operation);
			}
			historyJson.putOpt("operation",operationJson);
		}
		return super.transformHistoryJson(historyJson,rowData);
	}

	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		JSONObject modifiedHistDiff = super.transformHistoryDiffJson(histDiff);

		String fieldName = modifiedHistDiff.getJSONObject("field").getString("name");

		// Fields known to MaintenanceConstants get a localized display name, but only when the
		// base transform did not already set one.
		if(MaintenanceConstants.FIELD_DISPLAY_NAMES.containsKey(fieldName) && !modifiedHistDiff.getJSONObject("field").has("display_name")){
			modifiedHistDiff.getJSONObject("field").put("display_name",SDPAPIUtil.getI18NString(MaintenanceConstants.FIELD_DISPLAY_NAMES.get(fieldName)));
		}

		// Schedule fields are stored as strings, some holding JSON. Each branch converts
		// previous_value and current_value separately and leaves null values untouched. Only one
		// branch can match a given field name.
		if("start_time".equals(fieldName)){
			if(!modifiedHistDiff.isNull("previous_value")){
				// start_time holds a JSON object whose value entry is a long time, formatted for
				// the logged-in user.
				JSONObject previous_time = new JSONObject(modifiedHistDiff.getString("previous_value"));
				Long prev_time = previous_time.getLong("value");
				modifiedHistDiff.putOpt("previous_value", ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), prev_time, null));
			}
			if(!modifiedHistDiff.isNull("current_value")){
				JSONObject current_time = new JSONObject(modifiedHistDiff.getString("current_value"));
				Long curr_time = current_time.getLong("value");
				modifiedHistDiff.putOpt("current_value",ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), curr_time, null));
			}
		}

		if("frequency".equals(fieldName)){
			if(!modifiedHistDiff.isNull("previous_value")){
				// frequency values are keys into FREQUENCY_DISPLAY_NAMES, which gives the message
				// key that is localized.
				modifiedHistDiff.putOpt("previous_value", SDPAPIUtil.getI18NString(MaintenanceConstants.FREQUENCY_DISPLAY_NAMES.get(modifiedHistDiff.getString("previous_value"))));
			}
			if(!modifiedHistDiff.isNull("current_value")){
				modifiedHistDiff.putOpt("current_value",SDPAPIUtil.getI18NString(MaintenanceConstants.FREQUENCY_DISPLAY_NAMES.get(modifiedHistDiff.getString("current_value"))));
			}
		}

		if("repeat_end".equals(fieldName)){
			if(!modifiedHistDiff.isNull("previous_value")){
				// repeat_end, weekly, monthly and yearly values are parsed as JSON and rendered by
				// the matching RequestMaintenanceUtil transform.
				modifiedHistDiff.putOpt("previous_value", RequestMaintenanceUtil.getInstance().transformRepeatEndJSONForHistory(new JSONObject(modifiedHistDiff.getString("previous_value"))));
			}
			if(!modifiedHistDiff.isNull("current_value")){
				modifiedHistDiff.putOpt("current_value",RequestMaintenanceUtil.getInstance().transformRepeatEndJSONForHistory(new JSONObject(modifiedHistDiff.getString("current_value"))));
			}
		}

		if("weekly".equals(fieldName)){
			if(!modifiedHistDiff.isNull("previous_value")){
				modifiedHistDiff.putOpt("previous_value", RequestMaintenanceUtil.getInstance().transformWeeklyJSONForHistory(new JSONObject(modifiedHistDiff.getString("previous_value"))));
			}
			if(!modifiedHistDiff.isNull("current_value")){
				modifiedHistDiff.putOpt("current_value",RequestMaintenanceUtil.getInstance().transformWeeklyJSONForHistory(new JSONObject(modifiedHistDiff.getString("current_value"))));
			}
		}

		if("monthly".equals(fieldName)){
			if(!modifiedHistDiff.isNull("previous_value")){
				modifiedHistDiff.putOpt("previous_value", RequestMaintenanceUtil.getInstance().transformMonthlyJSONForHistory(new JSONObject(modifiedHistDiff.getString("previous_value"))));
			}
			if(!modifiedHistDiff.isNull("current_value")){
				modifiedHistDiff.putOpt("current_value",RequestMaintenanceUtil.getInstance().transformMonthlyJSONForHistory(new JSONObject(modifiedHistDiff.getString("current_value"))));
			}
		}

		if("yearly".equals(fieldName)){
			if(!modifiedHistDiff.isNull("previous_value")){
				modifiedHistDiff.putOpt("previous_value", RequestMaintenanceUtil.getInstance().transformYearlyJSONForHistory(new JSONObject(modifiedHistDiff.getString("previous_value"))));
			}
			if(!modifiedHistDiff.isNull("current_value")){
				modifiedHistDiff.putOpt("current_value",RequestMaintenanceUtil.getInstance().transformYearlyJSONForHistory(new JSONObject(modifiedHistDiff.getString("current_value"))));
			}
		}
		return modifiedHistDiff;
	}

	/**
	 * Tells the base handler to take its new UDF path for this entity.
	 */
	protected boolean isNewUDFFlow(){
		return true;
	}
	@Override
	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo) {
		// Dynamic fields get their custom attributes from the request entity's WorkOrderHandler,
		// so UDFs are described as they are for requests. On any failure the error is logged and
		// the base handler's attributes are used.
		if(f.isDynamicField()) {
			try {
				WorkOrderHandler hand = (WorkOrderHandler) Entity.getByName("request").getHandlerInstance();
				JSONObject finfo = hand.getCustomAttributesForField(f, includeSubFields, apiRequest, parentInfo);
				return finfo;
			} catch (Exception e) {
				logger.log(Level.SEVERE,e.getMessage(),e);
			}
		}
		return super.getCustomAttributesForField(f, includeSubFields, apiRequest, parentInfo);
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception{
		InputData inputData = apiRequest.inputData;
		JSONObject inputJson = inputData.getInputJSON();
		Long templateID = null;
		String contextParam = apiRequest.inputData.getContextParam();
		JSONObject meta_info = super.getMetaInfoFor(apiRequest);
		// Advanced search filters get their metadata reshaped by RequestMaintenanceUtil before the
		// changes below.
		if("advanced_search_filter".equals(contextParam)) {
			meta_info = RequestMaintenanceUtil.getInstance().getMaintenanceAdvFilterMetaInfo(meta_info);
		}
		JSONObject arr = meta_info.getJSONObject("fields");
		Long entityID = inputData.getEntityId();
		// The template comes from the input's template.id when given. Otherwise it is read from
		// the stored record's SWorkOrder.TEMPLATEID. With neither, no resources field is added.
		if(inputJson != null && inputJson.has("template")) {
			templateID = inputJson.getJSONObject("template").getLong("id");
		} else if(entityID != null) {
			templateID = (Long)WorkOrderUtil.getInstance().getRequestValue("SWorkOrder", "TEMPLATEID", entityID, "WORKORDERID");
		}
		// Catalog templates add a resources field built from the service's resources.
		if(templateID != null && WOTemplateUtil.getInstance().isCatalogTemplate(templateID)) {
			JSONObject catalogResources = ServiceCatalogUtil.getInstance().getServiceResources(templateID);
			JSONObject templateFieldsJson = new JSONObject();
			WOTemplateUtil.getInstance().addResourceInfo(catalogResources, templateFieldsJson);
			arr.put("resources", templateFieldsJson);
		}
		// History filters get a flat field list. For example, fields
		// {resolution:{fields:{content:X}}, udf_fields:{fields:{udf_a:Y}}} become {content:X,
		// udf_a:Y}. getJSONObject throws if resolution or udf_fields is missing.
		if("history_filter".equals(contextParam)){
			JSONObject resolutionContent = arr.getJSONObject("resolution").getJSONObject("fields").getJSONObject("content");
			arr.remove("resolution");
			arr.putOpt("content",resolutionContent);

			JSONObject udfFieldsObject = arr.getJSONObject("udf_fields").getJSONObject("fields");
			arr.remove("udf_fields");

			Iterator<String> keys = udfFieldsObject.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				arr.putOpt(key,udfFieldsObject.get(key));
			}

			// Fields that are not offered in history filters are removed after flattening.
			arr.remove("template");
			arr.remove("id");
			arr.remove("created_time");
			arr.remove("created_by");
		}
		meta_info.put("fields", arr);
		return meta_info;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {

		String operationName = apiRequest.convenienceOperationName;
		try {
			// generate_request needs isAuthorized to pass and the CreateRequests role, plus
			// CreateRequestMaintenances or ModifyRequestMaintenances. Otherwise error 4002 is
			// thrown.
			if ("generate_request".equals(operationName)) {
				List<?> roles = ServiceDeskUtil.getInstance().getRolesForUser(apiRequest.userId);
				AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
				if (isAuthorized(info, null, null, apiRequest) && (roles.contains("CreateRequestMaintenances") || roles.contains("ModifyRequestMaintenances")) && roles.contains("CreateRequests")) {
					return RequestMaintenanceUtil.getInstance().generateRequest(apiRequest);
				} else {
					throw new SDPAPIException(4002);
				}
			} else if (!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && ("enable".equals(operationName) || "suspend".equals(operationName))) {
				ServiceDeskUtil.getInstance().getRolesForUser(apiRequest.userId);
				AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
				if(!isAuthorized(info, null, null, apiRequest)){
					throw new SDPAPIException(4002);
				}
				return super.handleOperation(apiRequest);

			} else {
				return super.handleOperation(apiRequest);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			if (e instanceof SDPAPIException) {
				throw e;
			} else {
				throw new SDPAPIException(4004);
			}
		}
	}

	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query,ListInfo input) throws Exception {
		List<String> requiredFields = null;
		if(input.getRequiredFields() != null){
			requiredFields = input.getRequiredFields();
		}
		// template is added to a copy of the required fields so the base handler selects its
		// columns. The caller's list is restored afterwards, including null. A null list is left
		// as it is.
		if(requiredFields != null && !requiredFields.contains("template")){
			List<String> modifiedRequiredFields = new ArrayList<>();
			modifiedRequiredFields.addAll(requiredFields);
			modifiedRequiredFields.add("template");
			input.setFieldsRequired(modifiedRequiredFields);
		}
		super.addSelectColumnsToSelectQuery(query,input);
		input.setFieldsRequired(requiredFields);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		String refname = referringField.getName();
		// Fields other than requester and editor get extra criteria by field; requester and editor
		// are handled in the else branch.
		if(!"requester".equals(refname) && !"editor".equals(refname)) {
			if("status".equals(refname)){
				// Status options get an added criterion comparing STATUSID with the Cancelled
				// status id.
				Criteria statusCrit = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), (Object)(HdServiceDeskUtil.getInstance().getStatusID("Cancelled")),1);
				crit=(crit == null) ? statusCrit : crit.and(statusCrit);
			}
			else if("site".equals(refname)){
				WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
				// For restricted technicians, site options are limited to org ids in a subquery of
				// UserSiteMapping rows for the current user, passed through MDHSettings before
				// use.
				if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
					SelectQueryImpl siteSq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
					Criteria userCri = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), apiRequest.userId, 0);
					siteSq.setCriteria(userCri);
					siteSq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
					DerivedColumn column = new DerivedColumn("SITEID", siteSq);
					MDHSettings.getInstance().updateHelpdeskCriteria(siteSq);
					Criteria siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), column, 8);
					if (crit != null) {
						crit = crit.and(siteCrit);
					} else {
						crit = siteCrit;
					}

				}
			} else if("sla".equals(referringField.getName())){
				Criteria siteCrit = null, sdpRequestSlaCrit = null;
				// For restricted technicians: service SLAs, plus non-service SLAs in the
				// technician's sites or, with ViewRequestsNotInAnySite, without a site. For
				// example, sites {5, 7} with that role give ISSERVICESLA=true OR ((SITEID in {5,
				// 7} OR SITEID null) AND ISSERVICESLA=false). Non-restricted technicians keep
				// crit.
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)){
					if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST",apiRequest.userId)){

						sdpRequestSlaCrit = new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), true, 0);

						Vector techSites = HdServiceDeskUtil.getInstance().getSites(apiRequest.userId, "SDP_REQUEST", false);
						Criteria incidentSLACriteria = null;
						if (techSites.size() > 0) {
							incidentSLACriteria = new Criteria(Column.getColumn("SLADefinition", "SITEID"), techSites.toArray(), 8);
						}

						if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite",apiRequest.userId)){
							Criteria noSiteCriteria = new Criteria(Column.getColumn("SLADefinition", "SITEID"), null, 0);
							incidentSLACriteria = (incidentSLACriteria != null) ? incidentSLACriteria.or(noSiteCriteria) : noSiteCriteria;
						}

						if(incidentSLACriteria != null) {
							incidentSLACriteria = incidentSLACriteria.and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), false, 0));
							sdpRequestSlaCrit = sdpRequestSlaCrit.or(incidentSLACriteria);
						}
					}
					siteCrit = (sdpRequestSlaCrit != null) ? crit.and(sdpRequestSlaCrit) : crit;
					crit = siteCrit;
				}
			}else if("technician".equals(referringField.getName())) {
				// The template's technician is also allowed while adding or updating
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
					WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
					Long templateId = woTransObj.getRequestTemplateId();
					Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
					Long templateTechId = templateSGT.get("technician");
					if(templateTechId != null && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE)) {
						Criteria techCrit = new Criteria(Column.getColumn("PortalUsers", "USERID"), templateTechId, 0);
						techCrit = techCrit.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), ("ACTIVE"), 0));
						crit = crit.or(techCrit);
					}
				}
			}else if ("group".equals(referringField.getName())) {
				// Group options are adjusted by WorkOrderAPIUtil only for list requests with
				// input; crit itself is not changed in this branch.
				if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null) {
					WorkOrderAPIUtil.getInstance().modifySiteCriteriaForGroupAllowedValues(apiRequest, referEnt);
				}
			}

		}
		else{
			Criteria onlyRequesterCriteria = WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly();
			Criteria moduleCriteriaForUser = null;
			if(refname.equals("requester")) {
				Criteria siteCriteria = null;
				String requesterSearchConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch","RequesterFeatures");
				// A missing RequesterSearch config counts as All, and then requester options keep
				// the base criteria with no extra filter.
				boolean showTechniciansAsRequester = requesterSearchConfig == null || requesterSearchConfig.equals("All");
				if(showTechniciansAsRequester){
					return crit;
				}
				// Otherwise requester options are limited to requester-only users plus the
				// logged-in user.
				moduleCriteriaForUser = onlyRequesterCriteria.or(new Criteria(Column.getColumn("SDUser", "USERID"), APIContext.getLoggedInUserId(), 0));
			}
			if("editor".equals(refname)){
				// Technicians and the system user are restricted to requesters only when the
				// config is RequesterOnly. Other users get the ShowRequesters criteria, narrowed
				// to requesters unless EditorFeature is All.
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) || HdServiceDeskUtil.getInstance().isSystemUserInAPI()){
					String searchReqConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
					if("RequesterOnly".equals(searchReqConfig)){
						moduleCriteriaForUser = onlyRequesterCriteria;
					}
				}else{
					String editorConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowRequesters", "RequestFeatures");
					Criteria editorCrit = WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(editorConfig,apiRequest.userId);
					String editorConfigForRequesters = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "EditorFeature");
					if (editorConfigForRequesters.equalsIgnoreCase("All")) {
						moduleCriteriaForUser = editorCrit;
					} else {
						moduleCriteriaForUser = onlyRequesterCriteria.and(editorCrit);
					}
				}
			}
			crit=crit.and(moduleCriteriaForUser);
		}
		return crit;
	}

	@Override
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
		// Resolution content is taken from the content key when present, else from the bean's
		// resolution. It is set through a WorkOrder bean and merged back into the entity JSON.
		super.handleHTMLContent(entityJSON, dobj, apiRequest, fieldDiff);
		WorkOrder newWorkOrderBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"), entityJSON);
		String resolution = newWorkOrderBean.has("content") ? (String)newWorkOrderBean.get("content") : newWorkOrderBean.getResolution();
		newWorkOrderBean.setResolutionContent(resolution);
		entityJSON.merge(newWorkOrderBean);
	}

	/**
	 * Hides the generate_request link on single-record responses for users lacking the roles
	 * handleOperation requires. The name is compared case-insensitively. If the role lookup fails,
	 * the link is kept.
	 */
	protected boolean excludeLink(JSONObject oper) {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if ("generate_request".equals(oper.getString("name").toLowerCase()) && apiRequest.entityId != null) {
			try {
				List<?> roles = ServiceDeskUtil.getInstance().getRolesForUser(apiRequest.userId);
				if ((roles.contains("CreateRequestMaintenances") || roles.contains("ModifyRequestMaintenances")) && roles.contains("CreateRequests")) {
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Error while fetching roles for logged in user.");
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null) {
			RequestMaintenance pmtBean = (RequestMaintenance) apiRequest.inputData.getCurrentBeanObject();
			// Inline images owned by the record's own request template may be copied: the parent
			// must be request_template, the URL must be under the template API path, and the
			// parent id must equal the bean's template id. All other cases go to the base handler.
			if ("request_template".equals(mediaNavigationInfo.getParentEntity().getName()) && imageUrl.startsWith("/api/v3/requests/template") && mediaNavigationInfo.getParentId().equals(pmtBean.getTemplateID())) {
				return true;
			}
		}
		return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
	}

	@Override
	protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
		// For advanced search filters, the name sub-field of every dynamic field is included
		// regardless of the base rules.
		if(inputData!= null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
			String forParam = inputData.getInputJSON().optString("for");
			if("advanced_search_filter".equals(forParam) && f.isDynamicField() && "name".equalsIgnoreCase(childfield.getName())) {
				return true;
			}
		}
		return super.includeChildFields(f,childfield,inputData);
	}
}

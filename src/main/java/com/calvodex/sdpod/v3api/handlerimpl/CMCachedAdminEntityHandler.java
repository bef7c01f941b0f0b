/*
 * Extends the cached admin entity handler with rules for change-management admin entities: change
 * statuses, stages, types, roles, CABs and closure rules. Requests enter through handleOperation,
 * which serves two custom operations itself and passes all other work to the base handler. The
 * overridden hooks are called from inside that base flow and change authorization, search and sort
 * criteria, allowed-value fields and criteria, sys-log messages and edits. History is handled in
 * two halves: fillHistoryDiffRow writes extra diff rows, or moves status history under the stage
 * entity, when history is saved. transformHistoryJson later reads those rows back and turns the
 * stored ids and codes into readable names and labels.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMCachedAdminEntityHandler extends CachedEntityHandler {
	private static Logger logger = Logger.getLogger(CMCachedAdminEntityHandler.class.getName());

	/**
	 * The entity passed in is kept by the base handler as this.entity; several methods below
	 * branch on its name.
	 */
	public CMCachedAdminEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Changes the base sys-log info only when the base returns a map. For change_type, the message
	 * becomes the whole result bean. For a CAB add or update that has members, the members array
	 * is appended, so a message "X" becomes "X,members:[...]".
	 */
	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff){
		HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		if(sysLogInfo != null && "change_type".equals(resultJSON.getEntityOrRelationName())) {
			sysLogInfo.put("message", resultJSON.toString());
		}
		if("cab".equals(resultJSON.getEntityOrRelationName()) && (operation.equals(EntityOperation.ADD) || operation.equals(EntityOperation.UPDATE)) && sysLogInfo != null) {
			if(resultJSON.has("members")) {
				sysLogInfo.put("message", sysLogInfo.get("message")+","+"members"+":"+resultJSON.getJSONArray("members"));
			}
		}
		return sysLogInfo;
	}

	/**
	 * Runs the base edit first so dobj already holds the edited row, then applies the closure-rule
	 * mandatory cascade to the same DataObject.
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		if (apiRequest.entity.getName().equals("change_closure_rule")){
			this.handleClosureRuleCSIConfig(apiRequest, dobj);
		}
	}
	
	/**
	 * Keeps the category, subcategory and item closure rules consistent. Making one level optional
	 * makes the levels below it optional, and making one level mandatory makes the levels above it
	 * mandatory. It returns early unless the edited column is one of the three and its mandatory
	 * flag actually changed between the old and new bean.
	 */
	private void handleClosureRuleCSIConfig(APIRequest apiRequest, DataObject dobj) throws Exception{
		logger.log(Level.INFO, "Handling Closure Rule for CSI Config");
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		EntityBeanObject newBean = apiRequest.inputData.getCurrentBeanObject();
		String columnName = newBean.getString("column_name");
		boolean isMandatory = newBean.getBoolean("mandatory");
		boolean wasMandatory = oldBean.getBoolean("mandatory");
		if (!("subcategoryid".equals(columnName) || "itemid".equals(columnName) || "categoryid".equals(columnName)) || isMandatory == wasMandatory) {
			return;
		}
		
		// The rows are taken from a clone of the cached rules, so setting MANDATORY on them does
		// not change the cached DataObject; each changed row is then written into dobj with
		// updateBlindly.
		DataObject closureRulesDO = (DataObject) this.getFromCache().clone();
		Row categoryRow = closureRulesDO.getRow("ChangeClosureRules", new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), "categoryid", 0));
		Row subCategoryRow = closureRulesDO.getRow("ChangeClosureRules", new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), "subcategoryid", 0));
		Row itemRow = closureRulesDO.getRow("ChangeClosureRules", new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), "itemid", 0));
		// Example: editing categoryid from mandatory to optional sets MANDATORY false on both the
		// subcategory and item rows. Making categoryid mandatory, or itemid optional, touches no
		// other row.
		if ("categoryid".equals(columnName) && !isMandatory) {
			subCategoryRow.set("MANDATORY",false);
			dobj.updateBlindly(subCategoryRow);
			
			itemRow.set("MANDATORY",false);
			dobj.updateBlindly(itemRow);
		} 
		else if ("itemid".equals(columnName) && isMandatory){
			subCategoryRow.set("MANDATORY",true);
			dobj.updateBlindly(subCategoryRow);
			
			categoryRow.set("MANDATORY",true);
			dobj.updateBlindly(categoryRow);
		}
		else if ("subcategoryid".equals(columnName)) {
			if(isMandatory){
				categoryRow.set("MANDATORY",true);
				dobj.updateBlindly(categoryRow);
			}
			else{
				itemRow.set("MANDATORY",false);
				dobj.updateBlindly(itemRow);
			}
			
		}
	}


	/**
	 * Returns the default change-status e-mail subject and content as a read-only map, cached
	 * under DEFAULT_NOTIFICATION_CONTENT and tied to the NotificationContent table. On a cache
	 * miss it loads the row of type ChangeStatus_E-Mail_Default, keeps SUBJECT as "subject" and
	 * CONTENT as "message", and stores the map in the cache.
	 */
	private ReadOnlyMap<String,String> getDefaultStatusNotifTempContent() throws Exception {
		Map<String,String> map = new TreeMap<>();
		List tableNames = new ArrayList();
		tableNames.add("NotificationContent");
		ReadOnlyMap<String,String> data = (ReadOnlyMap<String,String>)CacheUtil.getFromCache("DEFAULT_NOTIFICATION_CONTENT", tableNames, true);
		if (data == null) {
			Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "ChangeStatus_E-Mail_Default", 0);
			DataObject dataObject = DataAccessUtil.getInstance().get("NotificationContent", cri);
			Row row = dataObject.getRow("NotificationContent");
			map.put("subject", row.get("SUBJECT").toString());
			map.put("message", row.get("CONTENT").toString());
			data = new ReadOnlyMap<>(map);
			CacheUtil.addToCache("DEFAULT_NOTIFICATION_CONTENT", data, tableNames);
		}
		return data;
	}

	/**
	 * Adds fields to the base allowed-values field list, based on the entity or relationship name
	 * of the current request taken from APIContext. The last case matches when the request is for
	 * a change but this handler serves change_status, so status values offered for a change also
	 * carry their stage.
	 */
	@Override
	protected String[] getFieldsForAllowedValues() {
		String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
		String entityName = APIContext.getAPIRequest().getEntityOrRelationshipName();
		if ("change_status".equals(entityName)) {
			ArrayList<String> fieldsList = new ArrayList<>(Arrays.asList(parentAllowedFieldsArray));
			fieldsList.add("stage");
			fieldsList.add("prominent");
			fieldsList.add("action_name");
			fieldsList.add("internal_name");

			return fieldsList.toArray(new String[0]);
		}
		if ("change_stage".equals(entityName)) {
			ArrayList<String> fieldsList = new ArrayList<>(Arrays.asList(parentAllowedFieldsArray));
			fieldsList.add("internal_name");
			fieldsList.add("stage_index");
			return fieldsList.toArray(new String[0]);
		}
		if("change_type".equals(entityName)) {
			ArrayList<String> fieldsList = new ArrayList<>(Arrays.asList(parentAllowedFieldsArray));
			fieldsList.add("color");
			
			return fieldsList.toArray(new String[0]);

		}
		if("change".equals(entityName) && "change_status".equals(this.entity.getName())){
			ArrayList<String> fieldsList = new ArrayList<>(Arrays.asList(parentAllowedFieldsArray));
			fieldsList.add("stage");
			return fieldsList.toArray(new String[0]);
		}
		
		return parentAllowedFieldsArray;
	}

	/**
	 * The base result is computed first and then overridden or narrowed. Deleting a status is
	 * always allowed when the request came through change_stage. Otherwise the status with
	 * internal name Requested in stage Submission can never be deleted, and any other status keeps
	 * the base result.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean isAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if ("change_status".equals(apiRequest.entity.getName()) && apiRequest.operation.equals(EntityOperation.DELETE)) {
			if(info.originalEntity.getName().equals("change_stage")) {
				return true;
			}
			String stageName = eob.getJSONObject("stage").getString("internal_name");
			String statusName = eob.getString("internal_name");
			if(statusName.equals("Requested") && stageName.equals("Submission")) {
				return false;
			}
		}
		else if("cab".equals(apiRequest.entity.getName())) {
			if(ServiceDeskUtil.getInstance().getUserId() == null) {
				isAuth = isAuth && AccessTheChange.getInstance().isUserAssociatedToChange(0L, apiRequest.userId);
			}
			else  {
				isAuth = isAuth && AccessTheChange.getInstance().toAccessChangeModule();
			}
		}
		return isAuth;
	}
	
	/**
	 * For a request nested under a change, the parent change JSON is loaded first and set on the
	 * navigation info, so the base handler and later hooks see the parent bean.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		if(apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity()!=null && apiRequest.navigationInfo.getParentEntity().getName().equals("change")) {
			apiRequest.navigationInfo.setParentBean(ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest, null, true));
		}
		APIResult apiResult = null;
		// Status allowed values for a specific change are filtered by the user's stage
		// permissions. The page size is raised to 50 so that enough rows remain after filtering to
		// fill the page the caller asked for, which is 10 when no list info was sent.
		if (apiRequest.entity.getName().equals("change_status") && "allowed_values".equals(apiRequest.convenienceOperationName) && apiRequest.navigationInfo.getParentId()!=null) {
			int oldRowCount = 10;
			int newRowcount = 50;
			ListInfo listInfo = apiRequest.inputData.listInfoObj;
			if(listInfo != null ) {
				oldRowCount = listInfo.getRowCount();
				listInfo.setRowCount(newRowcount);
			}
			else {
				listInfo = new ListInfo();
				listInfo.setRowCount(newRowcount);
				apiRequest.inputData.listInfoObj = listInfo;
			}
			apiResult = super.handleOperation(apiRequest);
			JSONObject responseJson = ((AllowedValues)apiResult.er).getResultJSON(EntityOperation.GET);
			boolean hasMoreRows=false;
			JSONArray statuses = responseJson.getJSONArray("status");
			Long changeId = apiRequest.navigationInfo.getParentId();
			Long userId = apiRequest.userId;
			// The return value is ignored; the per-stage permissions are then read from the
			// request's transient value, whose key is built from this change and user id.
			AccessTheChange.getInstance().getUIPermissionsForAllStages(changeId,userId);
			JSONObject permissionJSON = (JSONObject)apiRequest.getTransientValue("StagePermissionsBeforeApplyingWFSetting_"+changeId+"_"+userId);
			JSONArray resultArray = new JSONArray();
			boolean allowedForGlobalEdit = AccessTheChange.getInstance().toAllowGlobalEdit(userId,changeId,null);
			int i=0,count=0;
			// A prominent status needs the stage's approve permission. Any other status needs the
			// stage's edit permission, or global edit on the change. The loop stops once the
			// original page size of permitted statuses has been collected.
			for(;i < statuses.length() ;i++) {
				if(count==oldRowCount) {
					break;
				}
				JSONObject status = statuses.getJSONObject(i);
				String stageId = status.getJSONObject("stage").getString("id");
				boolean isProminent = status.getBoolean("prominent");
				boolean permission = false;
				permission = isProminent ? permissionJSON.getJSONObject(stageId).optBoolean("approve") :( permissionJSON.getJSONObject(stageId).optBoolean("edit")|| allowedForGlobalEdit);

				if(permission) {
					resultArray.put(status);
					count++;
				}
			}
			// hasMoreRows is true only when the loop stopped early. Example: with a page size of
			// 10 and 50 fetched statuses, if the tenth permitted status sits at index 13, the loop
			// breaks at i = 14 and reports more rows. The check looks only at the 50 rows fetched.
			if(i!=statuses.length()) {
				hasMoreRows = true;
			}
			EntityMessages message = new EntityMessages();
			message.setEntityID(changeId);

			ListResponse response = new ListResponse("status",
					resultArray, new ListInfo(), message, resultArray.length(), hasMoreRows);
			apiResult = new APIResult(response);
		}
		else if (apiRequest.entity.getName().equals("change_stage") && "udf_fields".equals(apiRequest.convenienceOperationName)) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("stage_udf_fields");
			JSONObject stageUDFMap = ChangeAdminODAPIUtil.getInstance().getStageUDFMappingJson();
			er.setData(stageUDFMap);
			apiResult = new APIResult(er);
		}
		else{
			apiResult = super.handleOperation(apiRequest);
		}
		return apiResult;
	}

	/**
	 * When the Assets module is not enabled, the closure-rule query is given a criteria that
	 * excludes the rule whose COLUMNNAME is assets (comparator 1 is the not-equal form, as in
	 * getSearchCriteria).
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		if (apiRequest != null && apiRequest.getEntityOrRelationshipName().equals("change_closure_rule") && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			Criteria licenseCrit = new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), "assets", 1);
			query.setCriteria(licenseCrit);
		}
	}

	/**
	 * For change_role searches, each xpath expression in the search rule is turned into
	 * ChangeRoles criteria and joined onto the base criteria. Other fields go through the base
	 * logic; getCriteriaForField returns null for xpath.
	 */
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		Criteria criteria = super.getSearchCriteria(input, sq);
		if("change_role".equals(APIContext.getAPIRequest().getEntityOrRelationshipName())){
			Rule rule = input.getSearchRule();
			if(rule!=null){
				for(Expression exp : rule.getExpressions()){
					Operation op = (Operation)exp;
					boolean isArray = false;
					if(op.getLeftOperand().toString().equals("xpath")){
						String rightOp = op.getRightOperand().toString();
						// A bracketed list with commas is treated as an array whose criteria are
						// joined by OR. A single value gets a trailing comma so that the same
						// split yields exactly one entry. Example:
						// "[change.cabs,change.change_owner]" becomes NAME = CAB OR NAME =
						// ChangeOwner.
						if(rightOp.contains("[") && rightOp.contains(",")){
							rightOp = rightOp.replace("[","");
							rightOp = rightOp.replace("]","");
							isArray = true;
						}
						else{
							rightOp = rightOp + ",";	
						}
						String[] values = rightOp.split(",");
						for(String xpathValue:values){
							if(!"".equals(xpathValue)){
								Column column = null;
								String value = null;
								if(xpathValue.equals("change.cabs")){
									column = Column.getColumn("ChangeRoles", "NAME");
									value = "CAB";
								}
								else if(xpathValue.equals("change.change_manager")){
									column = Column.getColumn("ChangeRoles", "NAME");
									value = "ChangeManager";
								}
								else if(xpathValue.equals("change.change_owner")){
									column = Column.getColumn("ChangeRoles", "NAME");
									value = "ChangeOwner";
								}
								else if(xpathValue.equals("change.change_requester")){
									column = Column.getColumn("ChangeRoles", "NAME");
									value = "ChangeRequester";
								}
								else{
									// Any value not among the four named roles is matched by role
									// ID, using the text between "==" and the next ")". For
									// example, a value containing "==12)" gives ID 12.
									column = Column.getColumn("ChangeRoles", "ID");
									value = xpathValue.substring(xpathValue.indexOf("==")+2,xpathValue.indexOf(")"));
								}
								Criteria cri = new Criteria(column,value,0);
								String symbol = op.getSymbol();
								// Only the != operator gives a not-equal criteria; every other
								// symbol is matched as equal.
								if(symbol.equals("!="))	{
									cri = new Criteria(column,value,1);								
								}
								// The join is applied against everything built so far, including
								// the base criteria. An array value is therefore OR-ed onto the
								// base criteria, not only onto its sibling values.
								if(criteria != null){
									if(isArray)	{
										criteria = criteria.or(cri);
									}
									else{
										criteria = criteria.and(cri);
									}	
								}
								else{
									criteria = cri;
								}
							}
						}
					}
				}
			}
		}
		return criteria;
	}

	/**
	 * Stages are sorted by stage_index by default, but only when the request gave no sort field,
	 * no sort fields list and no sort JSON. Any explicit sort is left to the base handler.
	 */
	@Override
	protected void handleSortField(ListInfo input,DataObject dobj) throws Exception{
		String sortField = input.getSortField();
		JSONArray sortFields = input.getSortFields();
		if (this.entity.getName().equals("change_stage") && sortField == null && (sortFields == null || sortFields.length() == 0) && input.getSortJSON() == null) {
			input.setSortField("stage_index");
		}
		super.handleSortField(input, dobj);
	}

	/**
	 * Returns null for xpath because role xpath filters are built in getSearchCriteria. Every
	 * other field uses the base criteria.
	 */
	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		if(!field.getName().equals("xpath")) {
			return super.getCriteriaForField(field, val, comparator);
		}
		return null;
	}

	/**
	 * For change_role_permissions, the history name is the value of the id field, read from the
	 * first row of that field's table in the DataObject.
	 */
	@Override
	protected String getNameFieldValueForEntity(Entity entityObj,DataObject dataObject,List<FieldDiff> historyDiffValues) throws Exception{
		if (entityObj.getName().equals("change_role_permissions")) {
			Field field = EntityFields.getFieldByName(entityObj, "id");
			String tableName = field.getTableName();
			Row newRow = dataObject.getRow(tableName);
			return newRow.get(field.getColumnName()).toString();
		}
		return super.getNameFieldValueForEntity(entityObj,dataObject,historyDiffValues);
	}

	/**
	 * Skips child history only for the change_role_permissions_add operation; all other child
	 * operations are recorded by the base handler.
	 */
	@Override
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc,EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		if (!("change_role_permissions_add".equals(operation))) {
			super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
		}
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception{
		List<FieldDiff> historyDiffValues = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info,  oldBean, newBean);
		return historyDiffValues;
	}

	/**
	 * Runs after the base fills the history diff and adds entries that transformHistoryJson later
	 * turns into readable values.
	 */
	@Override
	protected void fillHistoryDiffRow(Entity entityObj,List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
		super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
		String entityName = this.entity.getName(), operation = historyRow.getString("OPERATION");
		// On a role-permission edit that produced diffs, an extra diff row records the stage id
		// from ChangeRolesVsStages under the column change_stage. transformHistoryJson later
		// replaces that id with the stage name.
		if(historyDiffValues != null && !historyDiffValues.isEmpty() && "change_role".equals(entityName) && "change_role_permissions_edit".equals(operation)) {
			Row historyDiffRow = new Row("AdminAuditHistoryDiff");
			historyDiffRow.set("HISTORYID", newDO.getFirstRow("AdminAuditHistory").get("HISTORYID"));
			historyDiffRow.set("CURRENT_VALUE",newDO.getValue("ChangeRolesVsStages", "STAGEID", (Criteria) null));
			historyDiffRow.set("COLUMNNAME", "change_stage");
			newDO.addRow(historyDiffRow);
		}
		else if ("change_status".equals(entityName)) {
			Row statusRow = newDO.getFirstRow("Change_StatusDefinition");
			long stageId = statusRow.getLong("WFSTAGEID");
			Row statusHistoryRow = newDO.getRow("AdminAuditHistory");
			statusHistoryRow.set("ENTITY", "change_stage");
			statusHistoryRow.set("ENTITYID", stageId);
			String statusOperation = statusHistoryRow.getString("OPERATION");
			Object historyId = statusHistoryRow.get("HISTORYID");
			statusHistoryRow.set("OPERATION", "change_status_" + statusOperation);
			newDO.updateRow(statusHistoryRow);
			// For a status edit, the status id is also recorded as a change_status diff. The
			// change_stage branch of transformHistoryJson resolves that id to the status data.
			if ("edit".equals(statusOperation)) {
				Row historyDiffRow = new Row("AdminAuditHistoryDiff");
				historyDiffRow.set("HISTORYID", historyId);
				historyDiffRow.set("CURRENT_VALUE",newDO.getValue("Change_StatusDefinition", "WFSTATUSID", (Criteria) null));
				historyDiffRow.set("COLUMNNAME", "change_status");
				newDO.addRow(historyDiffRow);
			}
		}
	}
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		// The entity name is read before the null checks on the branches below, so those checks
		// never stop a null historyJson from failing here.
		String entityName = historyJson.getString("entity");
		// Closure-rule history: the first diff's label becomes the localised rule display name. A
		// change_stage diff is then added whose current value is the rule's current stage name,
		// read fresh from the rule's bean and not from the history.
		if("change_closure_rule".equals(entityName) && historyJson!=null)
		{
			String displayName = historyJson.optJSONObject("change_closure_rule").optString("display_name");
			historyJson.optJSONArray("diff").optJSONObject(0).optJSONObject("field").putOpt("display_name", SDPAPIUtil.getI18NString(displayName));
			JSONObject closureData = SDPAPIUtil.getEntityBeanObject("change_closure_rule",historyJson.optJSONObject("change_closure_rule").optLong("id"));
			String stageName = closureData.optJSONObject("stage").optString("name");
			historyJson.optJSONArray("diff").put(new JSONObject().put("field",new JSONObject().put("name","change_stage").put("display_name", SDPAPIUtil.getI18NString("sdp.admin.change.changestage"))).put("previous_value","").put("current_value",stageName));
		}else if ("change_stage".equals(entityName) && historyJson!=null) {
			// Stage history also holds status history written by fillHistoryDiffRow. Labels are
			// localised, and a change_status id is replaced with that status's partial data from
			// its cached handler.
			JSONArray diff = historyJson.getJSONArray("diff");
			String operation = historyJson.getString("operation");
			for (int i=0; i< diff.length(); i++)
			{
				JSONObject field = diff.getJSONObject(i).getJSONObject("field");
				String fieldName = field.getString("name");
				if(fieldName.equals("change_status")) {
					field.put("display_name",SDPAPIUtil.getI18NString("sdp.change.stage"));
					Entity entity = Entity.getByName("change_status");
					JSONObject statusName = ((CachedEntityHandler) entity.getHandlerInstance()).getPartialData(diff.getJSONObject(i).optLong("current_value"),"id");
					diff.getJSONObject(i).putOpt("current_value",statusName);
				}
				else if(fieldName.equals("content")) {
					field.put("display_name",SDPAPIUtil.getI18NString("admin.change.status.notification.message"));
				}
				else if(fieldName.equals("subject")) {
					field.put("display_name",SDPAPIUtil.getI18NString("admin.change.status.notification.subject"));
				}
				// For a status delete, the removed value is moved from previous_value to
				// current_value and previous is set to null, so the entry shows what was deleted.
				if("change_status_delete".equals(operation)) {
					diff.getJSONObject(i).putOpt("current_value",diff.getJSONObject(i).get("previous_value"));
					diff.getJSONObject(i).putOpt("previous_value",JSONObject.NULL);
				}
			}
			JSONObject operationJSON = new JSONObject();
			operationJSON.put("name", operation);
			boolean operationModified = Boolean.FALSE;
			// Each change_status_ operation maps to an added, updated or deleted message built
			// with the localised status label. A plain edit on the stage uses the updated message
			// with the stage label. Any other operation is left as it was.
			switch(historyJson.getString("operation")) {
				case "change_status_add":
					operation = "api.added.success";
					operationModified = Boolean.TRUE;
					break;
				case "change_status_edit":
					operation = "api.updated.success";
					operationModified = Boolean.TRUE;
					break;
				case "change_status_delete":
					operation = "api.deleted.success";
					operationModified = Boolean.TRUE;
					break;
			}
			if(operationModified) {
				operationJSON.put("display_name",SDPAPIUtil.getI18NString(operation,new String[]{SDPAPIUtil.getI18NString("sdp.admin.change.status")}));
				historyJson.put("operation",operationJSON);
			}
			else if("edit".equals(operation)) {
				operationJSON.put("display_name",SDPAPIUtil.getI18NString("api.updated.success",new String[]{SDPAPIUtil.getI18NString("sdp.admin.change.stage")}));
				historyJson.put("operation",operationJSON);
			}
		}
		// The operation name and diff array are captured before the base transformation, and the
		// branches below use these captured values. For change_stage history the operation may by
		// now be the JSON object built above.
		String operationName = historyJson.optString("operation");
		JSONArray histDiff = historyJson.optJSONArray("diff");
		historyJson = super.transformHistoryJson(historyJson, historyRowData);
		if ("change_role".equals(entityName) && histDiff != null){
			if("change_role_permissions_edit".equals(operationName)){
				JSONArray newDiff = new JSONArray();
				for(int i=0;i<histDiff.length();i++){
					JSONObject field = histDiff.optJSONObject(i).optJSONObject("field");
					String fieldName = field.optString("name");
					// Replaces the stage id recorded by fillHistoryDiffRow with the stage name,
					// looked up through the change_stage handler's cached partial data.
					if("change_stage".equals(fieldName)) {
						field.putOpt("display_name",SDPAPIUtil.getI18NString("sdp.admin.change.changestage"));
						Entity entity = Entity.getByName("change_stage");
						JSONObject stageJSON = ((CachedEntityHandler) entity.getHandlerInstance()).getPartialData(histDiff.optJSONObject(i).optLong("current_value"),"id");
						String stageName = stageJSON.getString("name");
						histDiff.optJSONObject(i).putOpt("current_value", stageName);
					}
				}
			}
			else if("edit".equals(operationName)){
				for(int i=0;i<histDiff.length();i++) {
					JSONObject field = histDiff.optJSONObject(i).optJSONObject("field");
					String fieldName = field.optString("name");
					// Both sides of a user_type change are turned from stored codes into localised
					// labels by getUserTypeForHistory; values are cast to String before
					// conversion.
					if("user_type".equals(fieldName)) {
						String curr_str = null;
						Object curr_val = histDiff.optJSONObject(i).get("current_value");
						if(curr_val != null) {
							curr_str = (String)curr_val;
							curr_str = getUserTypeForHistory(curr_str);
							histDiff.optJSONObject(i).putOpt("current_value", curr_str);
						}
						String prev_str = null;
						Object prev_val = histDiff.optJSONObject(i).get("previous_value");
						if(prev_val != null) {
							prev_str = (String)prev_val;
							prev_str = getUserTypeForHistory(prev_str);
							histDiff.optJSONObject(i).putOpt("previous_value", prev_str);
						}
					}
				}
			}
		}
		else if("cab".equals(entityName) && histDiff != null && "edit".equals(operationName)) {
			JSONArray diff = historyJson.getJSONArray("diff");
			for (int i=0; i< diff.length(); i++){
				JSONObject currentDiff = diff.getJSONObject(i);
				JSONObject field = currentDiff.getJSONObject("field");
				String fieldName = field.getString("name");
				// An empty previous value means members were added. Otherwise the members were
				// removed: the removed value moves to current_value and previous_value is set to
				// null, matching the status-delete layout above.
				if(fieldName.equals("members")){
					String prev_val = currentDiff.optString("previous_value");
					if(prev_val.equals("")){
						field.put("display_name",SDPAPIUtil.getI18NString("admin.change.cab.members.added"));
					} else{
						field.put("display_name",SDPAPIUtil.getI18NString("admin.change.cab.members.removed"));
						currentDiff.put("current_value", currentDiff.opt("previous_value"));					
						currentDiff.put("previous_value",JSONObject.NULL);
					}
				}
			}
		}
		return historyJson;
	}
	
	/**
	 * Maps the four stored role user-type codes to localised labels; any other code is returned
	 * unchanged.
	 */
	protected String getUserTypeForHistory(String userType){		
		switch(userType){
		case "ALL": return SDPAPIUtil.getI18NString("sdp.admin.change.changerole.usertype.allusers");
		case "TECH": return SDPAPIUtil.getI18NString("sdp.admin.change.changerole.usertype.techonly");
		case "COTECH": return SDPAPIUtil.getI18NString("admin.change.changerole.usertype.cotech");
		case "SUPGRP": return SDPAPIUtil.getI18NString("admin.change.changerole.usertype.supportgroup");
		default: return userType;
		}
	}

	/**
	 * For stage and status fields, narrows the allowed values to the stages or statuses of the
	 * change's workflow when that workflow allows only its own stages. Any other field, or a
	 * change without such a workflow, keeps crit unchanged.
	 */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit,Entity referringEntity,Field referringField,Long referringEntityId, Object thisEntityData, Object currentValueInDB,ArrayList<Join> joins,APIRequest apiRequest) throws Exception {
		
		if(referringField.getName().equals("stage") || referringField.getName().equals("status")){
			// To fetch the stages / statuses based on the workflow selected for change
			JSONObject inputData;
			// While copying a change, the raw input is wrapped under the key "change", so the
			// lookup under the referring entity's name finds it when that entity is change.
			if(apiRequest.getTransientValue("COPY_CHANGE") != null){
				JSONObject copyInputData = new JSONObject();
				copyInputData.put("change",apiRequest.inputData.getInputJSON());
				inputData = copyInputData;
			}
			else{
				// Fetching the input data
				inputData = apiRequest.inputData.getInputJSON();
			}
			// The workflow can come from the input in three ways, tried in order: a top-level
			// workflow_id, then workflow.id on the inline entity, then a workflow object resolved
			// to an id through the allowed-value check.
			if(inputData!=null && (inputData.has("workflow_id") || (inputData.has(referringEntity.getName()) //No I18N
					&& inputData.getJSONObject(referringEntity.getName()).has("workflow") //No I18N
					&& inputData.getJSONObject(referringEntity.getName()).optJSONObject("workflow") != null))){
				// If workflow_id is updated
				Long workflowId = null;
				if(inputData.has("workflow_id")){//No I18N

					workflowId = inputData.getLong("workflow_id");
				}
				// If inline entity has change
				else if(inputData.getJSONObject(referringEntity.getName()).getJSONObject("workflow").has("id")){
					workflowId = inputData.getJSONObject(referringEntity.getName()).getJSONObject("workflow").getLong("id");
				}
				else{
					EntityBeanObject wfObj = EntityBeanObject.getNewBeanObject(Entity.getByName("workflow"), inputData.getJSONObject(referringEntity.getName()).getJSONObject("workflow"));
					workflowId = APIFrameworkUtil.checkAllowedValueAndGetId(referringEntity, referringEntity.getFieldByName("workflow"), referringEntityId, wfObj,null);
				}
				EntityBeanObject workflow = WorkflowUtil.getPartialDataFromCache(workflowId);
				// The workflow bean from the cache decides the mode: only the
				// allowed_stages_config value ONLY_WF_STAGES adds the workflow's stage or status
				// criteria, and a null criteria from the utility leaves crit as it is.
				boolean isOnlyWFStagesEnabled = workflow.getString("allowed_stages_config").equals("ONLY_WF_STAGES"); 
				if(isOnlyWFStagesEnabled){
					Criteria stCrit = referringField.getName().equals("stage")?ChangeWorkflowUtil.getInstance().getWorkflowStageCriteriaByWorkflowID(workflowId):ChangeWorkflowUtil.getInstance().getWorkflowStatusCriteriaByWorkflowID(workflowId);
					if(stCrit != null){
						crit = crit.and(stCrit);
					}
				}
			}
			else if(referringEntityId != null){
				JSONObject change;
				if(referringEntity.getName().equals("change") && apiRequest.operation.equals(EntityOperation.UPDATE)){
					change= (JSONObject) apiRequest.inputData.getCurrentBeanObject();
				}
				else{
					change = ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest, null , Boolean.TRUE);
				}
				boolean isOnlyWFStagesEnabled = ChangeWorkflowUtil.getInstance().isWFDrivenStageEnabled(change);
				if(isOnlyWFStagesEnabled){
					Long workflowId = change.getJSONObject("workflow").optLong("id");
					Criteria stCrit = referringField.getName().equals("stage")?ChangeWorkflowUtil.getInstance().getWorkflowStageCriteriaByWorkflowID(workflowId):ChangeWorkflowUtil.getInstance().getWorkflowStatusCriteriaByWorkflowID(workflowId);
					if(stCrit != null){
						crit = crit.and(stCrit);
					}
				}
			}
		}
		return crit;
	}
}

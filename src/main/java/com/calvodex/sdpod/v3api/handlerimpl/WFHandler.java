/*
 * Serves the workflow entity of the v3 API on top of the default entity handler. It adds licence
 * checks, module and stage scoping of queries, default-workflow bookkeeping and five named
 * convenience operations. handleOperation checks authorization before sending those operations to
 * private methods, and passes every other operation to the superclass. Add and edit both pass
 * through setDefaultWorkflow, which clears an older default in the same module when another
 * workflow is marked default. Duplicating runs a nested add request tagged with a "duplicate"
 * transient value. The history overrides read that tag to relabel the parent entry and to drop
 * child entries.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.utils.ModuleUtilForWf;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.WorkflowModuleUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.utils.WFLicenseUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFHandler extends DefaultEntityHandler {
	
	/**
	 * Names matched against apiRequest.convenienceOperationName in handleOperation; any other name
	 * goes to the superclass.
	 */
	public static final String OPERATION_DUPLICATE = "duplicate";
	public static final String OPERATION_INVALIDATE = "invalidate";
	public static final String OPERATION_FIELDS = "fields";
	public static final String OPERATION_STAGE_STATUSES = "stage_statuses";
	public static final String STAGES_WITH_APPROVALS = "stages_with_approvals";
	
	public WFHandler(Entity entity) {
		super(entity);
		// Adds description to the inherited historyColumns map under the DESCRIPTION column name.
		historyColumns.put("description", "DESCRIPTION");
	}

	@Override
	protected String[] getFieldsForAllowedValues() {
		// Fields returned for each workflow when it is listed as an allowed value of a referring
		// field.
		return new String[] {"id","name","type","is_default","inactive","allowed_stages_config"};
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		
		try{
            if( eob != null ) {
                String module = WorkflowUtil.getModule((WorkflowBean) eob);
                // If getModule returns null, this call throws; the catch below prints the error
                // and the superclass check decides.
                if( module.equalsIgnoreCase("change")){
                    boolean authorized = WFLicenseUtil.isChangeModuleEnabled();
                    if( authorized && apiRequest.operation.equals(EntityOperation.GET))//need to implement for POST calls
                    {
                        authorized = AccessTheChange.getInstance().toAccessChangeModule();
                    }

                    return authorized;
                }else if( module.equalsIgnoreCase("release")){
                    return WFLicenseUtil.isReleaseModuleEnabled();
                }
            }
        }catch (Exception e){
            // Exceptions are printed and swallowed, so authorization falls back to the superclass
            // rather than failing the request.
            e.printStackTrace();
        }
		
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception{
		if( apiRequest == null ){
			return;
		}
		Criteria origCrit = query.getCriteria();
		// Collects the ids of modules whose licence is disabled. They feed the MODULEID criterion
		// added at the end.
		ArrayList<Long> modules = new ArrayList<>();
		
		if(!WFLicenseUtil.isChangeModuleEnabled() ) {
			modules.add(WorkflowModuleUtil.getModuleId("change"));
        }

        if(!WFLicenseUtil.isReleaseModuleEnabled() ) {
            modules.add(WorkflowModuleUtil.getModuleId("release"));
        }

		//if request to get workflows from request module / problem module need to ensure only request/problem stage workflows are picked
        if(apiRequest.inputData.getContextParam() != null && (apiRequest.inputData.getContextParam().equals("request") || apiRequest.inputData.getContextParam().equals("problem") )){
            //need to filter by stages
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Statement"));
            // The subquery yields workflow ids from Statement rows, and Workflow.WORKFLOWID is
            // then compared against that derived column.
            subQuery.addSelectColumn(Column.getColumn("Statement","WORKFLOWID"));

            Criteria allStagesCrit = new Criteria(Column.getColumn("Workflow","ALLOWED_STAGES_CONFIG"), "ALL_STAGES",0);
            Criteria onlyStageCrit = new Criteria(Column.getColumn("Workflow","ALLOWED_STAGES_CONFIG"), "ONLY_WF_STAGES",0);
            Criteria planningStageCrit = new Criteria(Column.getColumn("Statement","KEY"), "Stage_Planning",10);

            // Nesting fixes precedence: ALL_STAGES alone is enough, while ONLY_WF_STAGES also
            // needs a statement keyed to Stage_Planning.
            subQuery.setCriteria(allStagesCrit.or(onlyStageCrit.and(planningStageCrit)));

            DerivedColumn column = new DerivedColumn("WORKFLOWID", subQuery);

            Criteria workflowCrit = new Criteria(Column.getColumn("Workflow","WORKFLOWID"), column, 8);

            // ANDs the stage filter onto whatever criteria the query already had, or uses it alone
            // when there were none.
            query.setCriteria(origCrit == null ? workflowCrit : origCrit.and(workflowCrit));
        }

		if( !modules.isEmpty() ) {
            // Uses the module ids collected above as the value array for the MODULEID criterion.
            Criteria scopeCrit = new Criteria(Column.getColumn("Workflow", "MODULEID"), modules.toArray(), 9);
            // Built from the query's current criteria, so the stage filter set above is kept
            // when both apply.
            query.setCriteria(query.getCriteria() == null ? scopeCrit : query.getCriteria().and(scopeCrit));
        }

    }

    @Override
    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field field, Long referringEntityId, JSONArray values, ArrayList<Long> ids, APIRequest apiRequest) throws Exception {

		Criteria origCrit = super.getCriteriaForAllowedValues(referringEntity, field, referringEntityId, values, ids, apiRequest);
		//restrict workflows to the module of the referring entity
		if("change".equals(referringEntity.getName()) || "change_template".equals(referringEntity.getName())){
            Criteria crit = new Criteria(Column.getColumn("Workflow","MODULEID"), WorkflowModuleUtil.getModuleId("change"), 0);
            origCrit = origCrit == null ? crit : origCrit.and(crit);
            // Stays null for a new change or a change_template outside the request/problem
            // context, so only the module filter is returned.
            String statementKey = null;
			if(apiRequest.inputData.getContextParam() != null && (apiRequest.inputData.getContextParam().equals("request") || apiRequest.inputData.getContextParam().equals("problem") )){
				//this is for service request / problem module catalog task allowed values. Hence planning allowed values will be sent.
                statementKey = "Stage_Planning";
			} else if(referringEntityId != null && "change".equals(referringEntity.getName())){
				//if a change already exists -- return allowed values for the current stage
                String stage = apiRequest.inputData.getCurrentBeanObject().getJSONObject("stage").getString("internal_name");
				statementKey = "Stage_"+stage;
			}
			if( statementKey != null ){
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Statement"));
                subQuery.addSelectColumn(Column.getColumn("Statement","WORKFLOWID"));

                Criteria allStagesCrit = new Criteria(Column.getColumn("Workflow","ALLOWED_STAGES_CONFIG"), "ALL_STAGES",0);
                Criteria onlyStageCrit = new Criteria(Column.getColumn("Workflow","ALLOWED_STAGES_CONFIG"), "ONLY_WF_STAGES",0);
                Criteria planningStageCrit = new Criteria(Column.getColumn("Statement","KEY"), statementKey,20);

                // Same shape as the scoping filter: ALL_STAGES, or ONLY_WF_STAGES combined with a
                // statement matching the chosen stage key.
                subQuery.setCriteria(allStagesCrit.or(onlyStageCrit.and(planningStageCrit)));

                DerivedColumn column = new DerivedColumn("WORKFLOWID", subQuery);

                Criteria workflowCrit = new Criteria(Column.getColumn("Workflow","WORKFLOWID"), column, 8);

                // Returns early with both the module and stage filters applied.
                return origCrit == null ? workflowCrit : origCrit.and(workflowCrit);
            }
		}else if("release".equals(referringEntity.getName()) || "release_template".equals(referringEntity.getName())){
            Criteria crit = new Criteria(Column.getColumn("Workflow","MODULEID"), WorkflowModuleUtil.getModuleId("release"), 0);
            origCrit = origCrit == null ? crit : origCrit.and(crit);

        }

		return origCrit;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// Builds the add-path DataObject through the superclass, then reconciles the default flag
		// with other workflows of the same module.
		DataObject dobj = super.convertToDO(apiRequest);
		setDefaultWorkflow(apiRequest, dobj);
		return dobj;
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// Rejects a request asking for a workflow that is both default and inactive before
		// anything is changed.
		JSONObject inputData = apiRequest.inputData.getCurrentBeanObject();
		if(inputData.getBoolean("is_default") && inputData.getBoolean("inactive")) {
			throw new SDPAPIException("sdp.admin.workflow.default.deletedworkflow", 4001);
		}
		super.updateDOForEdit(apiRequest, dobj);
		setDefaultWorkflow(apiRequest, dobj);
		// Checked again after setDefaultWorkflow, because that step can force ISDEFAULT back to
		// true for the module's current default. So deactivating the current default is refused
		// even when the request also set is_default to false.
		if(inputData.getBoolean("inactive") && Boolean.TRUE.equals(dobj.getFirstRow("Workflow").get("ISDEFAULT"))) {
			throw new SDPAPIException("sdp.admin.workflow.default.deletedworkflow", 4001);
		}
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// Only the five named operations are handled here. An entity id is optional, and when
		// present it loads a bean so isAuthorized can check the workflow's module.
		String operationName = apiRequest.convenienceOperationName;
		try {
			if(Arrays.asList(OPERATION_DUPLICATE,OPERATION_INVALIDATE,OPERATION_FIELDS,OPERATION_STAGE_STATUSES,STAGES_WITH_APPROVALS).contains(operationName)) {
				EntityBeanObject eob = null;
				if(apiRequest.entityId!=null) {
					eob = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
				}
				
				// The authorization info carries the convenience operation name, so the inherited
				// check can tell these operations apart from plain CRUD.
				AuthInfo authInfo =new AuthInfo(apiRequest.entity, apiRequest.operation);
				authInfo.operationName = operationName;
				if(!isAuthorized(authInfo, null, eob,apiRequest)) {
					// Authorization failure stops the request with code 4002 before any operation
					// method runs.
					throw new SDPAPIException(4002);
				}
				if(OPERATION_DUPLICATE.equals(operationName)) {
					return duplicateWorkflow(apiRequest);
				}
				else if(OPERATION_INVALIDATE.equals(operationName)) {
					return invalidateWorkflow(apiRequest);
				}
				else if(OPERATION_FIELDS.equals(operationName)) {
					return getWorkflowFields(apiRequest);
				}
				else if(OPERATION_STAGE_STATUSES.equals(operationName)) {
					return getWorkflowStageAndStatuses(apiRequest);
					
				}
				else if(STAGES_WITH_APPROVALS.equals(operationName)){
					return getWorkflowStagesWithApprovals(apiRequest);
				}
			}
		}
		catch(SDPAPIException sdex) {
			// SDPAPIException is rethrown unchanged. Other exceptions are not caught here and
			// propagate from this method as well.
			throw sdex;
		}
		return super.handleOperation(apiRequest);
	}
	
	/**
	 * workflowId is null on add. If this workflow is marked default and a different workflow is
	 * the module's default, the older one is set to non-default, its history is written and it is
	 * persisted. If this workflow is unmarked but is the current default, ISDEFAULT is forced back
	 * to true in dobj. Example: with workflow 5 default, saving 7 as default clears 5, while
	 * saving 5 as non-default leaves it default.
	 */
	private void setDefaultWorkflow(APIRequest apiRequest, DataObject dobj) throws Exception{
		Long workflowId = apiRequest.inputData.getCurrentBeanObject().getId();
		Row row = dobj.getFirstRow("Workflow");
		Boolean isDefault = (Boolean) row.get("ISDEFAULT");
		Long moduleId = (Long) row.get("MODULEID");
		EntityBeanObject defWorkflow = WorkflowUtil.getDefaultWorkflow(moduleId);
		Long defWorkflowId = null;
		if(defWorkflow != null) {
			defWorkflowId = defWorkflow.getId();
		}
		if(isDefault) {//if this workflow is marked as default
			if(defWorkflowId != null && (workflowId == null || !workflowId.equals(defWorkflowId))) { //& another workflow has been set as default previously with same moduleId, the older default workflow needs to be set as non-default
				DataObject defDO = getEntityDO(defWorkflow.getId());
				// Clones before the flag changes so the history entry can diff the old state
				// against the new one.
				DataObject oldDO = (DataObject) defDO.clone();
				Row defRow = defDO.getFirstRow("Workflow");
				defRow.set("ISDEFAULT", false);
				defDO.updateRow(defRow);
				// History is written before the database update, both from the same pair of
				// DataObjects.
				addHistoryForOperation(defWorkflowId, "edit", null, defDO, oldDO,
						apiRequest.navigationInfo,null, null);
				DataAccessUtil.getInstance().update(defDO);
			}
		} else { //if this workflow has been updated to non default -- but it was default earlier
			if( defWorkflowId != null && workflowId != null && workflowId.equals(defWorkflowId)) {
				row.set("ISDEFAULT", true);
				dobj.updateRow(row);
				isDefault = true;
			}
		}
	}
	
	/**
	 * Failures, including the SDPAPIException cases below, are caught and returned as failure
	 * messages inside the APIResult rather than thrown.
	 */
	private APIResult duplicateWorkflow(APIRequest apiRequest) throws Exception{
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		try {
			//Workflow Bean from cache may not have statements and connectors as those are fetched lazily - fetch from db
			WorkflowBean originalWorkflow = WorkflowProcessor.getInstance().getWorkflowBean(apiRequest.entityId);
			if(originalWorkflow == null) {
				throw new SDPAPIException("sdp.admin.workflow.duplicate.error.getfailed", 4004);
			}
			// Only validated workflows can be duplicated; others are rejected with code 4001.
			if(!originalWorkflow.getBoolean("validated")) {
				throw new SDPAPIException("sdp.admin.workflow.duplicate.error.invalidworkflow", 4001);
			}
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			// The module-specific util builds the add payload from the full source bean and the
			// caller's JSON.
			JSONObject inputData = WorkflowUtil.getInstance(WorkflowUtil.getModule(originalWorkflow)).getInputDataForDuplicateWorkflow(originalWorkflow, inputJSON);
            NavigationInfo navInfo = WorkflowSDPODAPIUtil.getNavigationInfo(entity.getPath());
            APIRequest req = APIRequest.getInstance(new InputData(inputData, entity, null), navInfo, false, EntityOperation.ADD, false,null);
            // isDupicateOperation reads this transient flag, through parent requests if needed, to
            // switch history to "duplicate" and to skip child history.
            req.setTransientValue("duplicate", Boolean.TRUE);
			APIResult resultAdd  = WorkflowSDPODAPIUtil.getAPIResultForAPIRequest(entity, req);
			if(resultAdd.er.getFinalStatus() != MessageType.SUCCESS) {
				// Joins the i18n prefix and every message from every message group, each followed
				// by a space, into one error text.
				String msgString = SDResourceBundle.getI18nMsg("sdp.admin.workflow.duplicate.error")+" ";
				for(EntityMessages msgs : resultAdd.er.getMessages()) {
					for(Message msg : msgs.getMessages()) {
						msgString += WorkflowSDPODAPIUtil.getMessageAsString(msg, entity) + " ";
					}
				}
				throw new SDPAPIException(msgString, 4001);
			}
			// The response data is the new workflow object, taken from the add result under the
			// entity's name.
			er.setData(resultAdd.er.getResultJSON(EntityOperation.ADD).getJSONObject(entity.getName()));
		}
		catch(Exception ex) {
			em.addFailure(ex);
		}
		finally {
			// Runs on success too, so the response always carries the message group, even when it
			// is empty.
			er.addMessages(em);
		}
		return new APIResult(er);
	}
	
	private APIResult invalidateWorkflow(APIRequest apiRequest) throws Exception{
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("workflow");
		try {
			// Reads the bean from the base-details cache. A missing entry fails on the next line
			// and is reported through the catch as a failure message.
			WorkflowBean workflow = (WorkflowBean) WorkflowUtil.getWorkflowBaseDetailsFromCache().get(apiRequest.entityId); 
			// A workflow that is already not validated is left unchanged, and an empty success
			// response is returned.
			if(workflow.getBoolean("validated")) {
				// The optional reason from the request JSON becomes the history description of
				// this edit.
				String reason = apiRequest.inputData.getInputJSON().optString("reason");
				
				DataObject newDO = getEntityDO(apiRequest.entityId);
				DataObject oldDO = (DataObject) newDO.clone();
				Row row = newDO.getFirstRow("Workflow");
				row.set("ISVALIDATED", false);
				newDO.updateRow(row);
				addHistoryForOperation(apiRequest.entityId, "edit", reason, newDO, oldDO,apiRequest.navigationInfo, null, null);
				DataAccessUtil.getInstance().update(newDO);
			}
		
		}
		catch(Exception ex) {
			em.addFailure(ex);
		}
		finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}
	
	private APIResult getWorkflowFields(APIRequest apiRequest) throws Exception{
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("fields");
		try {
			Long id = apiRequest.entityId;
			// Loads the workflow through the inherited get so the module-specific util can list
			// the fields it uses.
			WorkflowBean workflow = (WorkflowBean) get(id); //To Do : Check for better way to fetch detailed workflow from cache.
			Set<String> fields =WorkflowUtil.getInstance(WorkflowUtil.getModule(workflow)).getFields(workflow);
			JSONObject result = new JSONObject();
			JSONArray systemFields = new JSONArray();
			JSONArray udfFields = new JSONArray();
			for (String field : fields) {
				// Names made only of digits go to udf_fields and all others to system_fields; for
				// example "12" is a UDF while "udf_12" or "priority" is a system field.
				if(field.matches("\\d+")) {
					udfFields.put(field);
				}
				else {
					systemFields.put(field);
				}
			}
			result.put("system_fields", systemFields);
			result.put("udf_fields", udfFields);
			er.setData(result);
		}
		catch(Exception ex) {
			em.addFailure(ex);
		}
		finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}
	
	private APIResult getWorkflowStageAndStatuses(APIRequest apiRequest) throws Exception{
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("stages");
		try {
			Long id = apiRequest.entityId;
			WorkflowBean workflow = (WorkflowBean) get(id); //To Do : Check for better way to fetch detailed workflow from cache.
			// Builds one JSON object per stage, in the order the module util returns the stage
			// ids. Each object carries a statuses array with that stage's status details, in
			// order.
			List<Long> stageIds = WorkflowUtil.getInstance(WorkflowUtil.getModule(workflow)).getStages(workflow);
			JSONObject[] stages = new JSONObject[stageIds.size()];
			 for(int stageIndex = 0; stageIndex < stageIds.size(); stageIndex++) {
				stages[stageIndex] = WorkflowUtil.getInstance(WorkflowUtil.getModule(workflow)).getStageDetails(stageIds.get(stageIndex),true);
				List<Long> statuses = WorkflowUtil.getInstance(WorkflowUtil.getModule(workflow)).getStatuses(workflow, stageIds.get(stageIndex));
				JSONArray statusesJSON = new JSONArray();
				for(int statusIndex=0;statusIndex < statuses.size(); statusIndex++) {
					statusesJSON.put(WorkflowUtil.getInstance(WorkflowUtil.getModule(workflow)).getStatusDetails(statuses.get(statusIndex),true));
				}
				// Attaches the statuses to the stage object already stored in the array, so the
				// response keeps the nesting.
				stages[stageIndex].put("statuses", statusesJSON);
			}
			er.setData(stages);
		}
		catch(Exception ex) {
			em.addFailure(ex);
		}
		finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}
	
	private APIResult getWorkflowStagesWithApprovals(APIRequest apiRequest) throws Exception{
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(STAGES_WITH_APPROVALS);
		try {
      // WorkflowProcessor builds the array. This method only wraps it under the key "stages".
      JSONArray stages = WorkflowProcessor.getInstance().getStagesWithApprovals(apiRequest.entityId);
			er.setData(new JSONObject().put("stages",stages));
			// Returns from inside try, but the finally block still attaches the message group
			// first; only the exception path reaches the return at the end.
			return new APIResult(er);
		}catch(Exception ex) {
			em.addFailure(ex);
		}finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}
	
	@Override
	public Criteria getInActiveFieldCriteria(Field deleted) throws Exception {
        // Adds ISVALIDATED = true to the superclass criteria, so unvalidated workflows are
        // filtered out. The exception is a change-entity allowed_values_for_fields request, read
        // from the thread's APIContext.
        Criteria crit = super.getInActiveFieldCriteria(deleted);
        //this condition is added for showing all WF's in change module for change findings field. otherwise check "ISVALIDATED" column - by default it will not show WF's that are not validated.
        APIRequest apiRequest = APIContext.getAPIRequest();
        if("change".equals(apiRequest.entity.getName()) && "allowed_values_for_fields".equals(apiRequest.convenienceOperationName)){
            return crit;
        }


		Criteria validWFCrit = new Criteria(Column.getColumn("Workflow", "ISVALIDATED"), true, 0);
		crit = crit == null ? validWFCrit : crit.and(validWFCrit);

		return crit;
	}
	
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> diffs = super.getDiff(olddo, newdo);
		// Creator and update-time fields are dropped from the diff, so they never appear in
		// workflow history entries.
		List<String> fieldsToBeRemoved= Arrays.asList(new String[] { "created_by", "created_time", "last_updated_time", "last_updated_by" });
		List<FieldDiff> diffsToBeRemoved = new ArrayList<>();
		for(FieldDiff diff : diffs) {
			if(fieldsToBeRemoved.contains(diff.getFieldOrColName())){
				diffsToBeRemoved.add(diff);
			}
		}
		// Matches are gathered first and removed afterwards, because removing from the list while
		// the for-each runs would throw ConcurrentModificationException; the list from super must
		// be modifiable.
		diffs.removeAll(diffsToBeRemoved);
		return diffs;
	}
	
	public void addHistoryForChildOperation(Long workflowId, Entity childEntity, String historyOperationName, String description, EntityBeanObject childObj, List<String> fieldsForDiff) throws Exception {
		// Builds the child snapshot stored in the workflow's history. With no field list, the
		// child entity's own handler loads the child and picks its fields for parent history. With
		// a list, only the listed fields present on childObj are copied, and a nested entity bean
		// is stored as its id. For example, a field holding a bean with id 3 is stored as 3.
		EntityBeanObject historyDiff;
		if(fieldsForDiff == null) {
			DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(childEntity);
			DataObject childDO = handler.getEntityDO(childObj.getId());
			historyDiff = handler.getPartialFieldsForParentHistory(childDO);
		}
		else {
			historyDiff = EntityBeanObject.getNewBeanObject(childEntity);
			for(String field : fieldsForDiff) {
				if(childObj.has(field)) {
					Object value = childObj.get(field);
					if(value instanceof EntityBeanObject) {
						Long assoEntityId = childObj.getEntityBeanObject(field).getId();
						historyDiff.put(field, assoEntityId);
					}
					else {
						historyDiff.put(field, childObj.get(field));
					}
				}
			}
		}
		// Hands off to the protected override with no DataObject or id map; that override drops
		// the entry when a duplicate is in progress.
		addHistoryForChildOperation(workflowId, childEntity, historyOperationName, description, historyDiff, null, null);
	}
	@Override
	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		//WF history not needed for auto update operation as source and target info cannot be stored.
	}
	@Override
	protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj,DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		// The duplicate check uses the request bound to the current thread, not a parameter, so it
		// also covers child adds made inside the nested duplicate request.
		if(isDupicateOperation(APIContext.getAPIRequest())) {//No child history entries are added while duplicating a workflow
			return;
		}
		super.addHistoryForChildOperation(id, childEntity, operation, desc, childObj, childDO, entityIDMap);
	}
	
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// While duplicating, the workflow's own history entry is recorded under the operation name
		// "duplicate" instead of the name passed in.
		if(isDupicateOperation(APIContext.getAPIRequest())) {
			operation = "duplicate";
		}
		return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
	}
	
 	/**For duplicate operation - The request + entity info will be enough in most cases - but when value of a field is a child entity custom code will be needed
 	 * as the default impl in super class will assume that child entity will be added to the same workflow as that of request
 	 * hence code modified to check for duplicate transient non persistent val.**/
    private boolean isDupicateOperation(APIRequest req) {
		// Only ADD requests can count. A sub-request for a different entity is followed up to its
		// parent recursively. The flag is read on the first request that belongs to this entity or
		// is not a sub-request. Example: a statement add made as a sub-request of the duplicate
		// add climbs to that parent and finds TRUE.
		if(req != null && req.operation.equals(EntityOperation.ADD)) {
			if(!req.entity.getName().equals(entity.getName()) && req instanceof APIRequest.SubApiRequest) {
				return isDupicateOperation(((APIRequest.SubApiRequest) req).getParentRequest());
			}
			else if(Boolean.TRUE.equals(req.getTransientValue("duplicate"))) {
				return true;
			}
		}
		return false;
	}
    
    /**Falls back to the current time when the operation time cannot be determined.**/
    @Override
    protected long getOperTimeForHistory() {
    	try {
    		return super.getOperTimeForHistory();
    	}
    	catch(Exception ex) {
    		return System.currentTimeMillis();
    	}
    }
    
    @Override
    protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String,Long> entityIDMap, JSONObject additionalInfo) throws Exception{
        //use the current user when no user id is given
        if(userId == null){
            userId = ServiceDeskUtil.getInstance().getUserId();
        }
        super.fillHistoryRow(r, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
    }
    
    @Override
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON,
    		EntityOperation operation, Map<String,FieldDiff>  fieldDiff) {
    	HashMap<String, String> syslog = super.getSysLogInfo(resultJSON, operation, fieldDiff);
    	// Builds the message as "Name: <name>, " then an optional "Description: <text>, " then
    	// "id: <id>". The description appears only when it is in the diff and not null; for
    	// example "Name: Std, id: 42".
    	String msg = "";
		if(resultJSON != null) {
			msg += "Name: "+resultJSON.getString("name")+", ";
			if(fieldDiff!=null && fieldDiff.containsKey("description") && !resultJSON.isNull("description")){
				msg += "Description: "+ resultJSON.getString("description") + ", ";
			}
			msg += "id: "+resultJSON.getId();
		}
    	syslog.put("message", msg);
    	String module = "Workflow";
    	if(resultJSON != null) {
    		// Prefixes "Workflow" with the name of the module enum resolved from the bean's module
    		// name. A null result keeps the plain "Workflow".
    		module = ModuleUtilForWf.getModule(resultJSON.getEntityBeanObject("module").optString("name")).name()+" "+module;
    	}
    	syslog.put("sub_module", module);
    	return syslog;
    }
    
    
    @Override
    protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted){
    	// Both sides are enriched the same way before the superclass formats the diff row.
    	previousValue = transformHistoryValue(operationName, fieldOrColumnName, previousValue);
    	currentValue =  transformHistoryValue(operationName, fieldOrColumnName, currentValue);
    	return super.transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }
    
    protected Object transformHistoryValue(String operationName, String fieldOrColumnName, Object value) {
    	try {
	    	// Applies only to connector operations on source or target values that are not null.
	    	// The stored string is parsed as JSON, and the statement and port names are filled in
	    	// from the statement's current details.
	    	if(operationName.startsWith("connector") && (fieldOrColumnName.equals("source") || fieldOrColumnName.equals("target")) && value != null) {
	    		JSONObject valueJSON = new JSONObject((String)value);
	    		// From here on a JSONObject is returned instead of the original string, even if a
	    		// later step fails.
	    		value = valueJSON;
	    		Long statementId = Long.valueOf(valueJSON.getJSONObject(fieldOrColumnName+"_statement").opt("id").toString());
	    		JSONObject port =  valueJSON.optJSONObject(fieldOrColumnName+"_port");
	    		if(statementId != null) {
	    			StatementBean statement = WorkflowUtil.getStatementDetails(statementId);
	    			if(statement != null) {
	    				// The module is looked up from the statement's workflow id rather than the
	    				// request, since history rows can be formatted outside a workflow request.
	    				String module = WorkflowUtil.getWorkflowModuleFromThreadLocal(statement.getWorkflow().getId());
	    				String portName;
	    				if(fieldOrColumnName.equals("source")) {
	    					// The module util turns the stored port id into a display name; source
	    					// and target ports use separate resolvers.
	    					portName = WorkflowUtil.getInstance(module).getTransformedConnectorSourcePort(statement, port.optString("id"));
	    				}
	    				else {
	    					portName = WorkflowUtil.getInstance(module).getTransformedConnectorTargetPort(statement, port.optString("id"));
	    				}
	    				port.put("name",portName);
	    				valueJSON.getJSONObject(fieldOrColumnName+"_statement").put("name", statement.getString("name"));
	    			}
	    		}
	    		// Writes the port back under its key so the name added above stays on the returned
	    		// object.
	    		valueJSON.put(fieldOrColumnName+"_port", port);
	    	}
    	}catch (Exception ex) {
    		// Any failure is logged and the value is returned as far as it got, so a history
    		// listing is not broken by one bad row.
    		LOGGER.log(Level.SEVERE,"Exception while getting workflow history.",ex);
    	}
    	return value;
    }
    
	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception {
		// Partial data comes from the workflow cache instead of the superclass lookup.
		return WorkflowUtil.getPartialDataFromCache(id);
	}
	
}

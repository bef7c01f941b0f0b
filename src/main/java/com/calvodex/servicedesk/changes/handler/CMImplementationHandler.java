/*
 * Handles the implementation stage of a change. It rejects requests when that stage does not take
 * part in the change's workflow, checks stage permissions, writes history on both the change and
 * the project when a project is linked, and hides implementation-stage fields from users who
 * cannot view them. The handler is a lazily created singleton that holds only its instance and
 * logger. Convenience operations, meta info and most history hooks are left empty or return their
 * inputs unchanged.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMImplementationHandler implements CMBaseHandler {
	
	private static CMImplementationHandler implementationHandler;
	
	private static final Logger LOGGER = Logger.getLogger(CMImplementationHandler.class.getName()); 
	
	
	private CMImplementationHandler(){
		
	}
	
	public static CMImplementationHandler getInstance(){
		if(implementationHandler == null){
			implementationHandler = new CMImplementationHandler();
		}
		return implementationHandler;
	}

	@Override
	public void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {
		
	}

	/**
	 * Non-list requests are rejected with SDPAPIException 4002 when the Implementation stage does
	 * not take part in the change's workflow; if no bean is passed, the parent change is loaded
	 * from the request first.
	 */
	@Override
	public Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest)
			throws Exception {
		LOGGER.log(Level.INFO,"Implementation Stage isAuthorized() called.");
		if(!info.isGetList) {
			if(changeBean == null) {
				changeBean = ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest,null,Boolean.TRUE);
			}
			if(!ChangeWorkflowUtil.getInstance().isStageParticipating(changeBean.getLong("id"),"Implementation")) {
				throw new SDPAPIException(SDPAPIUtil.getI18NString("stage.status.operation.notallowed", new Object[]{SDPAPIUtil.getI18NString("sdp.admin.change.stage")}), 4002);
			}
		}
		// Project association has its own access rule and bypasses the stage permission check.
		if(apiRequest.entity.getName().equals("change_project_association")){
			return AccessTheChange.getInstance().canAssociateProjectInChange(stageJSON,changeBean,apiRequest);
		}
		// Starts false, so a change-entity request other than UPDATE is denied, unlike the close
		// stage, which allows it. Sub-entities and change updates need view permission for GET and
		// edit permission otherwise.
		boolean isAuthorized = false;
		if(!apiRequest.entity.getName().equals("change") || apiRequest.operation.equals(EntityOperation.UPDATE)){
			String permissionToCheck = null;
			if(apiRequest.operation.equals(EntityOperation.GET)){
				permissionToCheck = "view";
			}
			else{
				permissionToCheck = "edit";
			}
			boolean withoutCurrentStage = false;
			isAuthorized = AccessTheChange.getInstance().authorizeUserOperation(stageJSON,changeBean,permissionToCheck,withoutCurrentStage);
			
		}
		return isAuthorized;
	}

	@Override
	public void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory,
			DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception {
		// A project link adds a PROJECTID diff row to the change history, then a project history
		// row with ChangeId and ChangeTitle diffs, and finally persists historyDO.
		if(entityName.equals("change_project_association")) {
			LOGGER.log(Level.INFO,"Adding history for Change Project Association");
			Object currValue = newdo.getFirstValue("ChangeToProjects", "PROJECTID");
			ChangeODAPIUtil.getInstance().addHistoryDiffRow("PROJECTID", null , currValue, historyDO);

			String projectOperationNameForHistory;
			String initiatedBy = (String) newdo.getFirstValue("ChangeToProjects", "INITIATED_BY");
			// The operation name depends on who started the link and on whether operationName ends
			// in "add". A change-initiated add gives "change_project_association_add", and a
			// project-initiated removal gives "parentProjectAssociationREMOVE_". INITIATED_BY must
			// be non-null.
			if( initiatedBy.equals("change")) {
				projectOperationNameForHistory = entityName + (operationName.endsWith("add") ? "_add" : "_delete");
			}
			else {
				projectOperationNameForHistory = "parentProjectAssociation" + (operationName.endsWith("add") ? "ADD_" : "REMOVE_");
			}

			// The history table name comes from the project entity, and the row is stamped with
			// the logged-in user and the current time.
			String historyTable = Entity.getByName("project").getHistoryTable();
			Row r = new Row(historyTable);
			r.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
			r.set("OPERATIONTIME", System.currentTimeMillis());
			r.set("PROJECTID", newdo.getFirstValue("ChangeToProjects", "PROJECTID"));
			r.set("OPERATION", projectOperationNameForHistory);
			historyDO.addRow(r);


			Row projectHistoryDiff = new Row("ProjectHistoryDiff");
			// Both diff rows read HISTORYID from the ProjectHistory row in historyDO, so they are
			// added only after the history row above.
			JSONObject changeJSON = ChangeODAPIUtil.getInstance().getParentChangeJSON(APIContext.getAPIRequest(), null, true);
			projectHistoryDiff.set("COLUMNNAME", "ChangeId");
			projectHistoryDiff.set("PREV_VALUE", null);
			projectHistoryDiff.set("CURRENT_VALUE", changeJSON.get("id"));
			projectHistoryDiff.set("HISTORYID", historyDO.getRow("ProjectHistory").get("HISTORYID"));
			historyDO.addRow(projectHistoryDiff);

			Row projectHistoryDiff1 = new Row("ProjectHistoryDiff");
			projectHistoryDiff1.set("COLUMNNAME", "ChangeTitle");
			projectHistoryDiff1.set("PREV_VALUE", null);
			projectHistoryDiff1.set("CURRENT_VALUE", changeJSON.get("title"));
			projectHistoryDiff1.set("HISTORYID", historyDO.getRow("ProjectHistory").get("HISTORYID"));
			historyDO.addRow(projectHistoryDiff1);

			DataAccessUtil.getInstance().add(historyDO);

		}
	}

	@Override
	public void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc,
			EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		
		
	}

	@Override
	public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception {
		
	}

	@Override
	public JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest) {
		return null;
	}

	@Override
	public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField,
			Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}

	@Override
	public JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper, JSONArray nonEditableFields) {
		return nonEditableFields;
	}
	
	@Override
	public void transformHistoryDiff(JSONArray diffArray, Row historyRow) throws Exception {
		
	}

	@Override
	public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo) {
		return null;
		
	}

	@Override
	public void transformHistoryOperation(JSONObject historyJson, Row historyRow) {
		
	}

	
	
	/**
	 * This stage defines no convenience operations, so every name yields null.
	 */
	@Override
	public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
		return null;
	}

	
	/**
	 * Works like the close stage, except that view permission is also withdrawn when the stage
	 * does not take part in the change's workflow. Every non-udf field assigned to the stage is
	 * removed whole, descriptive_fields included. A failing check is logged and treated as no
	 * permission.
	 */
	@Override
	public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj)
			throws Exception {
		LOGGER.log(Level.INFO,"Scoping Entity data for stage: implementation");
		Boolean viewPermission = false;
		try {
			viewPermission = AccessTheChange.getInstance().isUserHasSpecificPermission( (String)apiRequest.getTransientValue("NON_LOGIN_KEY"), changeId, stageJSON.optLong("id"), APIContext.getLoggedInUserId(), "view");
			if(viewPermission) {
				boolean isStageParticipating = ChangeWorkflowUtil.getInstance().isStageParticipating(changeId,stageJSON.getString("internal_name"),obj);
				if(!isStageParticipating) {
					viewPermission = false;
				}
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "No permission for stage: {0}",stageJSON.getString("internal_name"));
			LOGGER.log(Level.SEVERE,"Exception occurred at scopeEntityData() : ",e);
		}
		if(!viewPermission){
			// Field names come from the change's template for this stage, and udf-prefixed names
			// are removed from the nested udf_fields object instead of from obj.
			Long templateId = obj.optJSONObject("template").optLong("id");
			ArrayList implFields = ChangeTemplateODAPIUtil.getInstance().getTemplateStageWiseFields(stageJSON, templateId);
			Iterator fieldsItr = implFields.iterator();
			while(fieldsItr.hasNext()){
				String field = (String)fieldsItr.next();
				if(!field.startsWith("udf")){
					obj.remove(field);
				}
				else {
					JSONObject udf_fields = obj.optJSONObject("udf_fields");
					if(udf_fields != null) {
						udf_fields.remove(field);
						obj.put("udf_fields", udf_fields);
					}
				}
				
			}
		}
	}


}

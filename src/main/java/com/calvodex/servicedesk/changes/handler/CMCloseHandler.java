/*
 * Handles the close stage of a change. It turns the single and bulk close convenience operations
 * into update calls that move changes to the Close stage with a chosen status, decides
 * authorization for close-stage requests, records close-stage history, and strips close-stage
 * fields from a change the user cannot view. The handler is a lazily created singleton, and its
 * static block fetches the shared admin, access and change utility instances once. Both close
 * paths first resolve the Close stage id, then a status within that stage, and send stage, status
 * and comment as the update body.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMCloseHandler implements CMBaseHandler {

	private static CMCloseHandler closeHandler;
	private static ChangeAdminODAPIUtil chgAdminOD;
	private static AccessTheChange acChange;
	private static ChangeODAPIUtil chgODUtil;
	private static final Logger LOGGER = Logger.getLogger(CMCloseHandler.class.getName());

	static{
		// A failure in any getInstance call skips the assignments after it, so those util fields
		// stay null and only a SEVERE log records it.
		try {
			chgAdminOD = ChangeAdminODAPIUtil.getInstance();
			acChange = AccessTheChange.getInstance();
			chgODUtil = ChangeODAPIUtil.getInstance();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error getting instance of utils",ex);
		}
	}

	private CMCloseHandler(){

	}

	public static CMCloseHandler getInstance(){
		if(closeHandler == null){
			closeHandler = new CMCloseHandler();
		}
		return closeHandler;
	}

	@Override
	public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperation) throws Exception {
		APIResult apiResult = null;
		if("close_change".equals(convenienceOperation)) 
		{	
			apiResult = handlecloseChangeOperation(apiRequest);
		}
		else if("close".equals(convenienceOperation)) 
		{	
			apiResult = handleCloseChangesOperation(apiRequest);
		}
		return apiResult;
	}
	
	/**
	 * Bulk close: reads the optional "change" object, builds one update body and applies it to
	 * every id from getEntityIDs through the bulk update API. The "status" object must be present,
	 * since getJSONObject throws when it is absent; it may carry an id or only an internal name.
	 */
	private APIResult handleCloseChangesOperation(APIRequest apiRequest) throws Exception{

		// Defaults to an empty object when no "change" key is sent, so the opt lookups below fall
		// back to their defaults.
		JSONObject userInput = new JSONObject();
		if(apiRequest.inputData != null && apiRequest.inputData.getInputJSON().has("change")) {
			userInput = apiRequest.inputData.getInputJSON().getJSONObject("change");
		}
		Long[] changeIds = apiRequest.inputData.getEntityIDs();
		try {
			String comment = userInput.optString("comment",null);
			String statusName = (userInput.has("status") && userInput.getJSONObject("status").has("name")) ? (userInput.getJSONObject("status").getString("name")) : null;
			JSONObject closureCode = userInput.optJSONObject("closure_code", null);
			JSONObject closeDetails = userInput.optJSONObject("close_details", null);
			if(closeDetails != null && closeDetails.has("description") && closeDetails.getString("description").length() == 0) {
				closeDetails.remove("description");
			}

			// Takes the id of the first stage whose internal name is "Close"; that id also scopes
			// the status lookup by name.
			Long stageId = chgAdminOD.getChangeStagesFromInternalNames("Close").getJSONObject(0).getLong("id");
			Long statusId = userInput.getJSONObject("status").has("id") ? userInput.getJSONObject("status").getLong("id") : null;
			LOGGER.log(Level.INFO, "Handling Bulk Close Change Operation for Status name {0}",statusName);
			// A name is resolved only when no status id was sent, and the first matching status in
			// the Close stage is used.
			if(statusId == null) {
				statusId = chgAdminOD.getChangeStatusJsonFromInternalName(statusName, stageId).getJSONArray("change_statuses").getJSONObject(0).getLong("id");
			}
			JSONObject inputJSON = new JSONObject();
			JSONObject stage = new JSONObject().put("id", stageId);
			JSONObject status = new JSONObject().put("id", statusId);
			inputJSON.put("stage", stage);
			inputJSON.put("status", status);
			// In org.json, putting a null value removes the key, so a bulk close without a comment
			// sends no comment at all.
			inputJSON.put("comment", comment);
			if(closureCode != null) {
				inputJSON.put("closure_code", closureCode);
			}
			if(closeDetails != null) {
				inputJSON.put("close_details", closeDetails);
			}
			HashMap transientValue = new HashMap<>();
			// Attachments go inside close_details, which is created empty if the caller sent none.
			// Example: ids [101, 102] with attachments [{id:5}] sets copyAttachments, and the
			// finally block later deletes attachment 5; a single id does neither.
			if(userInput.has("attachments")) {
				if(!inputJSON.has("close_details")) {
					inputJSON.put("close_details", new JSONObject());
				}
				inputJSON.getJSONObject("close_details").put("attachments", userInput.getJSONArray("attachments"));
				if(changeIds.length > 1) {
					transientValue.put("copyAttachments", true);
				}
			}
			transientValue.put("fromChangeBulkClose", true);
			APIRequest apiRed = SDPAPIUtil.invokeBulkUpdateAPI("change", changeIds, null, inputJSON, apiRequest.userId, false, false, false, false, transientValue, false, Boolean.FALSE);
			return apiRed.result;
		}finally {
			// attachments shared across several changes are removed after the bulk update
			if(changeIds.length > 1 && userInput.has("attachments")) {
				// The finally block runs whether or not the bulk update throws, and each
				// attachment entry must carry a numeric "id".
				JSONArray attachmentsArray = userInput.getJSONArray("attachments");
				List<Long> attachments = new ArrayList<>();
				for(int i = 0 ; i < attachmentsArray.length(); i++) {
					JSONObject attachment = attachmentsArray.getJSONObject(i);
					attachments.add(attachment.getLong("id"));
				}
				AttachmentAPIUtil.getInstance().deleteHTMLAttachment(attachments);
			}
		}
		
	}
	/**
	 * Single close needs an entity id, otherwise it throws SDPAPIException 4007. Unlike the bulk
	 * path, "status" is a plain string holding the internal status name, and a missing comment
	 * becomes an empty string rather than being left out.
	 */
	private APIResult handlecloseChangeOperation(APIRequest apiRequest) throws Exception{
		Long changeId = apiRequest.inputData.getEntityId();
		if(changeId==null){
			throw new SDPAPIException(4007);
		}
		JSONObject userInput = apiRequest.inputData.getInputJSON();

		String comment = userInput.has("comment") ? (String) userInput.get("comment") : "" ;
		String statusName = userInput.getString("status");
		LOGGER.log(Level.INFO, "Handling Close Change convenience Operation for Status name {0}",statusName);
		
		Long stageId = chgAdminOD.getChangeStagesFromInternalNames("Close").getJSONObject(0).getLong("id");
		Long statusId = chgAdminOD.getChangeStatusJsonFromInternalName(statusName, stageId).getJSONArray("change_statuses").getJSONObject(0).getLong("id");
		JSONObject inputJSON = new JSONObject();
		JSONObject stage = new JSONObject();
		stage.put("id", stageId);
		JSONObject status = new JSONObject();
		status.put("id", statusId);
		inputJSON.put("stage", stage);
		inputJSON.put("status", status);
		inputJSON.put("comment", comment);

		APIRequest apiRed = SDPAPIUtil.invokeUpdateAPI("change", changeId, null , inputJSON, apiRequest.userId, false, false, false, false, null, false, Boolean.FALSE);
		return apiRed.result;
	}

	/**
	 * Relabels the ChangeHistoryDiff row matched by a COLUMNNAME criteria on "ID" to "Close code";
	 * when no row matches, the DataObject is left unchanged.
	 */
	public void modifyFilledHistoryDiffRow(DataObject newDO) throws Exception{
		Row closeRow = newDO.getRow("ChangeHistoryDiff", new Criteria(Column.getColumn("ChangeHistoryDiff", "COLUMNNAME"),"ID", 0));
		if(closeRow != null){
			closeRow.set("COLUMNNAME", "Close code");
			newDO.updateRow(closeRow);
		}
	}

	@Override
	public void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {
		chgODUtil.scopeListData(apiRequest, stageJSON, obj);
	}

	@Override
	public Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {
		// A close_change operation reached through links is decided by toAllowDirectClose alone,
		// with a null change id when no bean was passed.
		if (info.isFromLinks() && "close_change".equals(info.operationName)){
			Long changeId = changeBean != null ? changeBean.getId() : null;
			Long userId = apiRequest.userId;
			return acChange.toAllowDirectClose(userId,changeId,null);
		}else if(apiRequest.entity.getName().equals("change") && !apiRequest.operation.equals(EntityOperation.UPDATE)){
			return true;
		}
		String permissionToCheck = null;
		if(apiRequest.operation.equals(EntityOperation.GET)){
			permissionToCheck = "view";
		}
		else{
			permissionToCheck = "edit";
		}
		boolean withoutCurrentStage = false;
		return AccessTheChange.getInstance().authorizeUserOperation(stageJSON,changeBean,permissionToCheck,withoutCurrentStage);
	}

	@Override
	public void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc,
			EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		if(childEntity.getName().equals("attachment")){
			chgODUtil.addHistoryForAttachments(null, childDO, entityIDMap, operation);
		}
	}

	@Override
	public void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory,
			DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception {
		if(entityName.equals("change_descriptive_field")) {
			LOGGER.log(Level.INFO,"Adding history for change_descriptive_field");
			chgODUtil.addhistoryDiffForDescriptiveFields(differingValues, historyDO, operationName, newdo);
		}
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
	public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo)
			throws Exception {
		return null;

	}

	@Override
	public void transformHistoryOperation(JSONObject historyJson, Row historyRow) throws Exception {

	}

	/**
	 * Hides close-stage data from users without view permission on this stage. If the permission
	 * check throws, the error is logged and the user is treated as lacking permission, so the
	 * fields are still stripped.
	 */
	@Override
	public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj)
			throws Exception {
		LOGGER.log(Level.INFO,"Scoping Entity data for stage: close");
		Boolean viewPermission = false;
		try {
			viewPermission = AccessTheChange.getInstance().isUserHasSpecificPermission( (String)apiRequest.getTransientValue("NON_LOGIN_KEY"), changeId, stageJSON.optLong("id"), APIContext.getLoggedInUserId(), "view");
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"No permission for stage: {0}",stageJSON.getString("internal_name"));
			LOGGER.log(Level.SEVERE,"Exception occurred at scopedEntityData() : ",e);
		}

		if(!viewPermission){
			// The change's template decides which fields belong to this stage, and each one is
			// removed from obj in place.
			Long templateId = obj.optJSONObject("template").optLong("id");
			ArrayList closeFields = ChangeTemplateODAPIUtil.getInstance().getTemplateStageWiseFields(stageJSON, templateId);

			Iterator fieldsItr = closeFields.iterator();
			while(fieldsItr.hasNext()){
				String field = (String)fieldsItr.next();
				if(!field.startsWith("udf")){
					// descriptive_fields holds entries of several stages, so only the entries of
					// this stage are dropped, not the whole array.
					if(field.equals("descriptive_fields")) {
						JSONArray plans = obj.optJSONArray(field);

						// Walking from the end keeps the unvisited indexes stable while entries
						// are removed. Example: for stages [close, impl, close], index 2 is
						// removed, index 1 is kept and index 0 is removed, leaving only the impl
						// entry.
						if(plans != null) {
							// drop the descriptive fields belonging to this stage
							for(int index = plans.length() -1 ; index >= 0 ; index--){
								JSONObject plan = plans.getJSONObject(index);
								Long stageId = plan.getJSONObject("stage").getLong("id");
								if(stageId.equals(stageJSON.getLong("id"))){
									plans.remove(index);
								}
							}
						}
					}
					else {
						obj.remove(field);
					}
				}
				else {
					// udf-prefixed names live inside the udf_fields object; nothing happens when
					// obj has none.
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

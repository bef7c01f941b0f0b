/*
 * Applies the Planning-stage rules of the change workflow: it decides whether a user may read or
 * change change-related entities, removes fields the user may not view, writes history rows for
 * downtime, descriptive fields, attachments and request/problem associations, and serves the
 * "_addandassociate" convenience operation. It is a lazily created singleton implementing
 * CMBaseHandler. Its shared helpers cmAcc and chgODUtil are fetched once in a static block and
 * used by most methods. Several interface methods are empty or return their input unchanged.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMPlanningHandler implements CMBaseHandler{
	
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static CMPlanningHandler planningHandler = null;

	private static AccessTheChange cmAcc = null;

	private static ChangeODAPIUtil chgODUtil = null;

	private static final Logger LOGGER = Logger.getLogger(CMPlanningHandler.class.getName());
	
	static {
		// Runs once at class load; a failure is only logged, so the helper fields can remain null
		// for the class's lifetime.
		try {
			cmAcc = AccessTheChange.getInstance();
			chgODUtil = ChangeODAPIUtil.getInstance();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error getting instance of utils: {0}", ex.getMessage());
		}
	}
	
	private CMPlanningHandler() {
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static CMPlanningHandler getInstance() {
		if (planningHandler == null) {
			planningHandler = new CMPlanningHandler();
		}
		return planningHandler;
	}

	/**
	 * Delegates list scoping entirely to the shared ChangeODAPIUtil.
	 */
	@Override
	public void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {
		chgODUtil.scopeListData(apiRequest, stageJSON, obj);
	}

	/**
	 * Stage checks run for every entity other than "change" and for updates of the change itself.
	 * Downtime and association entities then get their own rules, which can overturn the earlier
	 * result.
	 */
	@Override
	public Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff,
			EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {
		LOGGER.log(Level.INFO, "Planning Stage isAuthorized() called.");

		boolean isAuthorized = true;

		// check stage access
		if (!apiRequest.entity.getName().equals("change") || apiRequest.operation.equals(EntityOperation.UPDATE)) {
			// Single-record calls require Planning to take part in this change's workflow, except
			// for change_downtime; otherwise the request fails with error code 4002.
			if (!info.isGetList) {
				Long changeId = ChangeODAPIUtil.getInstance().getChangeId(apiRequest);

				boolean isStageParticipating = ChangeWorkflowUtil.getInstance().isStageParticipating(changeId, "Planning");
				if (!isStageParticipating && !apiRequest.entity.getName().equals("change_downtime")) {
					throw new SDPAPIException(
							SDPAPIUtil.getI18NString("stage.status.operation.notallowed",
									new Object[] { SDPAPIUtil.getI18NString("sdp.admin.change.stage") }),
							4002);
				}
			}

			// GET needs "view" permission; every other operation needs "edit".
			String permissionToCheck = null;
			if (apiRequest.operation.equals(EntityOperation.GET)) {
				permissionToCheck = "view";
			} else {
				permissionToCheck = "edit";
			}

			boolean withoutCurrentStage = false;
			isAuthorized = AccessTheChange.getInstance().authorizeUserOperation(stageJSON, changeBean, permissionToCheck, withoutCurrentStage);
		}
		String entityName = apiRequest.entity.getName();
		// For downtime, a SCHEDULED time type sets SKIP_RELEASE_AUTH and returns the result
		// unchanged. Otherwise an authorized caller is still refused for ACTUAL downtime, for list
		// calls outside Planning, for non-GET calls once Planning is crossed, or for any
		// convenience operation.
		if(apiRequest.entity.getName().equals("change_downtime")) {
			String downtime_timetype=(String) apiRequest.getTransientValue("DOWNTIME_TIMETYPE");
			if("SCHEDULED".equals(downtime_timetype)){
				apiRequest.setTransientValue("SKIP_RELEASE_AUTH", "true");
				return isAuthorized;
			}
			if(isAuthorized) {
				if("ACTUAL".equals(downtime_timetype)){
					isAuthorized=false;
				}
				// The cast unboxes the transient value, so IS_GET_LIST_OPERATION must be set for
				// downtime requests. A list call passes only with an input "stage" equal to
				// Planning, ignoring case: "planning" keeps access, while "Release" or a missing
				// stage denies it.
				if((boolean)apiRequest.getTransientValue("IS_GET_LIST_OPERATION")) {
					JSONObject inputJSON = apiRequest.inputData.getInputJSON();
					LOGGER.log(Level.INFO, "In get input JSON: {0}", inputJSON);
					if(inputJSON != null && !inputJSON.isNull("stage")) {
						String stageName = inputJSON.getString("stage");
						if(!"Planning".equalsIgnoreCase(stageName)) {
							isAuthorized=false;
						}
					}
					else {
						isAuthorized=false;
					}
				}
				boolean isStageCrossed=cmAcc.isStageCrossed(changeBean, "Planning");
				String convenienceoperationName = apiRequest.convenienceOperationName;
				if ((!apiRequest.operation.equals(EntityOperation.GET) && isStageCrossed) || convenienceoperationName!=null) {
					isAuthorized=false;
				}
			}
		}
		// ADD or DELETE on request or problem associations replaces any earlier result with an
		// edit check that passes true for withoutCurrentStage.
		if (Arrays.asList(new String[] { "request_caused_by_change", "request_initiated_change",
				"change_problem_association" }).contains(entityName) && (apiRequest.operation.equals(EntityOperation.ADD)
				|| apiRequest.operation.equals(EntityOperation.DELETE))) {
			isAuthorized = cmAcc.authorizeUserOperation(stageJSON, changeBean, "edit", true);
		}
		return isAuthorized;
	}

	/**
	 * Only "_addandassociate" is handled; any other name returns null.
	 */
	@Override
	public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
		APIResult apiResult = null;
		LOGGER.log(Level.INFO, "Handling Convenience Operation: {0}", convenienceOperatiton);
		if ("_addandassociate".equals(convenienceOperatiton)) {
			apiResult = handleChangeAddAndAssociate(apiRequest);
		}

		return apiResult;
	}

	@Override
	public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj) throws Exception {
		LOGGER.log(Level.INFO, "Scoping Entity data for stage: planning");
		
		// Stays false unless the permission lookup succeeds. An exception after the first lookup
		// leaves whatever value was last assigned.
		Boolean viewPermission = false;
		// Names added here are passed to removeFields. They are filled only when the user can view
		// this stage, the stage does not take part in the change, and the Release stage is both
		// viewable and participating.
		ArrayList madatoryFields = new ArrayList();
		try 
		{
			viewPermission = cmAcc.isUserHasSpecificPermission((String)apiRequest.getTransientValue("NON_LOGIN_KEY"), changeId, (Long)stageJSON.optLong("id"), APIContext.getLoggedInUserId(), "view");
			if(viewPermission && !ChangeWorkflowUtil.getInstance().isStageParticipating(changeId, stageJSON.getString("internal_name"), obj))
			{
				viewPermission = false;
				Boolean releaseViewPermission = cmAcc.isUserHasSpecificPermission(null, changeId, AccessTheChange.getInstance().getStageId("Release"), APIContext.getLoggedInUserId(), "view");
				if(releaseViewPermission)
				{
					if(ChangeWorkflowUtil.getInstance().isStageParticipating(changeId, "Release", obj))
					{
						madatoryFields.add("release_scheduled_start");
						madatoryFields.add("release_scheduled_end");
					}
				}
			}
		} 
		catch (Exception  e) 
		{
			LOGGER.log(Level.SEVERE, "No permission for stage: {0}",stageJSON.getString("internal_name"));
			LOGGER.log(Level.SEVERE, "Exception occurred at scopeEntityData() : ", e);	
		}
		// Fields are removed when view permission is missing or the stage is not participating.
		if(!viewPermission)
		{
			chgODUtil.removeFields(stageJSON, obj, madatoryFields); // updates the mandatory and non mandatory fields
		}
	}

	/**
	 * Only attachment children produce history; they go to addHistoryForAttachments with a null
	 * first argument.
	 */
	@Override
	public void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception 
	{
		if(childEntity.getName().equals("attachment"))
		{
			chgODUtil.addHistoryForAttachments(null,childDO,entityIDMap,operation);
		}	
	}

	@Override
	public void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory, DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception 
	{
		// For downtime, UPDATE and DELETE copy the downtime description into the ChangeHistory
		// row. The diff rows are then added and the history object is persisted here.
		if(entityName.equals("change_downtime"))
		{
			LOGGER.log(Level.INFO, "Adding History for downtime");
			if(operationNameForHistory.equals("UPDATE") || operationNameForHistory.equals("DELETE")) {
				historyDO.getRow("ChangeHistory").set("DESCRIPTION",newdo.getFirstValue("Change_DownTimeDetails", "DESCRIPTION"));
			}
			addhistoryDiffForDowntime( differingValues,  historyDO,  operationNameForHistory);
			DataAccessUtil.getInstance().add(historyDO);
		}
		else if(entityName.equals("change_descriptive_field")) 
		{
			LOGGER.log(Level.INFO, "Adding history for change_descriptive_field");
			chgODUtil.addhistoryDiffForDescriptiveFields(differingValues , historyDO, operationName, newdo);
		}
		
	}

	@Override
	public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception {
		
	}

	/**
	 * No custom attributes are supplied for meta-info fields.
	 */
	@Override
	public JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest) {

		return null;
	}

	/**
	 * Allowed-value criteria are returned unchanged.
	 */
	@Override
	public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

		return baseCrit;
	}

	/**
	 * Non-editable fields are returned unchanged.
	 */
	@Override
	public JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper, JSONArray nonEditableFields) {

		return nonEditableFields;
	}

	@Override
	public void transformHistoryDiff(JSONArray diffArray, Row historyRow) throws Exception {

	}

	/**
	 * Returns null instead of a filtered diff list.
	 */
	@Override
	public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo) {

		return null;
	}

	@Override
	public void transformHistoryOperation(JSONObject historyJson, Row historyRow) {

	}
	/**
	 * DELETE records a single DT_DESC_DEL row with no old or new value. Other operations record
	 * only the six mapped downtime columns, because skipExtras is true.
	 */
	public void addhistoryDiffForDowntime(List<FieldDiff> differingValues, DataObject  historyDO, String operationName) throws Exception
	{
		if(operationName.equals("DELETE"))
		{
			ChangeODAPIUtil.getInstance().addHistoryDiffRow("DT_DESC_DEL", null, null, historyDO);
			
		}
		else {
			HashMap<String , String> downTimeFields= new HashMap<String , String>();
			downTimeFields.put("DESCRIPTION","DT_DESC");
			downTimeFields.put("TYPEID","DT_TYPE");
			downTimeFields.put("STARTTIME","DT_STARTTIME");
			downTimeFields.put("ENDTIME","DT_ENDTIME");
			downTimeFields.put("ACTUALSTARTTIME","DT_ACTUALSTARTTIME");
			downTimeFields.put("ACTUALENDTIME","DT_ACTUALENDTIME");
			addHistoryDiffRows( downTimeFields,differingValues,historyDO,true);
		}
	}
		
	/**
	 * Writes one ATTACH or DETACH history row for a request or problem association and persists
	 * it. With fromAssocEntity set, the change id comes from the bean's "change" object and the
	 * navigation parent is the recorded value.
	 */
	public void addHistoryForAssociations(APIRequest apiRequest,boolean isAssociation,boolean fromAssocEntity) throws Exception
	{
		LOGGER.log(Level.INFO, "Adding History for Associations");
		JSONObject inputBean = apiRequest.inputData.getCurrentBeanObject();
		Long parentId = apiRequest.navigationInfo.getParentId();
		Long changeId = fromAssocEntity ? inputBean.getJSONObject("change").getLong("id"): parentId;
		Long userId =  apiRequest.userId ;
		String operation = isAssociation ? "ATTACH" : "DETACH";
		DataObject historyDO = chgODUtil.initializeHistoryDO(changeId, userId, operation,null );
		
		String columnName = null;
		String keyName = null;
		Object currValue = parentId;
		// Maps the entity to a history column and a bean key. For any other entity name, both stay
		// null.
		switch (apiRequest.entity.getName()) {
		case "request_initiated_change":
		case "request_caused_by_change":
			columnName = "Incident";
			keyName = "request";
			break;
		case "change_problem_association":
			columnName = "Problem";
			keyName = "problem";
			break;
		default:
			break;
		}
		// From the change side, the recorded value is the linked record's id. For example,
		// request_initiated_change reads inputBean.request.id.
		if(!fromAssocEntity) {
			currValue = inputBean.getJSONObject(keyName).getLong("id");
		}
		LOGGER.log(Level.INFO, "Column Name for association: {0}", columnName);
		// Records no old value, only the current one.
		ChangeODAPIUtil.getInstance().addHistoryDiffRow(columnName, null, currValue, historyDO);
		DataAccessUtil.getInstance().add(historyDO);
		
	}
	
	/**
	 * 1. pass the field name maps
	 * 2. pass the differencing values from update
	 * 3. pass whether to include other fields or not ( for transforms) 
	 * @throws Exception 
	 */
	
	private void addHistoryDiffRows(Map<String,String> fieldNameMappings,List<FieldDiff> differingValues, DataObject historyDO,boolean skipExtras) throws Exception
	{
		// Each differing field is renamed through the mapping. Unmapped fields keep their own
		// name, or are skipped when skipExtras is true.
		FieldDiff f=null;
		
		for(int i=0;i<differingValues.size();i++)
		{
			f= differingValues.get(i);
			String fieldName=f.getFieldOrColName(); //receives the internal name
			if(fieldNameMappings.containsKey(fieldName)) {
				fieldName=fieldNameMappings.get(fieldName);
			}
			else if(skipExtras) {
				continue;
			}
			Object newValue= f.getNewValue();
			// A row is written only if the old or new value is neither Java null nor
			// JSONObject.NULL. For example, STARTTIME going from null to 5000 yields a
			// DT_STARTTIME row, while null to null yields none.
			if( ((f.getOldValue()!=null && f.getOldValue()!=JSONObject.NULL) || (newValue!=null && newValue!=JSONObject.NULL)))
			{
				ChangeODAPIUtil.getInstance().addHistoryDiffRow(fieldName, f.getOldValue(), f.getNewValue(), historyDO);
			}
		}
	}
	/**
	 * Creates a change from the "change" input, then tries to link it to the request whose id is
	 * in "associate_to". The change stays created even if linking fails or is not allowed.
	 */
	private APIResult handleChangeAddAndAssociate(APIRequest apiRequest) throws Exception
	{
		JSONObject changeInput = apiRequest.inputData.getInputJSON().getJSONObject("change");
		JSONObject associationEntityData = apiRequest.inputData.getInputJSON().getJSONObject("associate_to");
		// The value is read but not used; getString throws if "entity" is absent.
		associationEntityData.getString("entity");
		Long entityId = associationEntityData.getLong("id");
		APIRequest addChange = SDPAPIUtil.invokeAddAPI("change", null,changeInput, apiRequest.userId, false, false, false,false,null,false,Boolean.TRUE);
		// A failed change creation returns that result directly, and no association is attempted.
		if(addChange.er.getFinalStatus() == MessageType.FAILED)
		{
			return addChange.result;
		}
		
		Long changeId = addChange.er.getResultJSON(EntityOperation.ADD).getJSONObject("change").getLong("id");
		EntityMessages changeAddedMsg =  new EntityMessages(changeId);
		changeAddedMsg.addMessageInEnglish(MessageType.SUCCESS, SDPAPIUtil.getI18NString("api.added.success",new String[] { "Change"})); //Change added successfully
		
		
		
		APIRequest associateChangeApi =null;
		EntityOrRelationshipResponse  er = new EntityOrRelationshipResponse("request_initiated_change");
		APIResult result = new APIResult(er);
		EntityMessages associationMsg = new EntityMessages();
		// Association is attempted only for users holding the ModifyRequests role. It posts to the
		// request's request_initiated_change path with the internalRequestInitiatedChange
		// transient flag.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests"))
		{
			JSONObject associateChangeInput = new JSONObject().put("change", new JSONObject().put("id",changeId.toString()));
			 
			HashMap transientValue = new HashMap();
			transientValue.put("internalRequestInitiatedChange",true);
			associateChangeApi = SDPAPIUtil.invokeAddAPI("request_initiated_change", "/requests/"+entityId+"/request_initiated_change",associateChangeInput, apiRequest.userId, false, false, false,false,transientValue,false,Boolean.TRUE);
			
		}
		if(associateChangeApi != null)
		{
			
		
			if(associateChangeApi.er.getFinalStatus() == MessageType.FAILED)
			{
				// The failure reason is the text of the first message in the first message group
				// of the association response.
				String msgJSON = associateChangeApi.er.getMessages().get(0).getMessages().get(0).getMessageJSON().getString("message");
				associationMsg.addMessageInEnglish(MessageType.FAILED, SDPAPIUtil.getI18NString("sdp.change.associate.request.new.failed",new String[] {msgJSON}));
			} 
			else 
			{
				associationMsg.addMessageInEnglish(MessageType.SUCCESS, SDPAPIUtil.getI18NString("sdp.project.executeaction.chgassociation.lvname")); 
			}
			result.er.addMessages(associationMsg);
			associateChangeApi.result = result;
			associateChangeApi.result.er.addMessages(changeAddedMsg);
			// The response data is the association call's data. Both the association message and
			// the change-added message are attached.
			associateChangeApi.result.er.setData((JSONObject) associateChangeApi.er.getData());
			return associateChangeApi.result;
		}
		else
		{
			// Without the role, a failure message carrying the unauthorized text is returned along
			// with the change-added message.
			associationMsg.addMessageInEnglish(MessageType.FAILED, SDPAPIUtil.getI18NString("sdp.change.associate.request.new.failed",new String[] {SDPAPIUtil.getI18NString("sdp.api.unauthorized")}));
			result.er.addMessages(associationMsg);
			result.er.addMessages(changeAddedMsg);
			return result;
		}
		
	}
}

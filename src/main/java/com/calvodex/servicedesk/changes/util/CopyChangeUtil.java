/*
 * Creates a new change as a copy of an existing one, going through the v3 API layer.
 * handleCopyChange reads the source change as the system user and rejects it if it is trashed or
 * the caller is not associated with it. It then decides which stage fields to copy, taken either
 * from the request's "copy_fields" input or from a default set built by getcopyChangeFields. It
 * builds an ADD request from a filtered copy of the source JSON and attaches downtimes as
 * sub-requests. After a successful add, it copies attachment files, approval levels and tasks onto
 * the new change id. JSON objects passed by reference carry shared state between steps: attachObj
 * and attachmentFieldsObj collect records of the old attachments before the add, and
 * copyAttachFilesToNewPath uses them after it. Any exception becomes a failure message on the
 * returned result rather than propagating.
 */
package com.calvodex.servicedesk.changes.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CopyChangeUtil {
    /**
     * Created lazily on the first getInstance call; every later call returns the same object.
     */
    private static CopyChangeUtil copychgUtil = null;

    /**
     * Private, so instances come only from getInstance.
     */
    private CopyChangeUtil(){}

    /**
     * Assigned once in the static block below; if ChangeAdminODAPIUtil.getInstance throws, the
     * error is logged and this stays null. copyDowntimeAsSubRequests reads the Planning stage
     * through it.
     */
    private static ChangeAdminODAPIUtil chgAdminODUtil;

    private static final Logger LOGGER = Logger.getLogger(CopyChangeUtil.class.getName());

    static{
        try{
            chgAdminODUtil = ChangeAdminODAPIUtil.getInstance();

        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Error getting instance of utils",ex.getMessage());
        }
    }

    /**
     * Builds the instance on the first call and returns that same instance afterwards.
     */
    public static CopyChangeUtil getInstance(){
        if(copychgUtil == null){
            copychgUtil = new CopyChangeUtil();
        }
        return copychgUtil;
    }

    /**
     * apiRequest.entityId is the source change id and apiRequest.entity is the change entity used
     * to build the ADD request. The returned result wraps either the handler's response for the
     * ADD or the initial empty response, with failure messages added if anything threw. Internal
     * fields of the change entity are removed from it before returning.
     */
    public APIResult handleCopyChange(APIRequest apiRequest){

        Long oldChangeID = apiRequest.entityId;
        Entity changeEntity = apiRequest.entity;
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("change");
        JSONObject inputData = null;
        try {

            // The source change is read with the system user id; the caller's own access is
            // checked separately just below, so a caller without rights still gets error 4002 here
            // rather than a read failure.
            APIRequest request = SDPAPIUtil.invokeGetAPI("change", oldChangeID, null, ServiceDeskUtil.getInstance().getSystemUser(),true,true,false,null);

            JSONObject oldChange = (JSONObject) request.er.getData();
            // A trashed change has a non-null deleted_time and is refused with code 4001. A
            // missing deleted_time key also counts as null, so the copy proceeds.
            if(!oldChange.isNull("deleted_time")){
                throw new SDPAPIException("change.copy.error.trashedchange",4001);
            }

            if(!AccessTheChange.getInstance().isUserAssociatedToChange(oldChangeID, apiRequest.userId)){
                throw new SDPAPIException("sdp.api.unauthorized",4002);
            }

            // With a request body, its "copy_fields" object must hold one array per stage plus a
            // "change" object of field values; getJSONObject throws if it is absent, which ends in
            // a failure message. Without a body, the default selection from getcopyChangeFields is
            // used instead.
            JSONObject userFields = apiRequest.inputData.getInputJSON()!=null ? apiRequest.inputData.getInputJSON().getJSONObject("copy_fields") : getcopyChangeFields(oldChange);
            // Runs before any stage array is read, so stages outside a workflow-driven stage set
            // are already emptied when the tasks, approvals, UDFs and attachments below are worked
            // out.
            checkAndApplyStageRestriction(userFields,oldChange);
            JSONObject change = userFields.getJSONObject("change");

            // Checked only for explicit input. The default selection lists approval_level in every
            // stage and may carry workflow, so it is never rejected here.
            if(apiRequest.inputData.getInputJSON()!=null && getTaskAndApproval(userFields,"approval").size()>0 && change.optJSONObject("workflow")!=null){
                throw new SDPAPIException(4001,"workflow");
                // Approvals and workflow cannot be used together for a change
            }

            // Compares ids with !=; getLong throws if the given template object has no id, which
            // also ends as a failure message.
            if ((change.has("template")) && (change.getJSONObject("template").getLong("id") != oldChange.getJSONObject("template").getLong("id"))) {
                throw new SDPAPIException(4001, "template");
                //Template cannot be changed while copying
            }

            Long templateId = oldChange.getJSONObject("template").getLong("id");
            // As used below, these properties hold "STAGE_WISE_FIELDS", a map from stage name to a
            // list of field names, and "FIELDS", the set of field names on the template. The same
            // map is also handed to the add request as a transient value.
            HashMap templateProperties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateId);

            HashMap stage_wise_fields = (HashMap) templateProperties.get("STAGE_WISE_FIELDS");

            // The keys of the user's change object decide which top-level keys of the source
            // change are carried into the new one.
            ArrayList<String> fieldsToCopy = new ArrayList<String>(change.keySet());
            // UDF names that belong to template stages the user did not select; these are stripped
            // later.
            Set<String> udf = getUDFFieldsTobeRemovedForCopyChange(stage_wise_fields,userFields);
            // Module names whose descriptions are selected, such as "roll_out_plan" or
            // "review_details", with the ".description" suffix removed.
            Set<String> descriptiveFields = getDescriptionAndAttachmentsForCopyChange(userFields,"description",change);
            // Module names whose attachments are copied; "change" stands for the change's own
            // attachments.
            Set<String> attachmentFields = getDescriptionAndAttachmentsForCopyChange(userFields,"attachments",change);
            // Names of the stages whose arrays contain "tasks"; only tasks in these stages are
            // copied after the add.
            ArrayList<String> taskStages = getTaskAndApproval(userFields,"tasks");
            // A plan the source change's template lacks is null in the change read: there is nothing of it to copy.
            descriptiveFields.removeIf(module -> !"change".equals(module) && oldChange.isNull(module));
            attachmentFields.removeIf(module -> !"change".equals(module) && oldChange.isNull(module));

            // Adding the plan names makes the JSON copy below also take those plan objects from
            // the source.
            fieldsToCopy.addAll(descriptiveFields);
            String[] fieldsToAdd=fieldsToCopy.toArray(new String[0]);

            // Must run before the copy below. User values overwrite source values in oldChange,
            // and the source attachments are emptied when submission attachments are not selected.
            updateTheChangeFields(oldChange,change,userFields);

            // The org.json name-list constructor copies only the listed keys that exist in
            // oldChange; names with no value there are skipped.
            inputData = new JSONObject(oldChange, fieldsToAdd);
            Set fieldsList  = (HashSet) templateProperties.get("FIELDS");
            JSONObject udfValues = inputData.optJSONObject("udf_fields");

            // Example: template FIELDS {udf_char1, udf_date1} and copied values {udf_char1,
            // udf_date1, udf_long2}. Explicit input removes only udf_long2; the default copy
            // removes udf_long2 and udf_date1.
            if(udfValues!=null){
                ArrayList<String> fieldsToRemove = new ArrayList<>();
                // The per-key scan runs only when at least one copied UDF is missing from the
                // template.
                if (!fieldsList.containsAll(udfValues.keySet())) {
                    for (String udfValue : udfValues.keySet()) {
                        if (!fieldsList.contains(udfValue)) {
                            fieldsToRemove.add(udfValue);
                        }
                    }
                }
                // UDF date fields that exist on the template are dropped only for the default
                // copy, i.e. when the request had no body.
                if(apiRequest.inputData.getInputJSON()==null){
                    for (String udfValue : udfValues.keySet()) {
                        if (fieldsList.contains(udfValue) && udfValue.toLowerCase().startsWith("udf_date")) {
                            fieldsToRemove.add(udfValue);
                        }
                    }
                }

                // Removal happens after both scans, so the keySet is not modified while it is
                // being iterated.
                for (String field : fieldsToRemove) {
                    inputData.optJSONObject("udf_fields").remove(field);
                }
            }


            // The change object must carry an attachments array, otherwise getJSONArray throws.
            // copyAttachJSONToInputData reads this array for the "change" module and then replaces
            // it with an empty one.
            inputData.put("attachments", change.getJSONArray("attachments"));

            // A default comment is set only when the copied data brings none.
            if(!inputData.has("comment")) inputData.put("comment","The above stage/status is set as part of copy Change process");
            // Roles are copied only when the user's change object names "roles".
            if(fieldsToCopy.contains("roles")){
                getRolesForCopyChange(inputData);
            }

            // The Submission list lets removeFieldsForCopyChange keep Submission-stage date UDFs;
            // stage_wise_fields must contain a "Submission" entry for that step.
            ArrayList<String> submissionStageUdfFields = (ArrayList<String>) stage_wise_fields.get("Submission");
            removeFieldsForCopyChange(inputData,udf,descriptiveFields,submissionStageUdfFields);


            // attachObj maps each module name to new attachment records holding old_attachment_id.
            // The add then runs with empty attachment arrays, and the files are linked after it
            // succeeds.
            JSONObject attachObj = new JSONObject();
            ArrayList<String> entitiesForAttach = new ArrayList<String>(attachmentFields);
            HashMap<String, String> attachKeyToPathMap = copyAttachJSONToInputData(oldChange, inputData, entitiesForAttach, attachObj);

            APIRequest copyRequest = APIRequest.getInstance(InputData.getInputDataForCustomOperation(inputData,changeEntity, null),null,false,EntityOperation.ADD,false,ServiceDeskUtil.getInstance().getSystemUser());
            copyRequest.beginNewTxn = false;
            copyRequest.userId = ServiceDeskUtil.getInstance().getSystemUser();
            // Transient values pass the source id, the original caller and the loaded template
            // properties to the handler. The properties are keyed by template id, e.g.
            // "change_template_5" for template 5.
            copyRequest.setTransientValue("COPY_CHANGE",oldChangeID);
            copyRequest.setTransientValue("ORG_USER_ID",apiRequest.userId);
            copyRequest.setTransientValue("change_template_" + templateId, templateProperties);

            // Downtimes are copied only when the Planning array contains "downtime" (any case),
            // and at most once because of the break.
            JSONArray planningStageFields = userFields.optJSONArray("Planning");
            for(int i=0;planningStageFields!=null && i<planningStageFields.length();++i){
                if(planningStageFields.optString(i).equalsIgnoreCase("downtime")){
                    copyDowntimeAsSubRequests(oldChangeID,changeEntity, copyRequest,oldChange);
                    break;
                }
            }
            JSONObject attachmentFieldsObj = new JSONObject();
            JSONArray uatStageFields = userFields .optJSONArray("UAT") ;

            // The UAT test plan is copied only when the UAT array contains "uat_testplan". This
            // runs after copyAttachJSONToInputData, so the field names it adds to
            // entitiesForAttach do not pass through that method.
            for(int i=0;uatStageFields!=null && i<uatStageFields.length();++i){
                if(uatStageFields.optString(i).equalsIgnoreCase("uat_testplan")){
                    attachKeyToPathMap.putAll(copyAttachmentFieldsAsSubRequests(oldChangeID, attachmentFieldsObj, entitiesForAttach, attachObj, oldChange));
                    // uat_testplan joins attachmentFields only when the source had that field with
                    // attachments, so copyAttachFilesToNewPath has a field JSON to work from.
                    if(!attachmentFieldsObj.isNull("uat_testplan")) attachmentFields.add("uat_testplan");
                    break;
                }
            }

            EntityHandler handler = (EntityHandler) changeEntity.getHandlerInstance();
            // The handler executes the ADD together with any downtime sub-requests attached above.
            // Its response replaces er.
            handler.handleAPICall(copyRequest);
            er = copyRequest.result.er;

            // Attachments, approvals and tasks are copied only after the new change exists; on a
            // failed add, er already carries the failure and none of them are copied.
            if (er.getFinalStatus() == MessageType.SUCCESS) {
                JSONObject resultJSON = er.getResultJSON(EntityOperation.GET).getJSONObject("change");
                Long newChangeID = resultJSON.getLong("id");

                HashMap<String,Object> transObj = new HashMap<>();
                transObj.put("COPY_CHANGE",oldChangeID);
                transObj.put("PARENT_CHANGE_JSON",resultJSON);
                // Set just before the post-add copies and removed in finally, so the flag is
                // cleared on success, on failure and on exception alike.
                MDHThreadLocal.setAdditionalInfo("FROM_COPY_CHANGE",true);
                // Files are linked under apiRequest.userId, the caller, while the add itself ran
                // as the system user.
                copyAttachFilesToNewPath(attachmentFields, resultJSON, attachmentFieldsObj, attachObj,apiRequest.userId,oldChange );

                // isNull is true for a missing or JSON-null workflow. Approval levels are copied
                // only when the new change has no workflow.
                if(inputData.isNull("workflow")){
                    ArrayList<String> approvals = getTaskAndApproval(userFields,"approval");
                    JSONArray stage_IDs = new JSONArray();
                    for(String t: approvals){
                        // Stage names such as "Approval" become stage ids, which copyApprovalStage
                        // uses in its list search.
                        stage_IDs.put(ChangeAdminUtil.getInstance().getStageId(t));
                    }
                    copyApprovalStage(newChangeID, oldChangeID, copyRequest.userId,transObj, stage_IDs);
                }
                // Tasks are copied after approvals, using the new change JSON from the add
                // response.
                copyTasks(oldChangeID,newChangeID,oldChange, resultJSON, taskStages);
            }

        } catch (Exception ex) {
            // Any exception, including an SDPAPIException from the checks above, is added as a
            // failure message to whichever response er holds at that point.
            EntityMessages em = new EntityMessages();
            em.addFailure(ex);
            er.addMessages(em);
        }finally {
            MDHThreadLocal.removeAdditionalInfo("FROM_COPY_CHANGE");
        }
        APIResult apiResult = new APIResult(er);
        apiResult.removeInternalFields(changeEntity);
        return apiResult;
    }

    /**
     * Builds the selection used when the request has no body. Each stage name maps to an array of
     * every selectable item for that stage, and "change" maps to the source values of default
     * fields that the template supports.
     */
    private JSONObject getcopyChangeFields(JSONObject changeObject) throws Exception {
        String[][] fields = {
                {"changefields","change_roles","submission.attachments","udf_fields", "approval_level","tasks"}, //Change Fields, Attachments, Roles, UDF Fields for Submission Stage,
                {"impact_details","roll_out_plan","back_out_plan","checklist","downtime","udf_fields", "approval_level","tasks"}, // Planning
                {"udf_fields", "approval_level","tasks"}, // Approval
                {"uat_description","uat_testplan","udf_fields", "approval_level","tasks"}, // UAT
                {"udf_fields", "approval_level","tasks"}, // Implementation
                {"review_details.description","review_details.attachments","udf_fields", "approval_level","tasks"}, // Review
                {"release_description","udf_fields", "approval_level","tasks"}, // Release
                {"close_details.description","close_details.attachments","udf_fields", "approval_level","tasks"} //Close
        };
        // Matched to the fields rows by index: stages[i] gets fields[i], so the two arrays must
        // stay the same length and order.
        String[] stages = {
                "Submission",
                "Planning",
                "Approval",
                "UAT",
                "Implementation",
                "Review",
                "Release",
                "Close"
        };

        JSONObject userFields = new JSONObject();

        for(int i=0;i< stages.length;i++){
            JSONArray jsonArray = new JSONArray();

            for(String field: fields[i]){
                jsonArray.put(field);
            }

            userFields.put(stages[i],jsonArray);
        }

        Long templateId = changeObject.getJSONObject("template").getLong("id");

        HashMap templateProperties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateId);
        Set fieldsList  = (HashSet) templateProperties.get("FIELDS");

        String[] defaultFields = {"title","description","attachments","change_type","priority","urgency","impact","risk","category","subcategory","item","site","group","assets","services","workflow","template","reason_for_change","change_requester","change_manager","change_owner","roles"};
        // udf_fields is always copied. Each default field is copied only if the template's FIELDS
        // set contains it; for example, "risk" is left out when the template lacks it.
        ArrayList<String> fieldsToAddList = new ArrayList<>(Collections.singleton("udf_fields"));
        for(String field : defaultFields){
            if(fieldsList.contains(field)) {
                fieldsToAddList.add(field);
            }
        }
        String[] fieldsToAdd=fieldsToAddList.toArray(new String[0]);

        // Keys with no value in the source are skipped by this constructor, so the "change" object
        // holds only fields the source actually has.
        JSONObject newChangeObject = new JSONObject(changeObject, fieldsToAdd);

        userFields.put("change",newChangeObject);
        return userFields;
    }


    /**
     * Lists the source change's UAT attachment fields filtered to uat_testplan. For each field
     * that has attachments, it fetches the full field, adds its internal name to
     * entitiesForAttach, stores the field JSON in attachmentFieldObj and stores new attachment
     * records in attachObj. All three arguments are filled in place.
     */
    private HashMap<String,String> copyAttachmentFieldsAsSubRequests(Long changeID, JSONObject attachmentFieldObj, ArrayList<String> entitiesForAttach, JSONObject attachObj, JSONObject oldChange) throws Exception {
        String[] stagesWithAttFields = {"UAT"};
        String urlPath = "/changes/"+changeID+"/attachment_fields";
        HashMap<String,String> attachKeyToPathMap = new HashMap<>();

        for(String stage:stagesWithAttFields){

            JSONArray searchCriteria = new JSONArray();
            // Restricts the list to the stage's id; for UAT a second criterion narrows it to the
            // uat_testplan field.
            searchCriteria.put(new JSONObject().put("field","stage").put("condition","is").put("value",ChangeAdminUtil.getInstance().getStageId(stage)).put("logical_operator","AND"));
            if(stage.equals("UAT")) searchCriteria.put(new JSONObject().put("field","internal_name").put("condition","is").put("values","uat_testplan").put("logical_operator","AND"));

            // The list asks only for name, internal_name and has_attachments; the attachments
            // themselves are fetched per field below.
            JSONArray fieldsRequired = new JSONArray().put("name").put("internal_name").put("has_attachments");
            JSONObject listInfo = new JSONObject().put("search_criteria",searchCriteria).put("fields_required",fieldsRequired);
            JSONObject input = new JSONObject().put("list_info",listInfo);

            URIParseResult uriContext = EntityLocator.getURIParseResult(urlPath);
            NavigationInfo navInfo = uriContext.navigationInfo;
            String firstTokenInPath = uriContext.firstTokenInPath;
            HashMap transientValue = new HashMap<>();
            // Hands the source change JSON to the list call as PARENT_CHANGE_JSON.
            transientValue.put("PARENT_CHANGE_JSON",oldChange);

            APIRequest oldRequest = SDPAPIUtil.invokeListAPICall("change_attachment_field", input, navInfo, urlPath, firstTokenInPath, ServiceDeskUtil.getInstance().getSystemUser(), true,false,null,null,transientValue,true);
            JSONObject resultAttJSON = oldRequest.er.getResultJSON(EntityOperation.GET);

            for(Object attField: resultAttJSON.getJSONArray("attachment_fields")){
                JSONObject oldFieldJSON = (JSONObject) attField;
                // Fields without attachments are skipped, so no entry is recorded for them
                // anywhere.
                if(oldFieldJSON.getBoolean("has_attachments")){
                    navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                    // A second call, by field id, returns the field with its attachments array,
                    // which the list did not request.
                    APIRequest oldAttRequest = SDPAPIUtil.invokeAPICall("change_attachment_field",oldFieldJSON.getLong("id"),EntityOperation.GET, listInfo , navInfo, null,false,null,false, null);
                    JSONObject oldAttJSON = oldAttRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("attachment_field");

                    String attachField = oldAttJSON.getString("internal_name");
                    entitiesForAttach.add(attachField);
                    JSONArray newAttachArray = getAttachJSONArrayForCopyChange(oldAttJSON.optJSONArray("attachments"),attachField);

                    attachmentFieldObj.put(attachField,oldAttJSON);
                    attachObj.put(attachField, newAttachArray);
                }
            }

        }
        return attachKeyToPathMap;
    }

    /**
     * Maps INTERNAL_NAME to ID for every attachment-field row of the given change. If two rows
     * share an internal name, the later row wins. SQL and query-construction errors are rethrown
     * unchecked.
     */
    private HashMap<String, Long> getAttachmentFieldIDs(Long changeId) {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ChangeAttachmentField"));
        sql.addSelectColumn(Column.getColumn("ChangeAttachmentField", "ID"));
        sql.addSelectColumn(Column.getColumn("ChangeAttachmentField", "INTERNAL_NAME"));
        sql.setCriteria(new Criteria(new Column("ChangeAttachmentField", "CHANGEID"), changeId,QueryConstants.EQUAL));
        HashMap<String, Long> changeAttachmentFieldsObj = null;
        try {
            changeAttachmentFieldsObj = (HashMap<String, Long>) SDQueryExecutor.execQuery(sql, (SDQueryExecutor.SDDataSetTransformer) dataSet -> {
                HashMap<String, Long> map = new HashMap<>();
                while (dataSet.next()) {
                    Long fieldID = dataSet.getAsLong("ID");
                    String internalName = dataSet.getAsString("INTERNAL_NAME");
                    map.put(internalName,fieldID);
                }
                return map;
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (QueryConstructionException e) {
            throw new RuntimeException(e);
        }
        return changeAttachmentFieldsObj;
    }
    /**
     * Pages through the source change's downtimes 100 at a time, with start_index 0, 100, 200 and
     * so on, while has_more_rows is true. Each downtime becomes a sub-request of copyRequest, so
     * nothing is saved until the handler runs that request.
     */
    private void copyDowntimeAsSubRequests(Long changeID, Entity changeEntity, APIRequest copyRequest, JSONObject oldChange) throws Exception {
        int startIndex = 0;
        boolean hasMore = false;
        String urlPath = "/changes/"+changeID+"/downtimes";

        do{
            JSONObject listInfo = new JSONObject().put("start_index",startIndex).put("row_count",100);

            URIParseResult uriContext = EntityLocator.getURIParseResult(urlPath);
            NavigationInfo navInfo = uriContext.navigationInfo;
            String firstTokenInPath = uriContext.firstTokenInPath;
            HashMap transientValue = new HashMap<>();
            transientValue.put("PARENT_CHANGE_JSON",oldChange);

            APIRequest oldDtRequest = SDPAPIUtil.invokeListAPICall("change_downtime", new JSONObject().put("list_info",listInfo),navInfo,urlPath,firstTokenInPath,ServiceDeskUtil.getInstance().getSystemUser(),true,false,null,null,transientValue,true);

            JSONObject resultJSON = oldDtRequest.er.getResultJSON(EntityOperation.GET);
            // The cast requires list_info.has_more_rows to be a boolean; when it is false the loop
            // ends after this page.
            hasMore = (Boolean) resultJSON.getJSONObject("list_info").get("has_more_rows");
            JSONArray oldDowntimes = resultJSON.getJSONArray("downtimes");
            // Every copied downtime is given the first stage returned for "Planning" as its stage.
            JSONObject downtimeStage = chgAdminODUtil.getChangeStagesFromInternalNames("Planning").getJSONObject(0);

            // Only description and downtime_type are carried over; every other field of the source
            // downtime is left out of the new one.
            String[] fieldsToAdd = new String[]{"description", "downtime_type"};
            for (int i=0;i< oldDowntimes.length();++i){
                JSONObject downtime = oldDowntimes.getJSONObject(i);
                JSONObject downtimeData = new JSONObject(downtime,fieldsToAdd);
                APIRequest dtReq = copyRequest.addSubRequest(EntityFields.getFieldByName(changeEntity,"downtimes"), InputData.getInputDataForCustomOperation(downtimeData,Entity.getByName("change_downtime"),null), true);
                // Authorization is skipped for each downtime sub-request.
                dtReq.requestPolicy.skipAuthorization = true;
                dtReq.setTransientValue("USER_GIVEN_STAGE", downtimeStage);
            }

            startIndex+=100;
        }while(hasMore);
    }

    /**
     * For each module, builds new attachment records and empties that module's attachments in
     * inputData, so the ADD creates none. The returned map is created empty here.
     */
    private HashMap<String,String> copyAttachJSONToInputData(JSONObject oldChangeData, JSONObject inputData, ArrayList<String> entitiesForAttach, JSONObject attachObj) throws Exception {

        HashMap<String,String> attachKeyToPathMap = new HashMap<>();
        for(String module:entitiesForAttach){
            // Module names come from getDescriptionAndAttachmentsForCopyChange, e.g.
            // "review_details" after ".attachments" was stripped, or "change".
            JSONObject oldModuleJSON = "change".equals(module) ? oldChangeData : oldChangeData.optJSONObject(module);
            JSONObject newModuleJSON = "change".equals(module) ? inputData : inputData.optJSONObject(module);

            // For "change" the records come from inputData, which holds the user's change
            // attachments; for plan modules they come from the source change's module object.
            JSONArray newAttachArray = getAttachJSONArrayForCopyChange("change".equals(module) ? newModuleJSON.optJSONArray("attachments") : oldModuleJSON.optJSONArray("attachments"), module);
            // newModuleJSON is null when the module was not copied into inputData; there is
            // nothing to empty then, but its records are still kept in attachObj.
            if(newModuleJSON !=null) newModuleJSON.put("attachments",new JSONArray());

            attachObj.put(module, newAttachArray);
        }

        // Review and close attachments are always emptied in the input, even when not selected, so
        // they never reach the ADD directly.
        if(inputData.has("review_details")) inputData.getJSONObject("review_details").put("attachments",new JSONArray());
        if(inputData.has("close_details")) inputData.getJSONObject("close_details").put("attachments",new JSONArray());

        return attachKeyToPathMap;
    }

    /**
     * Turns each old attachment into a record keyed by old_attachment_id, tagged with the module
     * and marked as entity-associated. A null input array gives an empty result. A missing id
     * becomes 0 through optLong.
     */
    private JSONArray getAttachJSONArrayForCopyChange(JSONArray oldAttachArray, String module) throws Exception {
        JSONArray newAttachArray = new JSONArray();
        for(int i=0;oldAttachArray!=null && i<oldAttachArray.length();++i){
            JSONObject oldAttachJSON = oldAttachArray.getJSONObject(i);

            String description = oldAttachJSON.optString("description");
            String filePath = oldAttachJSON.optString("path") ;
            String fileName = oldAttachJSON.optString("name") ;
            Long attachmentId = oldAttachJSON.optLong("id");
            long fileSize = oldAttachJSON.optLong("attachmentsize");
            String contentType = oldAttachJSON.optString("content_type");
            // Stays null when authentication_id is absent or JSON null.
            Long authId = !oldAttachJSON.isNull("authentication_id") ? Long.valueOf(oldAttachJSON.getLong("authentication_id")) : null;

            JSONObject newAttachJSON = new JSONObject();
            newAttachJSON.put("name", fileName);
            newAttachJSON.put("old_attachment_id", attachmentId);
            newAttachJSON.put("attachmentsize", fileSize);
            newAttachJSON.put("is_entity_associated", "true");
            newAttachJSON.put("module", module);
            newAttachJSON.put("content_type", contentType);
            newAttachJSON.put("description", description);
            newAttachJSON.put("authentication_id", authId);
            newAttachArray.put(newAttachJSON);

        }
        return newAttachArray;
    }

    /**
     * Runs after the add. For each module it finds the target entity, navigation info and record
     * id on the new change, then links every old attachment from attachObj to that record as
     * userId.
     */
    private void copyAttachFilesToNewPath(Set<String> entitiesForAttach, JSONObject resultJSON, JSONObject attachmentFieldsObj, JSONObject attachObj, long userId ,JSONObject oldChange) throws Exception {
        HashMap<String, Long> attFieldsMap = null;
        for(String module : entitiesForAttach){
            JSONObject moduleJSON = null;
            // Reset each iteration, because the plan and attachment-field branches switch entity
            // after building navInfo from the change entity.
            Entity entity = Entity.getByName("change");
            NavigationInfo navInfo = null;
            Long moduleId = null;
            if(module.equals("change")){
                moduleJSON = resultJSON;
                moduleId = moduleJSON.getLong("id");

            } else if( module.equals("roll_out_plan") || module.equals("back_out_plan") || module.equals("impact_details") || module.equals("checklist") || module.equals("uat_description") || module.equals("release_description")||  module.equals("close_details") || module.equals("review_details") ){
                // The plan object in the add response supplies the id of the new descriptive-field
                // record.
                moduleJSON =  resultJSON.getJSONObject(module);
                navInfo = new NavigationInfo(entity,resultJSON.getLong("id"),EntityFields.getFieldByName(entity,module), null);
                entity = Entity.getByName("change_descriptive_field");
                moduleId = moduleJSON.getLong("id");
            } else {
                // Attachment-field ids for the new change are read from the database once, on the
                // first module that needs them.
                if(attFieldsMap==null){
                    attFieldsMap = getAttachmentFieldIDs(resultJSON.getLong("id"));
                }
                moduleJSON = attachmentFieldsObj.getJSONObject(module);
                navInfo = new NavigationInfo(entity,resultJSON.getLong("id"),EntityFields.getFieldByName(entity,module), null);
                entity = Entity.getByName("change_attachment_field");
                // Null when the new change has no attachment field with this internal name.
                moduleId = attFieldsMap.get(module);
            }
            Field attachmentField = EntityFields.getFieldByName(entity, "attachments");

            if (attachObj.has(module)) {
                JSONArray attachArray = (JSONArray) attachObj.get(module);
                for (int i = 0; attachArray != null && i < attachArray.length(); i++) {
                    JSONObject attachJSON = attachArray.getJSONObject(i);
                    AttachmentAPIUtil.getInstance().handleAttachments(Long.valueOf(attachJSON.getLong("old_attachment_id")), navInfo, entity, moduleId, attachmentField, Long.valueOf(userId));
                }
            }
        }

        // Example: attachObj holds ids {11, 12, 40} for "change" and the source change has {11,
        // 12}. Then id 40, which was supplied in the input but is not on the source, is passed to
        // deleteHTMLAttachment.
        if(attachObj.has("change")) {
            Set<Long> newChangeAttachments = new HashSet<Long>();
            for(int i = 0; i<attachObj.getJSONArray("change").length(); i++){
                JSONObject item = attachObj.getJSONArray("change").getJSONObject(i);
                newChangeAttachments.add(Long.valueOf(item.getLong("old_attachment_id")));
            }
            Set<Long> oldChangeAttachments = new HashSet<Long>();
            // The source change is read again, since updateTheChangeFields may have emptied the attachments array of oldChange.
            JSONArray sourceAttachments = ((JSONObject) SDPAPIUtil.invokeGetAPI("change", oldChange.getLong("id"), null, ServiceDeskUtil.getInstance().getSystemUser(),true,true,false,null).er.getData()).getJSONArray("attachments");
            for(int i = 0; i<sourceAttachments.length(); i++){
                JSONObject item = sourceAttachments.getJSONObject(i);
                oldChangeAttachments.add(Long.valueOf(item.getLong("id")));
            }
            Set<Long> difference = new HashSet<Long>(newChangeAttachments);
            difference.removeAll(oldChangeAttachments);
            AttachmentAPIUtil.getInstance().deleteHTMLAttachment(new ArrayList<Long>(difference));
        }
    }

    /**
     * Reads every task of the source change in the given stages and strips change-specific and
     * timing data. Group and owner are moved to marked_group and marked_owner. Each task is then
     * added to the new change, and its files are linked to the new task id.
     */
    private void copyTasks(Long oldChangeID,Long newChangeID, JSONObject oldChange, JSONObject newChange, ArrayList<String> stageNames) throws Exception {

        JSONArray allTasks = new JSONArray();
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("title").put("id").put("description").put("group").put("owner").put("priority").put("task_type").put("marked_owner").put("marked_group")
                .put("status").put("stage").put("email_before").put("additional_cost").put("estimated_effort").put("template").put("attachments");

        JSONObject attachObject = new JSONObject();

        JSONArray allTaskAttachments = new JSONArray();

        Entity entity = Entity.getByName("change_task");
        List<Long> stage_IDs = new LinkedList<>();
        // Stage names become ids; getAlltasks filters tasks by these ids.
        for(String t: stageNames){
            stage_IDs.add(ChangeAdminUtil.getInstance().getStageId(t));
        }
        List<Long> tasks = getAlltasks(oldChangeID,stage_IDs);
        if(tasks.size()!=0) {
            Iterator<Long> itr =  tasks.iterator();
            while (itr.hasNext()) {
                long taskId = itr.next();
                    APIRequest getReq = SDPAPIUtil.invokeGetAPI("change_task",taskId,null,ServiceDeskUtil.getInstance().getSystemUser(),true,true,false,null);
                    JSONObject task = (JSONObject) getReq.er.getData();
                    // Keys that tie the task to the source change, its status, progress or
                    // schedule are dropped, so the add gets only the remaining task data.
                    task.remove("change");
                    task.remove("associated_entity");
                    task.remove("tags");
                    task.remove("status");
                    task.remove("percentage_completion");
                    task.remove("overdue");
                    task.remove("created_time");
                    task.remove("due_by_time");
                    task.remove("scheduled_end_time");
                    task.remove("scheduled_start_time");
                    task.remove("actual_start_time");
                    task.remove("actual_end_time");
                    if(task.has("udf_fields")){
                        JSONObject udfFields = task.getJSONObject("udf_fields");
                        // keySet of an org.json JSONObject is backed by its map, so this removes
                        // UDFs such as "date_1" from the task.
                        udfFields.keySet().removeIf(key -> key.startsWith("date_"));
                    }
                    // created_by is the user of the API request current on this thread, not the
                    // system user used for the add.
                    task.put("created_by", new JSONObject().put("id", APIContext.getAPIRequest().userId));
                    // The group becomes marked_group and group is cleared; the owner gets the same
                    // treatment below.
                    if(!task.isNull("group")){
                        task.put("marked_group", task.getJSONObject("group"));
                        task.put("group", JSONObject.NULL);
                    }

                    if(!task.isNull("owner")){
                        task.put("marked_owner", task.getJSONObject("owner"));
                        task.put("owner", JSONObject.NULL);
                    }
                    if(task.has("attachments")){
                        // Records are tagged with the source task id so they can be matched to
                        // that task after it is added.
                        JSONArray taskAttachments = getAttachJSONArrayForCopyChange(task.getJSONArray("attachments"), "change_task");
                        for(Object obj: taskAttachments){
                            ((JSONObject) obj).put("taskId",task.get("id"));
                            allTaskAttachments.put((JSONObject)obj);
                        }
                        task.put("attachments", new JSONArray());
                    }
                    allTasks.put(task);
                    attachObject.put("change_task",allTaskAttachments);
                }
            }

        if(allTasks.length()!=0){
            HashMap<String,Object> transObj = new HashMap<>();
            // Each task add receives the source id and the new change JSON as transient values.
            transObj.put("COPY_CHANGE",oldChangeID);
            transObj.put("PARENT_CHANGE_JSON",newChange);
            for (Object task : allTasks){

                // Tasks are posted one by one to /changes/{new id}/tasks as the system user.
                APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("change_task", "/changes/"+newChangeID+"/tasks" ,(JSONObject) task, ServiceDeskUtil.getInstance().getSystemUser(), true, true, true,false, transObj, false, false);
                // A failed add throws, which ends the whole copy with a failure message; tasks
                // added before it are not undone here.
                if(apiRequest.result.er.getFinalStatus()!=MessageType.SUCCESS){
                    LOGGER.log(Level.SEVERE, "Exception while copying implementation stage");
                    throw new Exception("Exception while copying implementation stage");
                }
                Long newTaskId = (((JSONObject)apiRequest.result.getResultJSON(EntityOperation.GET).get("task")).getLong("id"));
                Field attachmentField = EntityFields.getFieldByName(entity, "attachments");
                for (int i = 0; allTaskAttachments!=null && i < allTaskAttachments.length(); i++) {
                    JSONObject attachJSON = allTaskAttachments.getJSONObject(i);
                    if(String.valueOf(attachJSON.getLong("taskId")).equals(((JSONObject) task).get("id"))) {
                        String urlPath = "/changes/" + newChangeID + "/" + "tasks";
                        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                        // Links the old attachment to the new task id, under the user id returned
                        // by ServiceDeskUtil.
                        AttachmentAPIUtil.getInstance().handleAttachments(Long.valueOf(attachJSON.getLong("old_attachment_id")), navInfo, entity, newTaskId, attachmentField, ServiceDeskUtil.getInstance().getUserId());
                    }
                }
            }
        }
    }

    /**
     * Strips from inputData every UDF in udf and every udf_date field outside the Submission list.
     * Plan objects whose descriptions were not selected keep their other data but lose
     * "description".
     */
    private void removeFieldsForCopyChange(JSONObject inputData, Set<String> udf, Set<String> descriptiveFields, ArrayList<String> submissionStageUdfFields) {
        JSONObject udfValues = inputData.optJSONObject("udf_fields");
        if(udfValues!=null){
            // Removing through the keys iterator deletes entries from the JSONObject itself.
            // Example: udf {udf_char3}, Submission [udf_date1], values {udf_date1, udf_date2,
            // udf_char3, udf_char4} leaves udf_date1 and udf_char4.
            Iterator<String> iterator = udfValues.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if((key.startsWith("udf_date") && !submissionStageUdfFields.contains(key)) ||  udf.contains(key)){
                    iterator.remove();
                }
            }
        }

        Set<String> defaultdescriptionFields = new HashSet<>(Arrays.asList("impact_details","roll_out_plan","back_out_plan","checklist","release_description","uat_description","close_details","review_details"));
        for(String descriptionField : defaultdescriptionFields){
            // isNull covers both a missing and a JSON-null plan, so only plans present in the copy
            // are touched.
            if(!descriptiveFields.contains(descriptionField) && !inputData.isNull(descriptionField))
                inputData.optJSONObject(descriptionField).remove("description");
        }
    }

    /**
     * Applies the user's change values onto oldChange in place. UDFs are merged key by key, and
     * the source attachments are emptied unless submission.attachments is selected. userFields
     * must hold a Submission array and oldChange an attachments array.
     */
    private void updateTheChangeFields(JSONObject oldChange, JSONObject change,JSONObject userFields) {
        String[] changeDataKeys = change.keySet().toArray(new String[0]);
        //Submission stage change
        JSONArray  submissionFields = userFields.optJSONArray("Submission");
        Set<String> submissionArray  = new HashSet<String>();
        for(int i=0;i<submissionFields.length();++i){
            submissionArray.add(submissionFields.optString(i));
        }
        if(!submissionArray.contains("submission.attachments")){
            JSONArray oldChangeAttachments = oldChange.optJSONArray("attachments");
            // The array is emptied in place rather than replaced, so every holder of it sees an
            // empty list.
            while (oldChangeAttachments.length() > 0) {
                oldChangeAttachments.remove(0);
            }
        }
        for(String c:changeDataKeys){
            // Both keys take the UDF-merge branch, so the user's attachments never land on
            // oldChange here. Example: old {a:1, b:2} merged with new {b:3, c:4} gives {a:1, b:3,
            // c:4}.
            if(c.equalsIgnoreCase("udf_fields")  ||  c.equalsIgnoreCase("attachments")){
                JSONObject oldUdfFields = oldChange.optJSONObject("udf_fields");
                JSONObject newUdfFields = change.optJSONObject("udf_fields");


                if (oldUdfFields != null && newUdfFields != null) {
                    for (String key : newUdfFields.keySet()) {
                        Object newValue = newUdfFields.opt(key);
                        if (newValue != null) {
                            oldUdfFields.put(key, newValue);
                        }
                    }
                }

            }else {
                // Every other user value, including objects such as workflow or template, replaces
                // the source value.
                Object newValue = change.opt(c);
                if (newValue != null) {
                    oldChange.putOpt(c, newValue);
                }
            }
        }
    }

    /**
     * Collects the stages whose arrays list a "udf..." entry, and adds Submission when the change
     * object carries UDF values. It returns the udf names of every template stage not collected.
     * Example: Planning lists udf_fields, change UDFs are empty, template Submission [udf_char1],
     * Planning [udf_char2], UAT [udf_date3] gives {udf_char1, udf_date3}.
     */
    private Set<String> getUDFFieldsTobeRemovedForCopyChange(HashMap stage_wise_fields, JSONObject userFields) {

        Set<String> udf = new HashSet<>();
        Set<String> stages = new HashSet<>();
        Set<String> stagesFromFields = stage_wise_fields.keySet();
        String[] stagesFromUsers = userFields.keySet().toArray(new String[0]);

        for(String s :stagesFromUsers){
            if(s.equalsIgnoreCase("change")) continue;
            // Every key except "change" must map to an array, or the loop below throws.
            JSONArray uField = userFields.optJSONArray(s);
            for (Object u:uField){
                if(u.toString().startsWith("udf")){
                    stages.add(s);
                }
            }
        }

        JSONObject changeObject = userFields.getJSONObject("change").optJSONObject("udf_fields");
        if(changeObject !=null && !changeObject.isEmpty() && !stages.contains("Submission")){
            stages.add("Submission");
        }

        for(String s:stagesFromFields){
            if(!stages.contains(s)){
                ArrayList<String> fieldsFromStages = (ArrayList<String>) stage_wise_fields.get(s);
                for (String fields:fieldsFromStages){
                    if(fields.startsWith("udf")){
                        udf.add(fields);
                    }
                }
            }
        }

        return udf;
    }

    /**
     * Returns the stage names (every key except "change") whose array holds "tasks", or
     * "approval_level" when field is "approval", matched without case. Each stage appears at most
     * once because of the break. Order follows the key order of userFields.
     */
    private ArrayList<String> getTaskAndApproval(JSONObject userFields, String field) {
        ArrayList<String> tasksOrApproval = new ArrayList<>();

        for(String s :userFields.keySet().toArray(new String[0])){
            if(s.equalsIgnoreCase("change")) continue;

            JSONArray uField = userFields.getJSONArray(s);

            for (Object u:uField){
                String fieldValue = u.toString();
                if((field.equalsIgnoreCase("tasks") && fieldValue.equalsIgnoreCase("tasks")) || (field.equalsIgnoreCase("approval") && fieldValue.equalsIgnoreCase("approval_level"))){
                    tasksOrApproval.add(s);
                    break;
                }
            }
        }
        return tasksOrApproval;
    }

    /**
     * Maps selected entries to module names. "review_details.attachments" becomes "review_details"
     * and "close_details.description" becomes "close_details". "Submission.attachments", matched
     * without case, adds "change" whether field is "attachments" or "description".
     */
    private Set<String> getDescriptionAndAttachmentsForCopyChange(JSONObject userFields, String field, JSONObject change) {

        Set<String> defaultDescriptionFields = new HashSet<>(Arrays.asList("impact_details","roll_out_plan","back_out_plan","checklist","review_details.description","close_details.description","uat_description","release_description"));
        Set<String> defaultAttachmentFields = new HashSet<>(Arrays.asList("impact_details","roll_out_plan","back_out_plan","checklist","review_details.attachments","close_details.attachments"));
        Set<String> descriptiveFields = new HashSet<>();
        Iterator<String> keys = userFields.keys();
        while (keys.hasNext()){
            String key = keys.next();
            if(key.equalsIgnoreCase("change")) continue;

            JSONArray uField = userFields.getJSONArray(key);
            for (Object u:uField){
                String uString = u.toString();

                    if(field.equalsIgnoreCase("attachments") && defaultAttachmentFields.contains(uString)){
                        descriptiveFields.add(RegExUtils.replaceAll(uString, "\\.attachments",""));
                    }
                    else if(uString.equalsIgnoreCase("Submission.attachments")){
                        descriptiveFields.add("change");
                    } else if (field.equalsIgnoreCase("description") && defaultDescriptionFields.contains(uString)) {
                        descriptiveFields.add(RegExUtils.replaceAll(uString, "\\.description",""));
                    }
                }
            }
            // For attachments, a non-empty attachments array on the change object also selects
            // "change"; that array must exist or this throws.
            if(field.equalsIgnoreCase("attachments") && !change.optJSONArray("attachments").isEmpty() && !descriptiveFields.contains("change")){
                descriptiveFields.add("change");
            }
        return descriptiveFields;
        }

    /**
     * Each role is sent without its source id and change reference. inputData must hold a roles
     * array.
     */
    private void getRolesForCopyChange(JSONObject inputData) {
        JSONArray rolesArray = inputData.optJSONArray("roles");
        for(int i=0;i< rolesArray.length();i++){
            JSONObject roleJSON = rolesArray.getJSONObject(i);
            roleJSON.remove("id");
            roleJSON.remove("change");
        }
    }

    /**
     * Lists the source change's approval levels in the given stages. For each one it adds a level
     * with the same name, rule and stage to the new change, with the non-deleted approvers. In the
     * Approval stage only CAB members are kept. Errors are logged and rethrown.
     */
    private void copyApprovalStage(Long changeId, Long oldChangeId, Long userID, HashMap<String, Object> transObj, JSONArray stage_IDs) throws Exception{
        try{
        String levelsUrl = "/changes/"+oldChangeId+"/"+"approval_levels"+"/";
        String newLevelsUrl = "/changes/"+changeId+"/"+"approval_levels"+"/";

        Entity chgEntity = Entity.getByName("change");
        Field aplField = EntityFields.getFieldByName(chgEntity, "approval_levels");
        // Navigation for /changes/{new id}/approval_levels, with the change itself as the parent.
        NavigationInfo newLevelsNavInfo = new NavigationInfo(chgEntity,changeId, aplField,
                new NavigationInfo(chgEntity,changeId, null, null)
        );

        JSONObject search_criteria = new JSONObject();
        // The value is the whole array of stage ids, so one list call covers every selected stage.
        search_criteria.put("field","stage.id").put("condition","is").put("value", stage_IDs);
        JSONObject listInfo = new JSONObject();
        listInfo.put("search_criteria",search_criteria);

        APIRequest getLevelsApiRequest = SDPAPIUtil.invokeListAPICall("change_approval_level", listInfo, levelsUrl, userID, false, false);
        JSONObject levelsJson = getLevelsApiRequest.result.getResultJSON(EntityOperation.GET);
        JSONArray levelsArray = levelsJson.getJSONArray("approval_levels");
        // Maps stage id to stage name; a level's stage is treated as the Approval stage when its
        // name equals "Approval".
        ReadOnlyMap stageMap = CMQueryUtil.getInstance().getAllStageDefinition();
        Set stageKeySet = stageMap.keySet();
        Iterator stageKeys = stageKeySet.iterator();
        // Keyed by approver id, so containsKey checks CAB membership.
        HashMap allCABMembers = ChangeAdminUtil.getInstance().getAllCABMembers();

        for(int i =0; i<levelsArray.length(); i++){
            JSONObject levelJSONObject = levelsArray.getJSONObject(i);
            Long levelId = levelJSONObject.getLong("id");
            String name = levelJSONObject.getString("name");
            JSONObject rule = levelJSONObject.getJSONObject("rule");
            Long stageId = levelJSONObject.getJSONObject("stage").getLong("id");

            String approvalsUrl = levelsUrl + levelId + "/" + "approvals" + "/";
            NavigationInfo approvalsNavInfo = SDPAPIUtil.getNavigationInfo(approvalsUrl);
            APIRequest getApprovalsApiRequest = SDPAPIUtil.invokeAPICall("approval", null, EntityOperation.GET, null, approvalsNavInfo, null, null, true, false, false, userID, false, transObj, false);
            JSONObject approvalsJson = getApprovalsApiRequest.result.getResultJSON(EntityOperation.GET);
            JSONArray approvalsArray = approvalsJson.getJSONArray("approvals");


            JSONArray postApprovalsArray = new JSONArray();

            boolean isApprovalStage = false;
            if(stageMap.get(stageId).equals("Approval")){
                isApprovalStage = true;
            }
            for(int j=0; j<approvalsArray.length(); j++){
                JSONObject approvalJSONObject = approvalsArray.getJSONObject(j);
                Long approverId = approvalJSONObject.getJSONObject("approver").getLong("id");

                if(!(approvalJSONObject.getBoolean("deleted"))){
                    // Example: in the Approval stage, with approvers 7 (CAB) and 9 (not CAB), only
                    // 7 is copied; in any other stage both are copied.
                    if(isApprovalStage && !allCABMembers.containsKey(approverId)){
                        continue;
                    }
                    JSONObject postApproverJSONObject = new JSONObject();
                    postApproverJSONObject.put("approver", new JSONObject("{id:"+approverId+"}"));
                    postApprovalsArray.put(postApproverJSONObject);
                }
            }

            JSONObject postLevelJSONObject = new JSONObject();
            postLevelJSONObject.put("rule",rule);
            postLevelJSONObject.put("name", name);
            postLevelJSONObject.put("stage", (new JSONObject()).put("id", stageId));
            postLevelJSONObject.put("approvals", postApprovalsArray);

            APIRequest postApprovalLevelApiRequest = SDPAPIUtil.invokeAPICall("approval_level", null, EntityOperation.ADD, postLevelJSONObject, newLevelsNavInfo, null, null, false, false, false, userID, false, transObj, false);
            JSONObject response = postApprovalLevelApiRequest.result.getResultJSON(EntityOperation.ADD);
            // A response status of "Failed" (any case) throws, stopping the remaining levels.
            if(response.getJSONObject("response_status").getString("status").equalsIgnoreCase("Failed")){
                throw new Exception();
            }
        }
        return;
    }catch (Exception e){
        LOGGER.log(Level.INFO,"Exception while copying approval stage"+e);
        e.printStackTrace();
        throw e;
    }
}

    /**
     * Returns the TASKID of every ChangeToTaskDetails row for the change whose STAGEID is among
     * stage_IDs.
     */
    private List<Long> getAlltasks(Long changeId , List stage_IDs) throws Exception {
        SelectQueryImpl taskQuery = new SelectQueryImpl(new Table("ChangeToTaskDetails"));
        taskQuery.addSelectColumn(Column.getColumn("ChangeToTaskDetails","TASKID"));
        taskQuery.addSelectColumn(Column.getColumn("ChangeToTaskDetails","CHANGEID"));
        Criteria c = new Criteria(Column.getColumn("ChangeToTaskDetails","CHANGEID"), changeId,QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("ChangeToTaskDetails", "STAGEID"), stage_IDs.toArray(), QueryConstants.IN));
        taskQuery.setCriteria(c);

        DataObject taskDO = DataAccessUtil.getInstance().get(taskQuery);
        List<Long> taskIds = new LinkedList<>();
        Iterator<Row> taskDORows = taskDO.getRows("ChangeToTaskDetails");
        while(taskDORows.hasNext()){
            Row row = taskDORows.next();
            taskIds.add(row.getLong("TASKID"));
        }
        return taskIds;
    }

    /**
     * For the user's change object and then for the source change, when workflow-driven stages are
     * on, each stage missing from that workflow gets an empty array in userFields. Example: a
     * workflow without UAT sets UAT to [], so no test plan, tasks, approvals or UDFs are copied
     * for it.
     */
    private void checkAndApplyStageRestriction(JSONObject userFields, JSONObject oldChange) throws Exception {

        JSONObject change = userFields.getJSONObject("change");
        boolean isWorkflowDrivenStageEnabled = ChangeWorkflowUtil.getInstance().isWFDrivenStageEnabled(change);
        if(isWorkflowDrivenStageEnabled) {
            Long wfId = change.getJSONObject("workflow").getLong("id");
            Map<String, ArrayList> stagesNotInWF = ChangeWorkflowUtil.getInstance().getStagesNotInWorkflow(wfId, null);
            if (!stagesNotInWF.isEmpty()) {
                ArrayList<String> stagesNotPresent = stagesNotInWF.get("internal_name");
                for (String stage : stagesNotPresent) {
                    // put with a Collection stores it as a JSONArray, so later getJSONArray calls
                    // on this stage still succeed.
                    userFields.put(stage, new ArrayList());
                }
            }
        }

        // Applied to the source change as well, so stages missing from either workflow are
        // emptied.
        isWorkflowDrivenStageEnabled = ChangeWorkflowUtil.getInstance().isWFDrivenStageEnabled(oldChange);
        if(isWorkflowDrivenStageEnabled) {
            Long wfId = oldChange.getJSONObject("workflow").getLong("id");
            Map<String, ArrayList> stagesNotInWF = ChangeWorkflowUtil.getInstance().getStagesNotInWorkflow(wfId, null);
            if (!stagesNotInWF.isEmpty()) {
                ArrayList<String> stagesNotPresent = stagesNotInWF.get("internal_name");
                for (String stage : stagesNotPresent) {
                    userFields.put(stage, new ArrayList());
                }
            }
        }
    }
}

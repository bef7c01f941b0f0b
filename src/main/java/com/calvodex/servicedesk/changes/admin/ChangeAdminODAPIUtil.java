/*
 * Reads change-management configuration (stages, statuses, roles and the per-stage mapping of
 * user-defined fields) through the v3 API helper layer and a cache, and sends in-app bell
 * notifications about a change. Callers reach it through a lazily created shared instance. Stage
 * lookups and the stage-to-UDF map are each built once and then kept in the cache repository under
 * a fixed key, tied to the table they come from. A bell notification is persisted as one
 * DynamicNotifications row plus one UserNotifications row per recipient, then used to refresh the
 * user notification cache and is pushed, with its type switched to an emergency variant while
 * persisted when the change is flagged emergency.
 */
package com.calvodex.servicedesk.changes.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeAdminODAPIUtil {
    /**
     * Shared instance, created on the first call to getInstance and reused after that.
     */
    public static ChangeAdminODAPIUtil changeAdminODAPIUtil = null;

    private static final Logger LOGGER = Logger.getLogger( ChangeAdminODAPIUtil.class.getName() );

    
    public static ChangeAdminODAPIUtil getInstance() {  
        if (changeAdminODAPIUtil == null) {
            changeAdminODAPIUtil = new ChangeAdminODAPIUtil();
        }
        return changeAdminODAPIUtil;
    }

    private ChangeAdminODAPIUtil() {
    }

    /**
     * With a null id this returns an object whose "change_stages" key holds every cached stage;
     * otherwise it returns the whole GET result for that stage, not unwrapped, unlike
     * getChangeStatus.
     */
    public JSONObject getStage(Long stageId) throws Exception {
        if(stageId==null){
            return new JSONObject()
            .put("change_stages", getAllStages());
            
        }
        else{
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change_stage", stageId,
        com.calvodex.sdpod.v3api.EntityOperation.GET, null, null, false, null);
        JSONObject stageJSON = apiRequest.result.getResultJSON(com.calvodex.sdpod.v3api.EntityOperation.GET);
        return stageJSON;
        }
    }


    /**
     * Finds roles whose internal_name matches any of the given names; row_count 50 caps the
     * result, so asking for more than 50 names can return only part of them, and the list call's
     * result is null when "change_roles" is missing.
     */
    public JSONArray getChangeRoleFromNames(JSONArray roleInternalNames)throws Exception{
        JSONObject SearchRule = new JSONObject()
                        .put("field", "internal_name");
        SearchRule.put("condition", "is");
        SearchRule.put("values", roleInternalNames);
        JSONObject list_info = new JSONObject();
        list_info.put("row_count", 50);
        list_info.put("search_criteria", SearchRule);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("change_role",list_info, null, null, false,false);
        JSONArray rolesArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("change_roles");
        return rolesArray;
    }
    /**
     * Unlike getChangeRolesThroAPI, this unwraps the result and returns only the inner
     * "change_status" object, or null when it is absent.
     */
    public JSONObject getChangeStatus(Long statusId) throws Exception {
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change_status", statusId,com.calvodex.sdpod.v3api.EntityOperation.GET, 
        null, null, false,null);
        JSONObject statusJSON = apiRequest.result.getResultJSON(com.calvodex.sdpod.v3api.EntityOperation.GET);
        return statusJSON.optJSONObject("change_status");
    }

    public JSONObject getChangeRolesThroAPI(Long roleID ) throws Exception {
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change_role",roleID, com.calvodex.sdpod.v3api.EntityOperation.GET,null, null, false,null );
        JSONObject rolesJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
        return rolesJSON;
    }
    /**
     * Lists roles with a row_count of 100, so at most 100 roles come back.
     */
    public JSONArray getAllRoles() throws Exception {
        JSONObject listInfo= new JSONObject()
                    .put("row_count", 100);
        return SDPAPIUtil.getJSONArrayForEntity("change_role",  listInfo, null, false, false);
    }

    /**
     * Passing null makes getChangeStagesFromInternalNames return every cached stage rather than a
     * selection.
     */
    public JSONArray getAllStages() throws Exception {
        return getChangeStagesFromInternalNames(null);
    }

    /**
     * Builds a criteria tree whose root matches statuses in the stage named "Close" and whose AND
     * child keeps only those named "Completed" or "Canceled"; only the id field is requested, so
     * each entry in the returned array holds just an id.
     */
    public JSONArray getCloseProminentStatusIDS() throws Exception{
       
            JSONObject list_info = new JSONObject();
            JSONObject search_cri =  new JSONObject().put("field", "stage.internal_name")
                                        .put("condition", "is")
                                        .put("values", new JSONArray().put("Close"));

            JSONArray statusNames = new JSONArray();
            statusNames.put("Completed");
            statusNames.put("Canceled");

            JSONArray child_cri = new JSONArray();
            child_cri.put(new JSONObject()
                    .put("field","internal_name")
                    .put("condition","is")
                    .put("values",statusNames)
                    .put("logical_operator","AND")
            );
            search_cri.put("children",child_cri);
            list_info.put("fields_required",new JSONArray().put("id"));
            list_info.put("search_criteria",search_cri);

            APIRequest status=SDPAPIUtil.invokeListAPICall("change_status",list_info, null, null, true,false);
            JSONObject statusIDS = status.result.getResultJSON(EntityOperation.GET);
            JSONArray IDS=statusIDS.optJSONArray("change_statuses");
                return IDS;
    }



    /**
     * Stages are cached as a map from internal_name to stage JSON, tied to Change_StageDefinition
     * so that the cache entry depends on that table. On a miss the full stage list is fetched once
     * and stored; later calls only read the map. A null argument returns all stages in the map's
     * iteration order, otherwise one entry per given name in the given order.
     */
    public JSONArray getChangeStagesFromInternalNames(String ... stageInternalNames) throws Exception {
        List chgStagesTables = new ArrayList();
        chgStagesTables.add("Change_StageDefinition");
        HashMap stagesFromInternalNamesMap = (HashMap)CacheManager.getCacheRepository().getFromCache("ChangeStagesFromInternalNames_map", chgStagesTables, true);
        if(stagesFromInternalNamesMap == null){
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("change_stage", null, null, null, false,false);
            JSONArray stagesArray = apiRequest.result.getResultJSON(com.calvodex.sdpod.v3api.EntityOperation.GET).optJSONArray("change_stages");
            HashMap<String, JSONObject> stageMap = new HashMap<>();
            for (int i = 0; i < stagesArray.length(); i++) {
                JSONObject stageObj = stagesArray.getJSONObject(i);
                String internalName = stageObj.getString("internal_name");
                stageMap.put(internalName, stageObj);
            }
            // The map stored in the cache is the one read from from here on, so a first call and a
            // cached call read the same structure.
            stagesFromInternalNamesMap = (HashMap)CacheManager.getCacheRepository().addToCache("ChangeStagesFromInternalNames_map", stageMap, chgStagesTables);
        }

        JSONArray stagesArray = new JSONArray();
        if(stageInternalNames == null){
            for(Object stageObj : stagesFromInternalNamesMap.values()){
                stagesArray.put(stageObj);
            }
        }
        else{
            // A name that is not in the map makes get return null, and that null is appended as
            // is, so the result keeps one slot per requested name.
            for(String stageName : stageInternalNames){
                stagesArray.put(stagesFromInternalNamesMap.get(stageName));
            }
        }

        return stagesArray;
    }

    /**
     * The root criterion limits to the given stage id and the AND child to the given
     * internal_name, so the same internal name in two stages resolves to one status. The full list
     * result is returned, so callers must read the status array from it.
     */
    public JSONObject getChangeStatusJsonFromInternalName(String statusInternalName,Long stageId)throws Exception{

        JSONObject statusSearchCri = new JSONObject().put("field","stage.id")
                                .put("condition","=")
                                .put("value",stageId);
        JSONArray statusNamecri = new JSONArray();
        statusNamecri.put(new JSONObject()
                    .put("field","internal_name")
                    .put("condition","is")
                    .put("value",statusInternalName)
                    .put("logical_operator","AND")
        );
        statusSearchCri.put("children",statusNamecri);
        JSONObject listInfo = new JSONObject().put("search_criteria",statusSearchCri);
        JSONObject statusResult =SDPAPIUtil.invokeListAPICall("change_status",listInfo,null,null,true,false).result.getResultJSON(EntityOperation.GET);
        return statusResult;
    }

    /**
     * Returns the cached stage whose internal_name is "Submission"; the field argument is not
     * used, and any exception is printed and yields null.
     */
    public Object getDefaultStage(Field field) {
        EntityBeanObject beanObject = null;
        try {
            JSONArray entityJSONArr = ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames("Submission");
            if(entityJSONArr.length() > 0)
            {
                beanObject = (EntityBeanObject) entityJSONArr.get(0);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return beanObject;
    }

    /**
     * With no field given, the status field of the change entity is used. Statuses named
     * "Requested" are loaded through the referenced entity's handler, and the first whose stage id
     * equals the Submission stage id is returned, since the same internal name can exist in
     * several stages. No match or an exception gives null.
     */
    public Object getDefaultStatus(Field field){
        if(field == null) {
            Entity entity = Entity.getByName("change");
            field = entity.getFieldByName("status");
        }
        EntityBeanObject beanObject = null;
        try {
            DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
            JSONArray entityJSONArr = handler.getPartialData(new String[]{"Requested"}, "internal_name");
            Long submissionStageID = AccessTheChange.getInstance().getStageId("Submission");
            for(Object obj :entityJSONArr) {
                EntityBeanObject status = (EntityBeanObject) obj;
                Long stageId = status.getJSONObject("stage").getLong("id");
                if (stageId.equals(submissionStageID)) {
                    beanObject = status;
                    break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return beanObject;
    }

    /**
     * Builds a map from stage id, as a string, to the list of UDF API names mapped to that stage,
     * and caches it against ChangeTemplate_UDF_Mapping. Grouping on both columns makes each alias
     * and stage pair come back once.
     */
    public Map<String, ArrayList> getStageUDFMapping() throws Exception {
        ArrayList stageUDFTable = new ArrayList();
        stageUDFTable.add("ChangeTemplate_UDF_Mapping");
        Map<String, ArrayList> stageUDFMap = (Map<String, ArrayList>) CacheManager.getCacheRepository().getFromCache("ChangeStageUDFMapping", stageUDFTable, true);
        if(stageUDFMap == null) {
            stageUDFMap = new HashMap<>();
            // Translates a Column_Aliases_Id from the mapping table into its UDF API name; an id
            // missing from this map gives a null name in the list.
            HashMap<Long, String> udfIdToApiMap = ChangeTemplateODAPIUtil.getInstance().getChangeUDFAPIToIdMap();
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeTemplate_UDF_Mapping"));
            Column columnAliasesIdCol = Column.getColumn("ChangeTemplate_UDF_Mapping", "Column_Aliases_Id");
            sql.addSelectColumn(columnAliasesIdCol);
            Column stageIdCol = Column.getColumn("ChangeTemplate_UDF_Mapping", "StageId");
            sql.addSelectColumn(stageIdCol);
            GroupByColumn grpByCol0 = new GroupByColumn(columnAliasesIdCol, false);
            GroupByColumn grpByCol1 = new GroupByColumn(stageIdCol, false);
            List<GroupByColumn> grpByCols0 = new ArrayList<GroupByColumn>();
            grpByCols0.add(grpByCol0);
            grpByCols0.add(grpByCol1);
            GroupByClause groupByClause0 = new GroupByClause(grpByCols0);
            sql.setGroupByClause(groupByClause0);

            // The lambda needs an effectively final reference, so it fills this alias; it is the
            // same map object that is returned below.
            Map<String, ArrayList> finalStageUDFMap = stageUDFMap;
            SDQueryExecutor.execQuery(sql, (SDQueryExecutor.SDDataSetTransformer) ds -> {
                try {
                    while (ds.next()) {
                        Long stageId = ds.getAsLong("StageId");
                        Long columnAliasId = ds.getAsLong("Column_Aliases_Id");
                        String udfApiName = udfIdToApiMap.get(columnAliasId);
                        // Keys are strings, so lookups must use String.valueOf of the stage id, as
                        // getStageDefaultAndUDFFieldMapping does.
                        String stageID = String.valueOf(stageId);
                        ArrayList udfFields = null;
                        if (!finalStageUDFMap.containsKey(stageID)) {
                            udfFields = new ArrayList();
                            udfFields.add(udfApiName);
                            finalStageUDFMap.put(stageID, udfFields);
                        } else {
                            udfFields = finalStageUDFMap.get(stageID);
                            // The contains check keeps each UDF name once per stage even if the
                            // data returns it again.
                            if (!udfFields.contains(udfApiName)) {
                                udfFields.add(udfApiName);
                            }
                            finalStageUDFMap.put(stageID, udfFields);
                        }
                    }
                    // The map is cached only after every row is read; an exception while reading
                    // is printed and the map is neither cached nor rebuilt, so a partly filled map
                    // is returned.
                    CacheManager.getCacheRepository().addToCache("ChangeStageUDFMapping", finalStageUDFMap, stageUDFTable);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return finalStageUDFMap;
            });
        }
        return stageUDFMap;
    }

    public JSONObject getStageUDFMappingJson() throws Exception {
        Map<String, ArrayList> stageUDFMap = ChangeAdminODAPIUtil.getInstance().getStageUDFMapping();
        JSONObject stageUDFMapJson = new JSONObject(stageUDFMap);
        return stageUDFMapJson;
    }

    /**
     * Merges the template's stage-wise default fields, keyed by stage name, with the UDF map,
     * keyed by stage id: each name is turned into an id before the lookup. For example a stage
     * whose id maps to two UDF names gets both appended after its default fields. The lists from
     * getStageWiseFields are extended in place.
     */
    public Map<String, ArrayList> getStageDefaultAndUDFFieldMapping() throws Exception {
        Map<String, ArrayList> stageWiseFields = ChangeTemplateODAPIUtil.getInstance().getStageWiseFields();
        Map<String, ArrayList> stageUDFMap = ChangeAdminODAPIUtil.getInstance().getStageUDFMapping();

        for(String stage : stageWiseFields.keySet()) {
            Long stageId = AccessTheChange.getInstance().getStageId(stage);
            ArrayList udfFields = stageUDFMap.get(String.valueOf(stageId));

            if(udfFields != null && !udfFields.isEmpty()) {
                ArrayList allFields = stageWiseFields.get(stage);
                allFields.addAll(udfFields);
                stageWiseFields.put(stage, allFields);
            }
        }
        return stageWiseFields;
    }

    /**
     * Role members and approvers are gathered into one set, so a user in both groups is notified
     * once.
     */
    public void fetchUsersAndSendBellNotification(Long fromUserId,Long changeId,String notifType,EntityEvent event) throws Exception{
        Set<Long> toUserIds = new HashSet<>();
        AccessTheChange.getInstance().getAllUsersAssociatedInChangeRole(changeId,toUserIds,event);
        AccessTheChange.getInstance().getAllApproversInChange(changeId,toUserIds);
        ChangeAdminODAPIUtil.getInstance().sendBellNotification(fromUserId,changeId,notifType,toUserIds);
    }

    /**
     * An empty recipient set returns before anything is built or stored. Exceptions inside are
     * logged at SEVERE and not rethrown, so callers do not see failures here.
     */
    public void sendBellNotification(Long fromUserId, Long changeId, String notifyType, Set<Long> toUsers) throws Exception {
        try
        {
            if(toUsers.isEmpty()){
                return;
            }
            String modifiedNotifyType = checkAndModifyNotifyTypeForEmergency(changeId, notifyType);

            DataObject userNotificationObject=ResourcesUtil.getInstance().constructDataObject();
            Row notificationRow=new Row("DynamicNotifications");
            notificationRow.set("MODULEID",(Object)changeId);
            notificationRow.set("MODULE","change");
            notificationRow.set("NOTIFY_TIME",(Object)(System.currentTimeMillis()));
            notificationRow.set("NOTIFY_TYPE",modifiedNotifyType);
            notificationRow.set("OWNERID",(Object)fromUserId);
            userNotificationObject.addRow(notificationRow);

            for (Long userId : toUsers) {
                // The sender is skipped, so the sender never gets their own notification.
                if (fromUserId!=null && userId.equals(fromUserId)) {
                    continue;
                }
                Row users_notifyRow=new Row("UserNotifications");
                // Each child row takes the id held by the parent row, which ties every
                // UserNotifications row to the DynamicNotifications row added to the same data
                // object.
                users_notifyRow.set("DYNAMICNOTIFICATIONID",notificationRow.get("DYNAMICNOTIFICATIONID"));
                users_notifyRow.set("USERID",(Object)userId);
                userNotificationObject.addRow(users_notifyRow);
            }
            DataObject dataObject = ResourcesUtil.getInstance().add(userNotificationObject);
            // The cache is refreshed from the stored object, so it holds the emergency-adjusted
            // type.
            NotificationOperationHandler.getInstance().updateUserNotificationsCache(dataObject);
            // After storing and caching, the type is set back to the caller's original value, so
            // the pushed notification carries the unmodified type.
            dataObject.set("DynamicNotifications","NOTIFY_TYPE",notifyType);
            NotificationActionInvoker.getInstance().pushNotification(dataObject);
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.SEVERE,"Exception in populating bell notification",exp);
        }
    }


//to make sure bell notification with emergency is sent for emergency changes
    private String checkAndModifyNotifyTypeForEmergency(Long changeId, String notifyType) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        JSONObject changeJson = null;
        if (apiRequest != null) {
			changeJson = ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest, null,true);
		}
        else {
            changeJson = ChangeODAPIUtil.getInstance().getFilteredChange(changeId,true, Arrays.asList("emergency"));;
        }

		if(changeJson.has("emergency") && changeJson.getBoolean("emergency")) {
			notifyType = notifyType.replaceFirst("change-","change-emergency-");
		}
        return notifyType;
    }
}

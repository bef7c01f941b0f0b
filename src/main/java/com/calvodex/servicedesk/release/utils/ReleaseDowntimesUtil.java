/*
 * Governs the downtime sub-entity of a release: authorization, metainfo and editability
 * adjustments, stage-based list filtering, and validation against the release schedule. Two
 * per-request flags drive most decisions: canEditScheduleOnly (release has not crossed planning)
 * and canEditActualOnly (release is currently in deployment), both cached as transient values on
 * the APIRequest and read by isAuthorized, getNonEditableFields, validate and
 * addAdditionalDataInMetaInfo. The ReleaseUtil and ReleaseAuthUtil instances sit in static fields
 * set by the private constructor, so they are available once getInstance has run. Checks on the
 * CMDB module and the EnableCMDB role hide or lock the configuration_items field.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.util.DowntimeModuleInterface;
import com.calvodex.sdpod.v3api.utils.ReleaseWorkflowUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseDowntimesUtil extends DowntimeModuleInterface {

    private static ReleaseDowntimesUtil releaseDowntimesUtil = null;
    private static final Logger LOGGER = Logger.getLogger(ReleaseDowntimesUtil.class.getName());
    /**
     * Static, but assigned only in the constructor; instance methods that use them rely on
     * getInstance having created the instance first.
     */
    private static ReleaseUtil releaseUtil = null;
    private static ReleaseAuthUtil releaseAuthUtil = null;

    private ReleaseDowntimesUtil(){
        releaseUtil = ReleaseUtil.getInstance();
        releaseAuthUtil = ReleaseAuthUtil.getInstance();
    }

    public static ReleaseDowntimesUtil getInstance() throws Exception {
        if (releaseDowntimesUtil == null) {
            releaseDowntimesUtil = new ReleaseDowntimesUtil();
        }
        return releaseDowntimesUtil;
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest request) throws Exception {
        // This early exit reads info.operationName, while the workflow check below reads
        // request.convenienceOperationName.
        if("metainfo".equals(info.operationName) || "allowed_values".equals(info.operationName) || "_links".equals(info.operationName)){
            return true;
        }
        // The system user and requests whose policy skips authorization both reach the final true
        // without any stage or rights check.
        if(!ServiceDeskUtil.getInstance().getSystemUser().equals(request.userId)) {
            if(!request.requestPolicy.skipAuthorization){
                EntityBeanObject releaseObj = releaseUtil.getParentReleaseObject(request,info);
                EntityOperation operation=info.originalEntityOperation;
                // With workflow driven stages, downtimes are restricted by the planning/deployment stages the release allows
                if(!"_links".equals(request.convenienceOperationName) && ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(releaseObj)) {
                    List<Long> availableStageList = releaseUtil.getAllowedStageIds(releaseObj);
                    // Planning and deployment stage ids are looked up by internal name; a stage
                    // counts as present only when its id is in the release's allowed list.
                    HashMap<String, Long> downtimeStageIds=(HashMap)releaseUtil.getDowntimeStageIds();
                    Long planningStage= downtimeStageIds.get(ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName());
                    Long deploymentStage= downtimeStageIds.get(ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName());
                    boolean isPlanningPresent=availableStageList.contains(planningStage);
                    boolean isDeploymentPresent=availableStageList.contains(deploymentStage);
                    // For create, update and delete, the mix of allowed stages decides. Neither
                    // stage present gives 4002. With planning only, a non-delete payload may not
                    // carry actual times. With deployment only, the payload must carry an actual
                    // time and DELETE is refused. Example: planning allowed, deployment not,
                    // update carrying actual_start_time gives 4002.
                    if(ReleaseConstants.CUD_OPERATIONS.contains(operation)){
                        String operationKey = ReleaseConstants.CUD_I18N_MAP.get(operation.name());
                        if (!isPlanningPresent && !isDeploymentPresent) {
                            throw new SDPAPIException(SDPAPIUtil.getI18NString("subentity.operation.not.allowed", new Object[]{SDPAPIUtil.getI18NString("sdp.change.downtime"), SDPAPIUtil.getI18NString(operationKey)}), 4002);
                        }
                        if(isPlanningPresent && !isDeploymentPresent && eob!=null && (eob.has("actual_start_time") || eob.has("actual_end_time")) && operation!=EntityOperation.DELETE){
                            throw new SDPAPIException(SDPAPIUtil.getI18NString("subentity.operation.not.allowed", new Object[]{SDPAPIUtil.getI18NString("sdp.change.downtime"), SDPAPIUtil.getI18NString(operationKey)}), 4002);
                        }
                        if(!isPlanningPresent && isDeploymentPresent){
                            if(eob!=null && !eob.has("actual_start_time") && !eob.has("actual_end_time")){
                                throw new SDPAPIException(SDPAPIUtil.getI18NString("subentity.operation.not.allowed", new Object[]{SDPAPIUtil.getI18NString("sdp.change.downtime"), SDPAPIUtil.getI18NString(operationKey)}), 4002);
                            }
                            // Here DELETE is denied by returning false rather than by raising
                            // 4002.
                            if(EntityOperation.DELETE.equals(operation)){
                                return false;
                            }
                        }
                    }
                    else{
                        // Operations outside create, update and delete, such as GET, only need
                        // either stage to be allowed.
                        if (!isPlanningPresent && !isDeploymentPresent) {
                            String operationKey = ReleaseConstants.CUD_I18N_MAP.get(operation.name());
                            throw new SDPAPIException(SDPAPIUtil.getI18NString("subentity.operation.not.allowed", new Object[]{SDPAPIUtil.getI18NString("sdp.change.downtime"), SDPAPIUtil.getI18NString(operationKey)}), 4002);
                        }
                    }
                }
                // After the stage gate, a read needs view rights on the release; writes need the
                // cached edit flags plus edit rights on the matching stage.
                if(EntityOperation.GET.equals(operation)) {
                    return releaseAuthUtil.canView(releaseObj, request.userId);
                } else {
                    // Both flags come from the transient-value cache when already set for this
                    // request; if neither is true, every write is denied.
                    boolean canEditScheduledDt = getInstance().canEditScheduleOnly(request);
                    boolean canEditActualDt = getInstance().canEditActualOnly(request);
                    if(!canEditActualDt && !canEditScheduledDt) {
                        return false;
                    }
                    boolean canEditPlanningStage = releaseAuthUtil.canEditStage(releaseObj, ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName(), request.userId);
                    boolean canEditDeploymentStage = releaseAuthUtil.canEditStage(releaseObj, ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName(), request.userId);
                    // Copying scheduled times into actual ones needs actual editing (release in
                    // deployment) and edit rights on the deployment stage.
                    if("copy_scheduled_to_actual".equals(info.operationName)) {
                        return canEditActualDt && canEditDeploymentStage;
                    } else if(EntityOperation.ADD.equals(operation)) {
                        // An ADD is allowed only before planning is crossed, and only with
                        // scheduled editing plus planning rights or actual editing plus deployment
                        // rights.
                        return !releaseUtil.isStageCrossed(releaseObj, ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName()) && ( (canEditScheduledDt && canEditPlanningStage) || (canEditActualDt && canEditDeploymentStage) );
                    } else if(EntityOperation.DELETE.equals(operation)) {
                        // A DELETE is possible only before planning is crossed. The user also needs
                        // edit rights on at least one matching time kind and stage.
                        return !releaseUtil.isStageCrossed(releaseObj, ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName()) && ( (canEditScheduledDt && canEditPlanningStage) || (canEditActualDt && canEditDeploymentStage) );
                    } else if(eob!=null && EntityOperation.UPDATE.equals(operation)) {
                        // No UPDATE is allowed once the release has crossed deployment.
                        if(releaseUtil.isStageCrossed(releaseObj, ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName())) {
                            return false;
                        } else {
                            // The stored time_type picks the required rights, so changing
                            // time_type in the payload does not change which pairing applies;
                            // SCHEDULED_ACTUAL accepts either pairing.
                            String timeType = info.oldBean.optString("time_type");
                            if("SCHEDULED_ACTUAL".equals(timeType)) {
                                return ( (canEditScheduledDt && canEditPlanningStage) || (canEditActualDt && canEditDeploymentStage) );
                            } else if("SCHEDULED".equals(timeType)) {
                                return (canEditScheduledDt && canEditPlanningStage);
                            } else if("ACTUAL".equals(timeType)) {
                                return (canEditActualDt && canEditDeploymentStage);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo navInfo){
        try {
            // configuration_items is dropped from metainfo when the CMDB module is off, and also
            // when that check itself throws.
            if(field.getName().equals("configuration_items") && !(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule"))){
                return false;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void getNonEditableFields(Long releaseID, EntityBeanObject downtimeObj, String operation, JSONArray fields, APIRequest request) {
        try{
            boolean canEditScheduled = canEditScheduleOnly(request);
            boolean canEditActual = canEditActualOnly(request);
            // On edit with actual editing allowed, a non-ACTUAL downtime whose scheduled part is
            // no longer editable gets service_to_be_down, downtime_type and configuration_items
            // locked. Example: release in deployment after planning was crossed, SCHEDULED
            // downtime: all three are non-editable.
            if(canEditActual && "edit".equals(operation) && downtimeObj!=null){
                boolean canOnlyEditSchedule = !"ACTUAL".equals(downtimeObj.optString("time_type")) && !canEditScheduled;
                if(canOnlyEditSchedule) {
                    fields.put("service_to_be_down");
                    fields.put("downtime_type");
                    fields.put("configuration_items");
                }
            }
            // Users without the EnableCMDB role cannot edit configuration_items; the contains
            // check keeps it from being listed twice when the branch above already added it.
            if(!(ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")) && "edit".equals(operation) && !fields.toList().contains("configuration_items")){
                fields.put("configuration_items");
            }
        } catch (Exception ex){
            // Failures are logged, and the fields array keeps whatever was added before the
            // failure.
            LOGGER.log(Level.SEVERE, "Exception while getting downtime non editable fields", ex);
        }
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest request) throws Exception {
        JSONObject inputJSON = request.inputData.getInputJSON();
        // A "stage" input narrows the list by TIME_TYPE: planning gives SCHEDULED_ACTUAL or
        // SCHEDULED, deployment gives SCHEDULED_ACTUAL or ACTUAL, and any other value leaves the
        // query unchanged.
        if(inputJSON != null && !inputJSON.isNull("stage")) {
            Criteria crit = null, origCrit = null;
            String stageParam = inputJSON.getString("stage");
            if(ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName().equals(stageParam)) {
                crit = new Criteria(Column.getColumn("ReleaseDownTimeDetails", "TIME_TYPE"), "SCHEDULED_ACTUAL", 0);
                crit = crit.or(new Criteria(Column.getColumn("ReleaseDownTimeDetails", "TIME_TYPE"), "SCHEDULED", 0));
            } else if(ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName().equals(stageParam)) {
                crit = new Criteria(Column.getColumn("ReleaseDownTimeDetails", "TIME_TYPE"), "SCHEDULED_ACTUAL", 0);
                crit = crit.or(new Criteria(Column.getColumn("ReleaseDownTimeDetails", "TIME_TYPE"), "ACTUAL", 0));
            }
            if(crit != null) {
                origCrit = query.getCriteria();
                // The stage filter is ANDed with existing criteria so scoping already on the query
                // is kept.
                query.setCriteria(origCrit==null ? crit : origCrit.and(crit));
            }
        }
    }

    @Override
    public void addDODetails(DataObject downtimeDO, APIRequest apiRequest) throws Exception {}

    @Override
    public void afterDBEvent(EntityEvent event) {
    }

    @Override
    public void beforeDBEvent(EntityEvent event){}

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {}
    @Override
    public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest request) throws Exception {
        // The release schedule bounds are checked first; only then are non-time field changes
        // checked against the edit flags.
        EntityBeanObject releaseObj=releaseUtil.getParentReleaseObject(request);
        validateDowntimeWithParentSchedule(currentBean,releaseObj);
        if(diff != null) {
            Set<String> diffFields = diff.keySet();
            // Removing from the key set view also removes these four time fields from the diff map
            // itself; whatever remains are the non-time fields changed.
            diffFields.removeAll(Arrays.asList("scheduled_start_time", "scheduled_end_time", "actual_start_time", "actual_end_time"));
            // ACTUAL downtimes are judged by canEditActualOnly, all other time types by
            // canEditScheduleOnly; changed non-time fields while that flag is false give 4009
            // naming them.
            boolean canOnlyEditSchedule = "ACTUAL".equals(currentBean.optString("time_type")) ? !getInstance().canEditActualOnly(request) : !getInstance().canEditScheduleOnly(request);
            if(!diffFields.isEmpty() && canOnlyEditSchedule) {
                throw new SDPAPIException(4009, new ArrayList(diffFields));
            }
        }
    }

    @Override
    public boolean canEditScheduleOnly(APIRequest apiRequest) throws Exception {
        // Cached per request, so the parent release lookup and stage check run at most once per
        // request.
        if(apiRequest.getTransientValue("CAN_EDIT_SCHEDULED") != null){
            return (Boolean) apiRequest.getTransientValue("CAN_EDIT_SCHEDULED");
        }
        EntityBeanObject releaseObj = releaseUtil.getParentReleaseObject(apiRequest);
        // Scheduled times stay editable until the release crosses the planning stage.
        boolean allowed = !releaseUtil.isStageCrossed(releaseObj,ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName());
        apiRequest.setTransientValue("CAN_EDIT_SCHEDULED", allowed);
        return allowed;
    }

    @Override
    public boolean canEditActualOnly(APIRequest apiRequest) throws Exception {
        if(apiRequest.getTransientValue("CAN_EDIT_ACTUAL") != null){
            return (Boolean) apiRequest.getTransientValue("CAN_EDIT_ACTUAL");
        }
        EntityBeanObject releaseObj = releaseUtil.getParentReleaseObject(apiRequest);
        // Actual times are editable only while the release's current stage is exactly deployment;
        // this expects the parent release bean to carry a "stage" with "internal_name".
        boolean allowed  = ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName().equals(releaseObj.getEntityBeanObject("stage").getString("internal_name"));
        apiRequest.setTransientValue("CAN_EDIT_ACTUAL",allowed);
        return allowed;
    }

    @Override
    public void addAdditionalDataInMetaInfo(JSONObject metainfoFields, APIRequest apiRequest) throws Exception {
        // When reached through a release path while the release is in deployment, both actual
        // times are marked mandatory in metainfo.
        if(apiRequest.navigationInfo.getEntityIdInPath("release")!=null && canEditActualOnly(apiRequest)) {
            metainfoFields.getJSONObject("actual_start_time").put("mandatory",true);
            metainfoFields.getJSONObject("actual_end_time").put("mandatory",true);
        }

        // Without the EnableCMDB role, configuration_items stays visible in metainfo but is marked
        // non-editable.
        if(!(ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB"))) {
            String field = "configuration_items";
            if(metainfoFields.has(field)) {
                JSONObject data = metainfoFields.getJSONObject(field);
                data.put("editable", false);
                metainfoFields.put(field, data);
            }
        }
    }

    @Override
    public void scopeEntityData(APIRequest request, EntityBeanObject obj) {
        try {
            // configuration_items is stripped from returned data when the CMDB module is off; if
            // the check throws, the trace is printed and the object is left as is.
            if(!(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule"))){
                obj.remove("configuration_items");
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void scopeListData(APIRequest request, SelectQuery query, ListInfo listInfo, JSONArray result) throws Exception {

    }

    /**
     * Keeps both scheduled and actual downtime times inside the release's scheduled window, and
     * skips any comparison where either side is absent. Example: release scheduled 1000 to 5000,
     * downtime actual_end_time 6000: 4001 on actual_end_time; an actual_start_time of exactly 1000
     * passes.
     */
    private void validateDowntimeWithParentSchedule(EntityBeanObject downtimeBean, EntityBeanObject releaseBean) throws Exception {
        Long downtime_scheduled_start=downtimeBean.getDateTimeValue("scheduled_start_time");
        Long downtime_scheduled_end=downtimeBean.getDateTimeValue("scheduled_end_time");
        Long downtime_actual_start=downtimeBean.getDateTimeValue("actual_start_time");
        Long downtime_actual_end=downtimeBean.getDateTimeValue("actual_end_time");
        // The helper returns JSONObject.NULL when the release has no such time; otherwise the
        // epoch value is read from the object's "value" key.
        Object startObject=releaseUtil.checkAndFillReleaseSubEntitiesInBean(releaseBean, "scheduled_start_time");
        Long release_scheduled_start=startObject!=JSONObject.NULL?((JSONObject)startObject).getLong("value"):null;
        Object endObject=releaseUtil.checkAndFillReleaseSubEntitiesInBean(releaseBean, "scheduled_end_time");
        Long release_scheduled_end=endObject!=JSONObject.NULL?((JSONObject)endObject).getLong("value"):null;
        // Only a strictly earlier start or strictly later end fails, so times equal to the release
        // bounds are accepted.
        if(release_scheduled_start!=null && downtime_scheduled_start!=null && release_scheduled_start>downtime_scheduled_start){
            throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "scheduled_start_time");
        }
        if(release_scheduled_end!=null && downtime_scheduled_end!=null && downtime_scheduled_end>release_scheduled_end){
            throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "scheduled_end_time");
        }
        if(release_scheduled_start!=null && downtime_actual_start!=null && release_scheduled_start>downtime_actual_start){
            throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "actual_start_time");
        }
        if(release_scheduled_end!=null && downtime_actual_end!=null && downtime_actual_end>release_scheduled_end){
            throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "actual_end_time");
        }
    }
}

/*
 * Specializes the task handler for tasks that sit under a release, so that access, history, links
 * and allowed values all depend on the parent release through ReleaseUtil and ReleaseAuthUtil.
 * isAuthorized gives the "organize" operation to anyone who can edit the release. Otherwise it
 * uses the release's child-entity check, and a failed single GET or UPDATE falls back to task
 * ownership or group membership. Assign history is copied to the parent under API field names.
 * Release stage ids are added to parent-history snapshots and restrict both list links and
 * selectable stages.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseTaskHandler extends TaskHandler {

    public ReleaseTaskHandler(Entity entity) {
        super(entity);
    }


    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob ,APIRequest apiRequest) throws Exception {

        // The "organize" operation skips the per-task check: the release id is read from the
        // request path under the parent entity's name, and edit rights on that release decide.
        if("organize".equals(apiRequest.convenienceOperationName)) {
            String parentName = apiRequest.navigationInfo.getParentEntity().getName();
            Long parentId = apiRequest.navigationInfo.getEntityIdInPath(parentName);

            EntityBeanObject releaseBean = ReleaseUtil.getInstance().getReleaseDetails(parentId);
            return ReleaseAuthUtil.getInstance().canEditRelease(releaseBean,apiRequest.userId);
        }

        EntityOperation operation = authInfo.originalEntityOperation;

        // A top-level update is judged against the stored task (oldBean), so the check sees the
        // current owner and group rather than the values being sent. Child operations and all
        // other operations use the bean passed in.
        EntityBeanObject entityBeanToCheck = !authInfo.childOperation && operation == EntityOperation.UPDATE ? authInfo.oldBean : eob;

        boolean basicPermission = ReleaseAuthUtil.getInstance().isChildEntityOperationAuthorized(authInfo, entityBeanToCheck,apiRequest);

        // The fallback runs only when basic permission failed on a single-record GET or UPDATE;
        // list reads and other operations return the basic result unchanged.
        if(!basicPermission && !authInfo.isGetList && Arrays.asList(EntityOperation.GET,EntityOperation.UPDATE).contains(operation)){
            if(authInfo.parentInfo.getParentBean() != null){
                if(authInfo.parentInfo.getParentBean().getDateTimeValue("deleted_time")!=null){
                    return false;
                }
            } else {
                // With no parent bean, the release id from the path is loaded as the system user,
                // fetching only deleted_time; any non-null result ends the check with false.
                EntityBeanObject releaseObj = ReleaseUtil.getInstance().getReleaseBeanWithReqFields(authInfo.parentInfo.getEntityIdInPath("release"), Collections.singletonList("deleted_time"), true, HdServiceDeskUtil.getInstance().getSystemUser());
                if(releaseObj != null){
                    return false;
                }
            }
            if (entityBeanToCheck != null) {
                // A group without an owner grants access if the user id is a key in that group's
                // queue-technician map. Once an owner is set, only an exact owner match counts,
                // and group membership is ignored.
                if (!entityBeanToCheck.isNull("group") && entityBeanToCheck.isNull("owner")) {
                    return HdServiceDeskUtil.getInstance().getQueueTechnicians(entityBeanToCheck.getEntityBeanObject("group").getId().toString()).get(apiRequest.userId) != null;
                }
                if (!entityBeanToCheck.isNull("owner")) {
                    return apiRequest.userId.equals(entityBeanToCheck.getEntityBeanObject("owner").getId());
                }
            }else{
                LOGGER.log(Level.INFO, "Basic auth is false, so checking for group and owner for the task ");
                // With no bean to inspect, TaskUtil resolves the owner and group ids into a map
                // under "ownerId" and "groupId"; either may be absent.
                HashMap<String,Object> map = TaskUtil.getInstance().setDetailsForAuthorization(apiRequest, authInfo, this.entity, eob);
                Long taskOwner = map.get("ownerId") != null ?(Long) map.get("ownerId") : null; Long taskGroup = map.get("groupId") != null ?(Long) map.get("groupId") : null;
                boolean isTaskAssociated = Boolean.FALSE;
                if(taskOwner!=null) {
                    isTaskAssociated = apiRequest.userId.equals(taskOwner);
                }
                // Group membership is looked up only when the owner did not already match.
                if(taskGroup!=null && !isTaskAssociated) {
                    isTaskAssociated = HdServiceDeskUtil.getInstance().getQueueTechnicians(taskGroup.toString()).get(apiRequest.userId) != null;
                }
                // Only GET returns the association result. For example, a group technician doing
                // an UPDATE falls through and gets basicPermission, which is false here.
                if(apiRequest.operation.equals(EntityOperation.GET)){
                    return isTaskAssociated;
                }
            }
        }
        return basicPermission;
    }

    @Override
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newDO) throws Exception{

        EntityBeanObject eob = super.getPartialFieldsForParentHistory(newDO);
        // The stage comes from the first ReleaseToTasks row's STAGEID, so the parent's history
        // snapshot records which release stage the task belongs to.
        if (newDO.containsTable("ReleaseToTasks")) {
            Long releaseStageID = (Long) newDO.getFirstRow("ReleaseToTasks").get("STAGEID");
            eob.put("stage", releaseStageID);
        }
        return eob;
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // Tags keep the base naming. Every other reference value is parsed as a long id and
        // replaced by its "name" from partial data, or returned unchanged when no name exists.
        if("tags".equals(field.getName())){
            return super.getNameForReferEntity(value,field);
        }
        JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), Long.parseLong(value.toString()));
        if (partialData.has("name")) {
            value = partialData.get("name");
        }
        return value;
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {

        super.propagateHistoryToParent(id,operation,desc,childDO,info,historyDiffValues,partialObj,entityIDMap,additionalInfo);
        // Assignments are also written to the parent's history after the base propagation. Column
        // names OwnerID and GroupID become the API fields owner and group, and other names pass
        // through.
        if(operation.equals("assign")){
            APIHandler handler = info.getParentEntity().getHandlerInstance();
            List<FieldDiff> newHistoryDiffValues = new ArrayList<>();
            for(FieldDiff hisDiffValue : historyDiffValues){
                String fieldName = hisDiffValue.getFieldOrColName();
                if(fieldName.equals("OwnerID")){
                    fieldName = "owner";
                }
                else if(fieldName.equals("GroupID")){
                    fieldName = "group";
                }
                FieldDiff modifiedFieldDiff = new FieldDiff(fieldName, hisDiffValue.getOldValue(), hisDiffValue.getNewValue());
                newHistoryDiffValues.add(modifiedFieldDiff);
            }
            ((PreDefaultEntityHandler)handler).addHistoryForChildUpdate(info.getParentId(), entity, entity.getName() + "_" + operation, desc, newHistoryDiffValues, childDO, entityIDMap, null);
        }
    }

    @Override
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        JSONArray links=new JSONArray();
        // Detail views always get the base links.
        if(!forListView){
            links=super.getLinks(eid, apiRequest,eob,forListView,includeList);
        }
        else {
            JSONObject inputData = apiRequest.inputData.getInputJSON();
            // A list request with no input, empty input, or only operations_required gets the base
            // links without any stage check.
            if(inputData == null || inputData.length() == 0 || (inputData.length() == 1 && inputData.opt("operations_required") != null)){
                links = super.getLinks(eid, apiRequest,eob,forListView,includeList);
            }
            else {
                EntityBeanObject releaseObject = ReleaseUtil.getInstance().getParentReleaseObject(apiRequest);
                List<Long> editPermittedStageIds = ReleaseAuthUtil.getInstance().getEditPermittedStageIds(releaseObject, apiRequest.userId);
                JSONObject stage_data=(JSONObject)inputData.opt("release_stage");
                // The id is compared both as read and as a Long because JSON may hold it as a
                // string or Integer; for example "id":"5" misses the first test but matches 5L.
                // With no match, the empty array is returned.
                if (stage_data == null || editPermittedStageIds.contains(stage_data.get("id")) || editPermittedStageIds.contains(Long.valueOf(stage_data.get("id").toString()))) {
                    links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
                }
            }
        }
        return links;
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(cri,referEnt,referringEntityId,referringField, referEntData,currentValueInDB,joins,apiRequest);
        // Only the release_stage reference is narrowed, to the stages the user may edit in the
        // parent release.
        if(referEnt.getName().equals("release_stage")) {
            EntityBeanObject releaseObject = ReleaseUtil.getInstance().getParentReleaseObject(apiRequest);
            List<Long> editPermittedStageIds = ReleaseAuthUtil.getInstance().getEditPermittedStageIds(releaseObject, apiRequest.userId);
            // An empty permitted list adds no filter and leaves the base criteria as they are.
            if(!editPermittedStageIds.isEmpty()) {
                // comparator 8: stage id is one of the permitted ids
                Criteria tmpCrit = new Criteria(Column.getColumn("ReleaseStageDefinition", "STAGEID"), editPermittedStageIds.toArray(), 8);
                // A null base criteria is replaced by the stage filter; otherwise the two are
                // combined with AND.
                criteria = criteria == null ? tmpCrit : criteria.and(tmpCrit);
            }
        }
        return criteria;
    }
}

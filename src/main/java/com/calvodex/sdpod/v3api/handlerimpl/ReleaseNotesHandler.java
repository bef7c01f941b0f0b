/*
 * Handles notes attached to a release on top of the generic notes handler, adding release-specific
 * rules for authorization, sorting and history. isAuthorized finds the parent release bean in the
 * parent info or the request's transient values and stores it back into the parent info. It then
 * rejects adds to stages that the release workflow does not allow and refuses writes on a trashed
 * release. When a bean is present it limits update and delete to the note's author; other writes
 * need view or edit rights on the release. The history hooks put the request's description and the
 * stage id into the partial fields and drop last-updated fields from diffs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ReleaseWorkflowUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ReleaseNotesHandler extends NotesHandler {

    private static Logger logger = Logger.getLogger(ReleaseNotesHandler.class.getName());

    public ReleaseNotesHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
            return false;
        }

        EntityOperation operation = info.originalEntityOperation;

        // The parent info's bean takes precedence, and the PARENT_RELEASE_JSON transient value is
        // only the fallback. Writing the bean back below lets later steps that read the parent
        // info see the same release.
        EntityBeanObject releaseObj = (info.parentInfo.getParentBean() != null) ? info.parentInfo.getParentBean() :
                (EntityBeanObject) apiRequest.getTransientValue("PARENT_RELEASE_JSON");
        if (null == info.parentInfo.getParentBean()) {
            info.parentInfo.setParentBean(releaseObj);
        }
        Long stageId = null;
        // The stage may arrive without an id, so its id is then looked up through the
        // release_stage entity's unique value in the bean.
        if (eob != null && !eob.isNull("stage")) {
            EntityBeanObject stage = eob.getEntityBeanObject("stage");
            stageId = (stage.has("id")) ? stage.getId() :
                    APIFrameworkUtil.getIDForUniqueValue(Entity.getByName("release_stage"), stage);
        }
        // Only ADD is checked against the allowed stages, and only when the request names a stage
        // and workflow-driven stages are enabled for the release. A stage outside the allowed set
        // fails with error 4002.
        if (operation.equals(EntityOperation.ADD) && stageId != null &&
                ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(releaseObj) &&
                !ReleaseUtil.getInstance().getAllowedStageIds(releaseObj).contains(stageId)) {
            throw new SDPAPIException(SDPAPIUtil.getI18NString("subentity.operation.not.allowed", new Object[]{SDPAPIUtil.getI18NString("sdp.common.note"), SDPAPIUtil.getI18NString("common.updated")}), 4002);
        }
        // A trashed release blocks every non-GET operation before the authorship check, even for
        // the note's own author.
        if (!EntityOperation.GET.equals(operation) && ReleaseUtil.getInstance().isTrashed(releaseObj)) {
            return false;
        }
        else if (eob != null && (operation.equals(EntityOperation.UPDATE) || operation.equals(EntityOperation.DELETE))) {
            // The stored note's added_by is preferred over the incoming bean. The result grants
            // access only when it equals the requesting user's id.
            Long noteUserId = (info.oldBean != null) ? (((EntityBeanObject) info.oldBean.opt("added_by")).getId()) :
                    eob.getEntityBeanObject("added_by").getId();
            return noteUserId.equals(apiRequest.userId);
        }
        else  if (!EntityOperation.GET.equals(operation)) {
            // Updates and deletes with a bean present have already returned, so this branch covers
            // ADD and bean-less update or delete. UPDATE then checks the stored old bean.
            EntityBeanObject entityBeanToCheck = (operation != EntityOperation.UPDATE) ? eob : info.oldBean;
            if(null != entityBeanToCheck) {
                // A note without a stage needs only view rights on the release, while a note tied
                // to a stage needs release edit rights.
                if(null == entityBeanToCheck.optJSONObject("stage")) {
                    return ReleaseAuthUtil.getInstance().canView(releaseObj, apiRequest.userId);
                }
                return ReleaseAuthUtil.getInstance().canEditRelease(releaseObj, apiRequest.userId);
            }
        }
        // GET requests, and writes with no bean to inspect, pass once the superclass check has
        // succeeded.
        return true;
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws  Exception {
        // If the caller gives no sort field, the list falls back to last_updated_time before the
        // superclass applies the sort.
        if (input.getSortField() == null) {
            input.setSortField("last_updated_time");
        }
        super.handleSortField(input, query);
    }

    @Override
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newDO) throws Exception {
        EntityBeanObject ebo = super.getPartialFieldsForParentHistory(newDO);
        String desc = (String) newDO.getFirstValue("ReleaseNotes", "NOTESTEXT");
        APIRequest req = APIContext.getAPIRequest();
        // The request's current bean overrides the stored NOTESTEXT, so history records the
        // description as submitted in this request.
        if(req != null && req.inputData != null && req.inputData.getCurrentBeanObject() != null)
            desc = req.inputData.getCurrentBeanObject().optString("description");
        // This reads the first ReleaseNotes row of the new data object, and the stage is added to
        // history only when that row has a stage id.
        Long stageId = (Long) newDO.getFirstRow("ReleaseNotes").get("STAGEID");
        if(stageId != null)
            ebo.put("stage",stageId);
        ebo.put("description", desc);
        return ebo;
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diffs = super.getDiff(olddo, newdo);
        List<FieldDiff> toRemove = new ArrayList<>();
        for(FieldDiff diff : diffs) {
            String fieldName = diff.getFieldOrColName();
            // Matching is by suffix, so any field or column name ending in last_updated_by or
            // last_updated_time is removed from the returned diffs.
            if(fieldName.endsWith("last_updated_by") || fieldName.endsWith("last_updated_time")) {
                toRemove.add(diff);
            }
        }
        // Removal happens after the loop because removing from the list while iterating it with
        // for-each would throw ConcurrentModificationException.
        diffs.removeAll(toRemove);
        return diffs;
    }

}

/*
 * Authorizes requests on per-stage data records of a release and trims what they write to history.
 * isAuthorized lets skipped-authorization requests, sub-requests, metainfo and _links operations,
 * and media requests through at once. GETs only enforce the workflow's allowed-stage set. Writes
 * must name a stage on add, resolve the release bean from the parent info, a transient value or a
 * database lookup, and pass the same allowed-stage check. The final decision goes to the stage
 * edit permission. Diffs drop fields ending in updated_on or updated_by, and history partial
 * fields drop null values.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ReleaseWorkflowUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseStageDataHandler extends DefaultEntityHandler {
    private static final Logger LOGGER = Logger.getLogger(ReleaseStageDataHandler.class.getName());

    public ReleaseStageDataHandler(Entity entity) throws Exception {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (!super.isAuthorized(authInfo, definedRoles, eob, apiRequest)) {
            return false;
        }
        EntityOperation oper = authInfo.originalEntityOperation;
        NavigationInfo navInfo = apiRequest.navigationInfo;
        // These bypasses come after the superclass check, so they skip only the release and stage
        // rules below.
        if (apiRequest.requestPolicy.skipAuthorization || apiRequest.isSubRequest() || "metainfo".equals(apiRequest.convenienceOperationName) || "_links".equals(apiRequest.convenienceOperationName) || "media".equals(apiRequest.entity.getName())) {
            return true;
        }
        // For a GET with navigation info, the release is loaded by the navigation parent id. Only
        // beans that carry a stage are checked, and only when workflow-driven stages are on. Every
        // other GET returns true without an edit check.
        if (EntityOperation.GET.equals(oper) && navInfo != null) {
            EntityBeanObject releaseBean = ReleaseUtil.getInstance().getReleaseBeanWithReqFields(navInfo.getParentId());
            if (eob != null && eob.has("stage") && ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(releaseBean)) {
                EntityBeanObject stageObj = eob.getEntityBeanObject("stage");
                if (!ReleaseUtil.getInstance().getAllowedStageIds(releaseBean).contains(stageObj.getId())) {
                    // The operation's enum name is mapped through CUD_I18N_MAP to an i18n key for
                    // the error text.
                    String operation = ReleaseConstants.CUD_I18N_MAP.get(oper.name());
                    throw new SDPAPIException(SDPAPIUtil.getI18NString("subentity.operation.not.allowed", new Object[]{SDPAPIUtil.getI18NString("zia.data"), SDPAPIUtil.getI18NString(operation)}), 4002);
                }
            }
            return true;
        }
        // ADD needs a stage that is present, not JSON null and not an empty object; otherwise the
        // request fails with 4012 naming the stage field.
        if (oper.equals(EntityOperation.ADD) && eob != null && (!eob.has("stage") || (eob.has("stage") && (eob.opt("stage") == JSONObject.NULL || eob.optJSONObject("stage").length() == 0)))) {
            throw new SDPAPIException(4012, "stage");
        }
        // The release id from the path is used only when neither the parent info nor the
        // PARENT_RELEASE_JSON transient value supplies the release bean.
        Long releaseId = authInfo.parentInfo.getEntityIdInPath("release");
        EntityBeanObject releaseBean = authInfo.parentInfo.getParentBean() != null ? authInfo.parentInfo.getParentBean() : (EntityBeanObject) apiRequest.getTransientValue("PARENT_RELEASE_JSON");
        if (releaseBean == null) {
            releaseBean = ReleaseUtil.getInstance().getReleaseBeanWithReqFields(releaseId);
        }
        // UPDATE checks the stage on the stored old bean, so the stage the record belongs to is
        // checked rather than the one requested. Other operations with no incoming bean also fall
        // back to the old bean.
        EntityBeanObject entityBeanToCheck = (oper != EntityOperation.UPDATE && eob != null) ? eob : authInfo.oldBean;
        EntityBeanObject stageBean = entityBeanToCheck != null ? entityBeanToCheck.getEntityBeanObject("stage") : null;
        if (stageBean != null && ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(releaseBean) && !ReleaseUtil.getInstance().getAllowedStageIds(releaseBean).contains(stageBean.getId())) {
            String operation = ReleaseConstants.CUD_I18N_MAP.get(oper.name());
            throw new SDPAPIException(SDPAPIUtil.getI18NString("subentity.operation.not.allowed", new Object[]{SDPAPIUtil.getI18NString("zia.data"), SDPAPIUtil.getI18NString(operation)}), 4002);
        }
        // On ADD the request's stage may carry only a unique value, so its id is resolved and the
        // bean is replaced with cached partial stage data. canEditStage then receives that cached
        // data.
        if (oper == EntityOperation.ADD && stageBean != null) {
            Long stageId = (stageBean.has("id")) ? stageBean.getId() : APIFrameworkUtil.getIDForUniqueValue(Entity.getByName("release_stage"), stageBean);
            stageBean = ReleaseAdminUtil.getInstance().getStagePartialDataFromCache(stageId, "id");
        }
        // With no stage resolved from either the request or the old bean, the request fails with
        // 4001 naming the stage field.
        if (stageBean == null) {
            throw new SDPAPIException(4001, "stage");
        }
        return ReleaseAuthUtil.getInstance().canEditStage(releaseBean, stageBean, apiRequest.userId);
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diffs = super.getDiff(olddo, newdo);
        List<FieldDiff> toRemove = new ArrayList<>();
        for (FieldDiff diff : diffs) {
            String fieldName = diff.getFieldOrColName();
            // Suffix matching removes every diff whose field or column name ends in updated_on or
            // updated_by.
            if (fieldName.endsWith("updated_on") || fieldName.endsWith("updated_by")) {
                toRemove.add(diff);
            }
        }
        diffs.removeAll(toRemove);
        return diffs;
    }
    @Override
   protected EntityBeanObject getPartialFieldsForParentHistory(DataObject dataObj) throws Exception {
        EntityBeanObject partialFields = super.getPartialFieldsForParentHistory(dataObj);
        // The loop runs over a copy of the keys so that fields can be removed from partialFields
        // while iterating.
        Set<String> fields = new HashSet<>(partialFields.keySet());
        for(String field: fields){
            if(partialFields.isNull(field)) partialFields.remove(field);
        }
        return partialFields;
    }
}

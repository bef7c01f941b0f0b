/*
 * Authorizes API access to a release's descriptive fields and records history for attachments
 * added under them. isAuthorized first lets through sub-requests, skip-authorization requests and
 * metadata-style operations. It then checks the field's stage against the release's allowed stages
 * when workflow-driven stages are enabled, and finally defers to the per-stage handler loaded once
 * at construction, or to view or edit rights on the release for a field with no stage.
 * handleHistoryForSubEntity tags attachment history with the field's internal name and passes it
 * to the release handler.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.ReleaseHandler;
import com.calvodex.sdpod.v3api.util.DescriptiveFieldsUtil;
import com.calvodex.sdpod.v3api.utils.ReleaseWorkflowUtil;
import com.calvodex.servicedesk.release.handler.ReleaseBaseHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ReleaseDescriptiveFieldsUtil extends DescriptiveFieldsUtil {

    private static final Logger LOGGER  = Logger.getLogger(ReleaseDescriptiveFieldsUtil.class.getName());

    /**
     * Shared instance, created on the first getInstance call and reused by every later call.
     */
    private static ReleaseDescriptiveFieldsUtil releaseDescFieldsUtil = null;
    /**
     * Maps a stage internal name to the handler that authorizes fields of that stage; isAuthorized
     * looks it up by the field stage's "internal_name".
     */
    private LinkedHashMap<String,ReleaseBaseHandler> stageHandlerMap = null;

    private ReleaseDescriptiveFieldsUtil() throws Exception {
        // Filled once here, so every later authorization on this shared instance uses the stage
        // handlers present when the instance was first built.
        stageHandlerMap = ReleaseAPIUtil.getInstance().getStageHandlers();
    }

    public static ReleaseDescriptiveFieldsUtil getInstance() throws Exception
    {
        if(releaseDescFieldsUtil == null){
            releaseDescFieldsUtil = new ReleaseDescriptiveFieldsUtil();
        }
        return releaseDescFieldsUtil;
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest request) throws Exception {
        EntityOperation oper = info.originalEntityOperation;
        NavigationInfo navInfo = request.navigationInfo;
        // Sub-requests, requests whose policy skips authorization, and the metainfo,
        // allowed_values, _links and images operations are allowed before any release lookup.
        if(request.requestPolicy.skipAuthorization || request.isSubRequest() || "metainfo".equals(request.convenienceOperationName) || "allowed_values".equals(request.convenienceOperationName) || "_links".equals(request.convenienceOperationName) || "images".equals(request.convenienceOperationName)){
            return true;
        }
        // A GET arriving through a navigation path loads the parent release by the path's parent
        // id and is allowed once the stage check passes, without any view check on the release.
        if(EntityOperation.GET.equals(oper) && navInfo!=null ){
            EntityBeanObject releaseBean = ReleaseUtil.getInstance().getReleaseBeanWithReqFields(navInfo.getParentId());
            if(eob!=null && eob.has("stage") && ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(releaseBean)){
                EntityBeanObject stageObj = eob.getEntityBeanObject("stage");
                // With workflow-driven stages, a field whose stage id is outside the release's
                // allowed stage ids is rejected with 4002 and a localized operation name.
                if(!ReleaseUtil.getInstance().getAllowedStageIds(releaseBean).contains(stageObj.getId())){
                    String operation = ReleaseConstants.CUD_I18N_MAP.get(oper.name());
                    throw new SDPAPIException(SDPAPIUtil.getI18NString("subentity.operation.not.allowed",new Object[]{SDPAPIUtil.getI18NString("zia.data"), SDPAPIUtil.getI18NString(operation)}), 4002);
                }
            }
            return true;
        }
        // Adding outside an upload is limited to the system user, and anyone else gets 4007; an
        // upload ADD is allowed at once, before any stage or rights check.
        if(!"upload".equals(request.convenienceOperationName) && oper.equals(EntityOperation.ADD) && !(request.userId.equals(ServiceDeskUtil.getInstance().getSystemUser()))) {
            throw new SDPAPIException(4007);

        } else if("upload".equals(request.convenienceOperationName) && oper.equals(EntityOperation.ADD)) {
            return true;
        }
        Long releaseId = navInfo.getParentId();
        // The release bean is taken from the auth info's parent bean, then from the
        // "PARENT_RELEASE_JSON" transient value, and only when both are absent is it fetched by
        // the parent id.
        EntityBeanObject relBean = (info.parentInfo.getParentBean() != null) ? info.parentInfo.getParentBean() : (EntityBeanObject) request.getTransientValue("PARENT_RELEASE_JSON");
        if(relBean == null) {
            relBean = ReleaseUtil.getInstance().getReleaseBeanWithReqFields(releaseId);
        }

        EntityBeanObject entityBeanToCheck;
        // For a non-upload UPDATE the stored bean is checked, so the stage the field is in now
        // governs rather than any stage sent in the payload.
        if(EntityOperation.UPDATE.equals(request.operation) && !"upload".equals(request.convenienceOperationName)){
            entityBeanToCheck = info.oldBean;
        } else {
            entityBeanToCheck = eob;
        }

        EntityBeanObject stageBean = entityBeanToCheck.getEntityBeanObject("stage");
        if(stageBean != null) {
            if(ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(relBean) && !ReleaseUtil.getInstance().getAllowedStageIds(relBean).contains(stageBean.getLong("id"))) {
                String operation = ReleaseConstants.CUD_I18N_MAP.get(oper.name());
                throw new SDPAPIException(SDPAPIUtil.getI18NString("subentity.operation.not.allowed",new Object[]{SDPAPIUtil.getI18NString("zia.data"), SDPAPIUtil.getI18NString(operation)}), 4002);
            }
        }
        // Authorization is delegated to the handler of the stage the field belongs to; a field in no stage needs
        // view on the release to be read and edit on it otherwise.
        if(stageBean == null) {
            return EntityOperation.GET.equals(oper) ? ReleaseAuthUtil.getInstance().canView(relBean, request.userId) : ReleaseAuthUtil.getInstance().canEditRelease(relBean, request.userId);
        }
        // The stage's internal name selects the handler from the map built at construction.
        return stageHandlerMap.get(stageBean.getString("internal_name")).isAuthorized(stageBean, relBean, request);
    }

    @Override
    public void handleHistoryForSubEntity(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        // History is written only for attachment children with a known parent; any other child
        // entity records nothing here.
        if(parentId!=null && "attachment".equals(childEntity.getName())){
            // The parent id is the descriptive field's own id; its internal name is stored as
            // "module" on the child before the release handler adds the history entry.
            String descriptiveFieldName = SDPAPIUtil.getEntityBeanObject("release_descriptive_field",parentId).getString("internal_name");
            childObj.put("module",descriptiveFieldName);
            ReleaseHandler handler = (ReleaseHandler) Entity.getByName("release").getHandlerInstance();
            handler.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
        }
    }

}

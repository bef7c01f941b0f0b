/*
 * Decides whether an API call on a release attachment field may go ahead, and records attachment
 * history under the owning release. A single instance is built on the first getInstance call and
 * holds the stage handler map that ReleaseAPIUtil supplies at construction. isAuthorized lets
 * exempt request kinds through and refuses non-upload adds unless the system user makes them. It
 * then finds the parent release, applies the workflow stage gate, and either checks release view
 * or edit rights or passes the decision to the handler for the field's stage.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.ReleaseHandler;
import com.calvodex.sdpod.v3api.util.AttachmentFieldsByModules;
import com.calvodex.sdpod.v3api.utils.ReleaseWorkflowUtil;
import com.calvodex.servicedesk.release.handler.ReleaseBaseHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ReleaseAttachmentFieldsImpl extends AttachmentFieldsByModules {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger(ReleaseAttachmentFieldsImpl.class.getName());
    /**
     * Created on the first getInstance call and returned on every later one.
     */
    private static ReleaseAttachmentFieldsImpl releaseAttFieldsUtil = null;
    /**
     * Keyed by stage internal name; isAuthorized looks up the field's stage here, so every stage
     * that can own an attachment field needs an entry.
     */
    private LinkedHashMap<String, ReleaseBaseHandler> stageHandlerMap = null;

    private ReleaseAttachmentFieldsImpl() throws Exception {
        this.stageHandlerMap = ReleaseAPIUtil.getInstance().getStageHandlers();
    }

    public static ReleaseAttachmentFieldsImpl getInstance() throws Exception {
        if (releaseAttFieldsUtil == null) {
            releaseAttFieldsUtil = new ReleaseAttachmentFieldsImpl();
        }
        return releaseAttFieldsUtil;
    }

    /**
     * Returns true without any check when the policy skips authorization, for sub-requests, for
     * GETs reached through navigation, and for the metainfo, allowed_values, _links and images
     * convenience operations.
     */
    public boolean isAuthorized(final AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        EntityOperation oper = info.originalEntityOperation;
        NavigationInfo navInfo = apiRequest.navigationInfo;
        if (!apiRequest.requestPolicy.skipAuthorization && !apiRequest.isSubRequest()
                && !(EntityOperation.GET.equals(oper) && navInfo != null)
                && !"metainfo".equals(apiRequest.convenienceOperationName)
                && !"allowed_values".equals(apiRequest.convenienceOperationName)
                && !"_links".equals(apiRequest.convenienceOperationName)
                && !"images".equals(apiRequest.convenienceOperationName)) {

            // An add that is not an upload fails with 4007 unless the system user makes it.
            if(!"upload".equals(apiRequest.convenienceOperationName) && oper.equals(EntityOperation.ADD) && !apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())){
                throw new SDPAPIException(4007);
            }
            // Upload adds return before the release lookup, so the stage and permission checks
            // below do not apply to them.
            if("upload".equals(apiRequest.convenienceOperationName) && oper.equals(EntityOperation.ADD)){
                return true;
            }
            // The release bean comes from the parent info first, then from the PARENT_RELEASE_JSON
            // transient value, and only then from a load by the navigation parent id.
            Long releaseId = navInfo.getParentId();
            EntityBeanObject relBean = info.parentInfo.getParentBean() != null ? info.parentInfo.getParentBean() : (EntityBeanObject) apiRequest.getTransientValue(ReleaseConstants.PARENT_RELEASE_JSON);
            if(relBean==null){
                relBean = ReleaseUtil.getInstance().getReleaseBeanWithReqFields(releaseId);
            }
            EntityBeanObject entityBeanToCheck;

            // Updates other than uploads are checked against the existing attachment field
            if(EntityOperation.UPDATE.equals(apiRequest.operation) && !"upload".equals(apiRequest.convenienceOperationName)){
                // This choice tests apiRequest.operation, whereas the add and GET checks use
                // info.originalEntityOperation.
                entityBeanToCheck = info.oldBean;
            } else {
                entityBeanToCheck = eob;
            }
            EntityBeanObject stageBean = entityBeanToCheck.getEntityBeanObject("stage");

            if(stageBean != null){
                // When stages are workflow-driven, the field's stage id must be among the
                // release's allowed stage ids, or 4002 is thrown with a message naming the
                // attachment and the operation. Without that mode, this stage-id gate does not
                // apply.
                if(ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(relBean)) {
                    if (!ReleaseUtil.getInstance().getAllowedStageIds(relBean).contains(stageBean.getLong("id"))){
                        String operation = ReleaseConstants.CUD_I18N_MAP.get(apiRequest.operation.name());
                        throw new SDPAPIException(SDPAPIUtil.getI18NString("subentity.operation.not.allowed", new Object[]{SDPAPIUtil.getI18NString("common.attachment"), SDPAPIUtil.getI18NString(operation)}), 4002);
                    }
                }
            }

            // A field in no stage needs view on the release to be read and edit on it otherwise.
            if(stageBean == null){
                return EntityOperation.GET.equals(oper) ? ReleaseAuthUtil.getInstance().canView(relBean, apiRequest.userId) : ReleaseAuthUtil.getInstance().canEditRelease(relBean, apiRequest.userId);
            }
            String stageName = stageBean.getString("internal_name");
            // The handler for the field's stage internal_name makes the final decision from the
            // stage bean, the release bean and the request.
            return this.stageHandlerMap.get(stageName).isAuthorized(stageBean, relBean, apiRequest);
        }
        return true;
    }

    @Override
    public void scopeListData(final APIRequest apiRequest, final SelectQuery query, final ListInfo listInfo, JSONArray resultArray) throws Exception {
        // Not Implemented
    }

    @Override
    public void addDetailsInDO(final APIRequest apiRequest, final DataObject attachmentFieldDO) {
        // Not Implemented
    }

    /**
     * Acts only on attachment children that have a parent id. The parent is read as a
     * release_attachment_field, its internal_name is stored as module on the child, and the
     * release handler writes the history entry.
     */
    @Override
    public void handleHistoryForSubEntity(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        if (parentId != null && "attachment".equals(childEntity.getName())) {
            String attachmentFieldName = SDPAPIUtil.getEntityBeanObject("release_attachment_field", parentId).getString("internal_name");
            childObj.put("module", attachmentFieldName);
            ReleaseHandler handler = (ReleaseHandler) Entity.getByName("release").getHandlerInstance();
            handler.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
        }
    }
}

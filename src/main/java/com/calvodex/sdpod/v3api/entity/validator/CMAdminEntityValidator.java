/*
 * Validates and prepares change-admin entities, mainly change statuses and change roles.
 * validateAndPreProcess reads the current request from APIContext and forbids any change to
 * internal_name on update. It then runs the base preprocessing and derives internal_name from name
 * where the rules allow. For roles it also normalises user_type and checks the per-stage
 * permissions against the full stage list. doFieldValidation refuses to add a status whose name
 * already exists as an internal name in the same stage, then hands over to the base field
 * validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.util.ChangeAPIConstants;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMAdminEntityValidator extends DefaultEntityValidator {

    private static Logger logger = Logger.getLogger(CMAdminEntityValidator.class.getName());

    public CMAdminEntityValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The operation is read from the request held in APIContext, not passed in, so this method
        // depends on that context being set for the current call.
        APIRequest apiRequest = APIContext.getAPIRequest();
        String entity = newBean.getEntityOrRelationName();
        boolean isAddOperation = true;
        if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
            isAddOperation = false;
            Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
            // internal_name cannot be changed once set. The diff is checked before the base
            // preprocessing runs, and any change fails with 4009.
            if (diff.containsKey("internal_name"))
                throw new SDPAPIException(4009, "internal_name");
        }
        super.validateAndPreProcess(oldBean, newBean);
        if("change_status".equals(entity)) {
            if(isAddOperation) {
                // On add, a status's internal_name is always copied from its display name.
                // doFieldValidation relies on this when it searches internal_name for duplicates.
                newBean.put("internal_name", newBean.get("name"));
            }
            if(!isAddOperation) {
                // On update, a non-prominent status gets internal_name re-synced from name only if
                // its stage is found and is not "Submmission", and its current internal_name is
                // not "Requested". For example, renaming a status in a stage with internal_name
                // "Approval" to "Awaiting CAB" sets internal_name to "Awaiting CAB".
                boolean isProminent = newBean.optBoolean("prominent");
                if(!isProminent) {
                    Entity e = Entity.getByName("change_stage");
                    // The stage is read from the cached change_stage handler by id. optLong yields
                    // 0 when stage has no id, so that lookup may return null and leave
                    // internal_name unchanged.
                    JSONObject stage = ((CachedEntityHandler) e.getHandlerInstance()).getPartialData(Long.valueOf(newBean.getJSONObject("stage").optLong("id")), "id");
                    if ((stage != null && !"Submmission".equals(stage.optString("internal_name")))
                            && !"Requested".equals(newBean.get("internal_name"))) {
                        newBean.put("internal_name", newBean.get("name"));
                    }
                }
            }
        }
        if("change_role".equals(entity)) {
            validateAndPreProcessChangeRoles(oldBean, newBean, isAddOperation);
        }
    }

    /**
     * Applies the change-role rules. It normalises user_type, guards user_type on prominent roles,
     * derives internal_name for custom roles, and collects the existing permission ids before
     * checking each stage permission.
     */
    private void validateAndPreProcessChangeRoles(EntityBeanObject oldBean, EntityBeanObject newBean, boolean isAddOperation) throws Exception {
        logger.log(Level.INFO, "Validating Change Roles");
        String internalName = newBean.optString("internal_name");
        // user_type is upper-cased before the diff below is computed, so the comparison sees the
        // normalised value.
        newBean.putOpt("user_type", newBean.getString("user_type").toUpperCase());
        boolean isProminent = newBean.optBoolean("prominent");
        if(!isAddOperation) {
            Map diff = EntityBeanUtil.getDiff(oldBean, newBean);
            // On update, prominent roles other than ChangeApprover cannot have their user_type
            // changed.
            if(isProminent) {
                if(!("ChangeApprover".equals(internalName)) && diff.containsKey("user_type")) {
                    throw new SDPAPIException(APICodes.CodeEnum.VALUE_COULD_NOT_BE_SET.getCode(), "user_type");
                }
            }
        }
        // Non-prominent roles take their name as internal_name. The four listed roles are excluded
        // and keep their existing internal_name.
        if (!isProminent && !("Line Manager".equals(internalName) || "Implementer".equals(internalName) ||
                "Reviewer".equals(internalName) || "UAT Owner".equals(internalName)))
            newBean.put("internal_name", newBean.get("name"));
        JSONArray permissions = newBean.getJSONArray("permissions");
        // On update, the ids of the existing permissions are collected, so every submitted
        // permission must refer to one of them rather than add a new entry.
        HashSet<Long> oldPermIdSet = new HashSet<>();
        if(!isAddOperation) {
            JSONArray oldPermissions = oldBean.getJSONArray("permissions");
            for (int i=0; i<oldPermissions.length(); i++) {
                JSONObject permission = oldPermissions.getJSONObject(i);
                oldPermIdSet.add(permission.getLong("id"));
            }
        }
        validateChangeRolePermissions(oldPermIdSet, permissions, internalName, isAddOperation);
    }

    /**
     * Each permission entry must name a stage from getAllStages. A matched stage is removed from
     * the working list, so a repeated stage id finds nothing the second time and fails with 4001.
     * Any stage left over at the end fails too, which means exactly one entry per stage. For
     * example, with stages A, B and C, sending only A and B passes the loop, but C remains and the
     * request is rejected as invalid input.
     */
    private void validateChangeRolePermissions (HashSet<Long> oldPermIdSet, JSONArray permissions, String internalName, boolean isAddOperation) throws Exception {
        boolean isPermissionValid = false;
        JSONArray allStages = ChangeAdminODAPIUtil.getInstance().getAllStages();
        for (int i=0; i<permissions.length(); i++) {
            JSONObject stagePermissionJson = permissions.getJSONObject(i);
            JSONObject stageJson = stagePermissionJson.getJSONObject("stage");
            Long stageId = stageJson.getLong("id");
            JSONObject stageBehavior = null;
            for (int j=0; j < allStages.length(); j++) {
                JSONObject currentStage = allStages.getJSONObject(j);
                if (stageId.equals(currentStage.getLong("id"))) {
                    stageBehavior = currentStage;
                    allStages.remove(j);
                    break;
                }
            }
            if (stageBehavior == null) throw new SDPAPIException(
                    4001, SDPAPIUtil.getI18NString("sdp.admin.change.stage"));
            String stageName = stageBehavior.getString("internal_name");
            boolean viewPermission = stagePermissionJson.optBoolean("view");
            boolean editPermission = stagePermissionJson.optBoolean("edit");
            boolean approvalPermission = stagePermissionJson.optBoolean("approve");
            if(!isAddOperation) {
                if(!stagePermissionJson.has("id") || !oldPermIdSet.contains(stagePermissionJson.getLong("id")))
                    throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "permissions");
                // On update, SDSharedRole may only hold view permission. ChangeManager must hold
                // view, edit and approve on every stage.
                if("SDSharedRole".equals(internalName) && (editPermission || approvalPermission)) {
                    throw new SDPAPIException(APICodes.CodeEnum.VALUE_COULD_NOT_BE_SET.getCode(), "permissions");
                }
                if("ChangeManager".equals(internalName)) {
                    if(!viewPermission || !editPermission || !approvalPermission)
                        throw new SDPAPIException(APICodes.CodeEnum.VALUE_COULD_NOT_BE_SET.getCode(), "permissions");
                }
            }
            // Only ChangeManager and ChangeApprover may approve in the "Approval" stage, and the
            // CAB role must keep view on that stage.
            if("Approval".equals(stageName) && approvalPermission) {
                if(!("ChangeManager".equals(internalName) || "ChangeApprover".equals(internalName))) {
                    throw new SDPAPIException(APICodes.CodeEnum.VALUE_COULD_NOT_BE_SET.getCode(), "permissions");
                }
            }
            if("CAB".equals(internalName) && "Approval".equals(stageName) && !viewPermission) {
                throw new SDPAPIException("admin.change.role.stage.permission.error", new Object[] {stageBehavior.getString("name"), "view", Boolean.valueOf(false)},
                        APICodes.CodeEnum.VALUE_COULD_NOT_BE_SET.getCode(), "permissions");
            }
            // At least one permission of any kind must be granted somewhere. Edit or approve
            // without view fails for that stage.
            if(!isPermissionValid && (viewPermission || editPermission || approvalPermission))
                isPermissionValid = true;
            if((editPermission || approvalPermission) && !viewPermission)
                throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "permissions");
        }
        if(!isPermissionValid)
            throw new SDPAPIException("sdp.admin.role.choosepermissions", APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "permissions");
        if(allStages.length()!=0)
            throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "permissions");
    }

    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        // This check applies only to adding a change_status that has a name. It searches statuses
        // where internal_name equals the name AND stage.id equals the given stage. A nonzero
        // row_count fails with 4008. A null list result skips the check.
        if (apiRequest.entity.getName().equals("change_status")) {
            if (apiRequest.operation == EntityOperation.ADD) {
                if (currentBean.has("name")) {
                    String dispName = currentBean.getString("name");
                    Long stageId = currentBean.getJSONObject("stage").getLong("id");
                    JSONArray stageIDCrit = new JSONArray().put(new JSONObject().put("field", "stage.id").put("condition", "is").put("value", stageId).put("logical_operator", ChangeAPIConstants.AND));
                    JSONObject searchRule = new JSONObject().put("field", "internal_name").put("condition", "is").put("value", dispName).put("children", stageIDCrit);
                    JSONObject listInfo = new JSONObject().put("search_criteria", searchRule);
                    APIRequest statusRequest = SDPAPIUtil.invokeListAPICall("change_status", listInfo, null, null, Boolean.valueOf(true), Boolean.valueOf(false));
                    if (statusRequest.result.getResultJSON(EntityOperation.GET) != null) {
                        long row_count = statusRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getLong("row_count");
                        if (row_count != 0) {
                            throw new SDPAPIException(4008, "internal_name");
                        }
                    }
                }
            }
        }
        return  super.doFieldValidation(diff, apiRequest, currentBean);
    }

}

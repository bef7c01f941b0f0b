/*
 * Decides whether a user may view, edit, approve or delete a release, its stages and its child
 * entities, and narrows release queries to the records a user may see. Most checks go through
 * getPermissionsForRelease. It combines global roles, per-release role assignments, stage-role
 * permissions, workflow-allowed stages, and closed and trashed state into a "MAIN" map of view,
 * edit and approve flags, cached for the current API request. Stage id -1 stands for the release
 * as a whole, and a null stage means no stage at all. A per-helpdesk set of role-modified users,
 * kept in the shared cache, is filled by updateReleaseRoleModifiedUsersInCache.
 * canViewAtleastOneRelease drains that set to decide when its session-cached answer must be
 * recomputed.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ReleaseWorkflowUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseAuthUtil {
    private static final Logger LOGGER = Logger.getLogger(ReleaseAuthUtil.class.getName());

    /**
     * Static helpers shared by every instance. They are assigned in the constructor, so they stay
     * null until at least one instance has been built.
     */
    private static ReleaseAuthUtil releaseAuthUtil = null;
    private static ReleaseAdminUtil releaseAdminUtil = null;
    private static ReleaseUtil releaseUtil = null;

    /**
     * Returns the stored instance when the static field is set; otherwise it returns a newly built
     * instance, and building it refreshes the shared helper fields.
     */
    public static ReleaseAuthUtil getInstance() {
        if (releaseAuthUtil == null) {
            return new ReleaseAuthUtil();
        }
        return releaseAuthUtil;
    }

    /**
     * Fetches the admin and release helpers that the permission methods below read through the
     * static fields.
     */
    ReleaseAuthUtil() {
        releaseAdminUtil = ReleaseAdminUtil.getInstance();
        releaseUtil = ReleaseUtil.getInstance();
    }

    public boolean canView(EntityBeanObject release, Long userId) throws Exception {
        return canView(release, userId, null);
    }

    /**
     * Reads the "view" flag of the "MAIN" map. When a stage is denied by the workflow gate, the
     * map holds JSONObject.NULL, which optBoolean reads as false. The cast is needed because the
     * three-argument overload returns a raw HashMap.
     */
    public boolean canView(EntityBeanObject release, Long userId, Long stageId) throws Exception {
        JSONObject permissions = (JSONObject) getPermissionsForRelease(release, userId, stageId).get("MAIN");
        return permissions.optBoolean("view");
    }

    /**
     * Loads the full release bean first; trash criteria stay on through the three-argument
     * permission overload.
     */
    public boolean canView(Long releaseID, Long userId) throws Exception {
        EntityBeanObject relBean = releaseUtil.getReleaseDetails(releaseID);
        return canView(relBean, userId, null);
    }

    public boolean canEditStage(EntityBeanObject releaseBean, String stageName, Long userId) throws Exception {
        EntityBeanObject stage = (stageName == null) ? null : releaseAdminUtil.getStageDetailsByInternalName(stageName);
        return canEditStage(releaseBean, stage, userId);
    }

    /**
     * optLong returns 0 when "id" is absent, so a stage without an id is checked as stage 0.
     */
    public boolean canEditStage(EntityBeanObject releaseBean, JSONObject stage, Long userId) throws Exception {
        return canEditStage(releaseBean, stage.optLong("id"), userId);
    }

    public boolean canEditStage(EntityBeanObject releaseBean, Long stageId, Long userId) throws Exception {
        return canEditStage(releaseBean, stageId, userId, true);
    }

    /**
     * Passing includeTrashCriteria as false lets the edit flag ignore a trashed release, because
     * the trashed branch in getPermissionsForRelease is taken only when it is true.
     */
    public boolean canEditStage(EntityBeanObject releaseBean, Long stageId, Long userId, boolean includeTrashCriteria) throws Exception {
        JSONObject permMap = getPermissionsForRelease(releaseBean, userId, stageId, includeTrashCriteria).get("MAIN");
        return permMap.optBoolean("edit");
    }

    public boolean canEditRelease(Long releaseId, Long userId) throws Exception {
        return canEditRelease(releaseUtil.getReleaseDetails(releaseId), userId);
    }

    public boolean canEditRelease(Long releaseId, Long userId,boolean includeTrashCriteria) throws Exception {
        return canEditRelease(releaseUtil.getReleaseDetails(releaseId), userId,includeTrashCriteria);
    }

    /**
     * Stage id -1 asks for release-level edit. It skips the workflow stage gate, and for a
     * non-null bean it ORs in the stage-role permissions of every stage.
     */
    public boolean canEditRelease(EntityBeanObject releaseBean, Long userId) throws Exception {
        return canEditStage(releaseBean, (long) -1, userId, true);
    }

    public boolean canEditRelease(EntityBeanObject releaseBean, Long userId,boolean includeTrashCriteria) throws Exception {
        return canEditStage(releaseBean, (long) -1, userId, includeTrashCriteria);
    }

    /**
     * Checks run in a fixed order. Operation names come first: close, pickup, assign, trash moves,
     * GET or images, upload and make_announcement. After them come the original entity operations
     * ADD, UPDATE and DELETE, and anything else is refused. Any exception is logged and treated as
     * a refusal.
     */
    public boolean checkAuthForConvenienceOperation(AuthInfo authInfo, EntityBeanObject releaseBean, Long userId, APIRequest apiRequest) throws Exception {
        try {
            String operationName = authInfo.operationName;
            // Close is granted to a release manager of this release, or to a user who can approve
            // the close stage while the release is in that stage. With a null bean this check is
            // skipped and the later ones decide.
            if ("close".equals(operationName) && null != releaseBean) {
                return isRM(releaseBean, userId) || 
                    (releaseUtil.getStageInternalName(releaseBean).equals(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()) && 
                    canApprove(releaseBean, userId, releaseAdminUtil.getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName())));
            }
            // Pickup needs the Technician user type as well as release edit rights.
            if ("pickup".equals(operationName)) {
                return ServiceDeskUtil.getInstance().getUserType(userId).equals("Technician") && canEditRelease(releaseBean, userId);
            }
            if ("assign".equals(operationName)) {
                return canEditRelease(releaseBean, userId);
            }
            if("move_to_trash".equals(operationName) || "restore_from_trash".equals(operationName)) {
                return canDeleteRelease(releaseBean,userId);
            }
            // This runs before the upload and announcement checks, so a request whose original
            // operation is GET is decided by view rights alone, whatever its name.
            if(authInfo.originalEntityOperation.equals(EntityOperation.GET) || "images".equals(operationName)) {
                return canView(releaseBean,userId);
            }
            if(("upload").equals(operationName)) {
                // The ternary condition covers both parts. Only an ADD with no saved release
                // checks the CreateReleases role; every other upload needs edit rights on the
                // submission stage.
                return EntityOperation.ADD.equals(apiRequest.operation) && releaseBean == null
                    //If release not added yet,then check if user can create release or not
                    ? ServiceDeskUtil.getInstance().isUserContainsRole("CreateReleases")
                    //user can add attachment in submission stage if release is added already
                    : canEditStage(releaseBean, ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(), userId);
            }
            if("make_announcement".equals(operationName)){
                 // A trashed release blocks announcements whatever the user's roles.
                 return !releaseUtil.isTrashed(releaseBean) && ServiceDeskUtil.getInstance().isUserContainsRole("AddAnnouncements");
            }            
            if(authInfo.originalEntityOperation.equals(EntityOperation.ADD)) {
                return ServiceDeskUtil.getInstance().isUserContainsRole("CreateReleases");
            }
            if(authInfo.originalEntityOperation.equals(EntityOperation.UPDATE)) {
                return canEditRelease(releaseBean, userId);
            }
            // Any operation that is not DELETE and was not matched above is refused.
            if(!authInfo.originalEntityOperation.equals(EntityOperation.DELETE)) {
                return false;
            }
            return  canDeleteRelease(releaseBean, userId);
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            return false;
        }
    }

    public boolean canApprove(EntityBeanObject release, Long userId, Long stageId) throws Exception {
        JSONObject permMap = (JSONObject) getPermissionsForRelease(release, userId, stageId).get("MAIN");
        return permMap.optBoolean("approve");
    }

    /**
     * Only "view", "edit" and "approve" are ever put into the "MAIN" map, so any other operation
     * name yields false.
     */
    public boolean hasStageAccessPermission(EntityBeanObject release, Long stageId, Long userId, String operationName) throws Exception {
        JSONObject permMap = (JSONObject) getPermissionsForRelease(release, userId, stageId).get("MAIN");
        return permMap.optBoolean(operationName);
    }

    /**
     * Membership is checked against the users held in the release-manager role on this release
     * bean.
     */
    public boolean isRM(EntityBeanObject release, Long userId) throws Exception {
        List<Long> userList = releaseUtil.getUsersFromRoleObj(release, ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName());
        return userList.contains(userId);
    }

    public boolean isRE(EntityBeanObject release, Long userId) throws Exception {
        List<Long> userList = releaseUtil.getUsersFromRoleObj(release, ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName());
        return userList.contains(userId);
    }

    /**
     * A release engineer counts as a super user only when the module setting lets engineers edit
     * all stages.
     */
    public boolean isSuperUser(EntityBeanObject release, Long userId) throws Exception {
        return isRM(release, userId) || (isRE(release, userId) && releaseUtil.canREeditAllStages());
    }

    /**
     * Needs both the DeleteReleases role and view access to this release. A denial is logged, with
     * the release id when a bean is given.
     */
    public boolean canDeleteRelease(EntityBeanObject release, Long userId) throws Exception {
        boolean allowed = ServiceDeskUtil.getInstance().isUserContainsRole("DeleteReleases") && canView(release,userId);
        if(!allowed) {
            if(release == null) {
                LOGGER.log(Level.INFO,"User id: {0} is not allowed to delete release",  new Object[] {userId});
            }
            else {
                LOGGER.log(Level.INFO,"User id: {0} is not allowed to delete release id: {1}",  new Object[] {userId, release.getId()});
            }
        }
        return allowed;
    }

    //MAIN - release role
    @SuppressWarnings("rawtypes")
    public HashMap getPermissionsForRelease(EntityBeanObject releaseBean, Long userId, Long rel_StageId)
            throws Exception {
        // Trash criteria default to on.
        return getPermissionsForRelease(releaseBean, userId, rel_StageId, true);
    }

    public HashMap<String, JSONObject> getPermissionsForRelease(EntityBeanObject releaseBean, Long userId,
            Long rel_StageId, boolean includeTrashCrit) throws Exception {
        // The key covers stage, user, release and includeTrashCrit.
        String permission_transKey = "release_get_permissions_" + rel_StageId + "_" + userId + "_" + includeTrashCrit;
        // JSONObject.NULL equals null, so a null bean leaves the key without a release id. For
        // example, stage 7, user 5, flag true and release 12 give the key
        // "release_get_permissions_7_5_true_12"; a null stage gives
        // "release_get_permissions_null_5_true_12".
        if (!JSONObject.NULL.equals(releaseBean)) {
            permission_transKey += "_"+releaseBean.getId();
        }
        // Partial beans are filled with the fields that authorization reads, unless they carry
        // deleted_time. This runs after the key is built, so it does not change the key.
        if(releaseBean != null && releaseBean.isPartialObject() && !releaseBean.has("deleted_time")) {
            releaseBean = releaseUtil.loadFieldsReqForAuthorizeIntoBean(releaseBean);
        }
        // Repeated checks within one API request reuse the stored map. Outside an API request
        // nothing is cached and every call recomputes.
        if(APIContext.getAPIRequest() != null && APIContext.getAPIRequest().getTransientValue(permission_transKey) != null) {
            return (HashMap)APIContext.getAPIRequest().getTransientValue(permission_transKey);
        }
        LOGGER.log(Level.FINE, "getPermissionsForRelease: rel_StageId : {0} userid : {1}",Arrays.asList(rel_StageId,userId));
        // The license check comes after the cache lookup, so a cached map is returned without it.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("release")) {
            throw new Exception("License Error : Release module is not enabled");
        }

        HashMap<String, JSONObject> permissionMap = new HashMap<>();
        Boolean permitToView = false;
        Boolean permitToEdit = false;
        Boolean permitToApprove = false;
        JSONObject relPermHT = new JSONObject();
        // Role names are compared as strings in the branches below.
        List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
        LOGGER.log(Level.FINE,"user roles list {0}" ,userRoles.toString());

        List<Long> allowedStages = null;
        // allowedStages is loaded only when workflow-driven stages are on. The gate below tests
        // that flag before calling contains, so the unloaded null list is never read.
        boolean isWFDrivenStageEnabled = ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(releaseBean);
        if (isWFDrivenStageEnabled) {
            allowedStages = ReleaseUtil.getInstance().getAllowedStageIds(releaseBean);
        }
        // A stage outside the workflow's allowed stages gets JSONObject.NULL for all three flags,
        // which optBoolean reads as false. This gate comes before the system-user branch, so it
        // applies to the system user too. Stage -1 and a null stage skip it.
        if (rel_StageId != null && rel_StageId != -1 && isWFDrivenStageEnabled && !allowedStages.contains(rel_StageId)) {       //Disallow get,edit access to stage operations
            relPermHT.put("view", JSONObject.NULL);
            relPermHT.put("edit", JSONObject.NULL);
            relPermHT.put("approve", JSONObject.NULL);
            permissionMap.put("MAIN", relPermHT);
        } else if (userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) { // checking for system user
            relPermHT.put("view", true);
            relPermHT.put("edit", true);
            relPermHT.put("approve", true);
            permissionMap.put("MAIN", relPermHT);
        } else if (releaseBean == null) {
            permitToView = canAccessRelease(null, userId, userRoles);
            permitToEdit = userRoles.contains("ModifyReleases");
            permitToApprove = userRoles.contains("SDReleaseManager");
            relPermHT.put("view", permitToView);
            relPermHT.put("edit", permitToEdit);
            relPermHT.put("approve", permitToApprove);
            permissionMap.put("MAIN", relPermHT);
        } else {
            permitToView = canAccessRelease(releaseBean, userId, userRoles);
            // Calls the private three-argument overload, which looks only at global roles and
            // restricted scope, not at stage roles.
            permitToEdit = canEditRelease(releaseBean, userId, userRoles);
            permitToApprove = userRoles.contains("SDReleaseManager");
            // With no stage, the release-level flags are returned as they are, without stage
            // roles, the super-user rule or the closed and trashed adjustments.
            if (rel_StageId == null) {
                relPermHT.put("view", permitToView);
                relPermHT.put("edit", permitToEdit);
                relPermHT.put("approve", permitToApprove);
            } else {
                // Stage-role permissions are ORed in. With stage -1 they cover every stage that
                // the user's release roles mention.
                HashMap<String, Boolean> relRole = getStageAccessPermFromBean(releaseBean,userId, rel_StageId);
                permitToView = permitToView || relRole.get("view");
                permitToEdit = permitToEdit || relRole.get("edit");
                permitToApprove = permitToApprove || relRole.get("approve");
                // A closed release loses edit here, but the super-user step just below gives it
                // back.
                if(releaseUtil.isClosed_SuccessFailedStatus(releaseBean)) {
                    permitToEdit = false;
                }
                boolean is_SuperUser = isSuperUser(releaseBean, userId);

                // giving the edit access to super user even when release is closed.
                if(is_SuperUser) {
                    permitToEdit = true;
                }
                LOGGER.log(Level.FINE,"user roles list {0}",userRoles.toString());
                // The release's current stage, used for the ordering comparisons below; the bean
                // must carry a stage.
                Long curr_stageId = releaseBean.getEntityBeanObject("stage").getId();
                // Branch order matters. A trashed release (when trash criteria apply) wins over
                // the super-user rule, so even a release manager can only view it. After that come
                // stage -1, earlier stages, and the current or later stages.
                if (includeTrashCrit && releaseUtil.isTrashed(releaseBean)) {
                    relPermHT.put("view", permitToView);
                    relPermHT.put("edit", false);
                    relPermHT.put("approve", false);
                }else if(is_SuperUser) {
                    relPermHT.put("view", true);
                    relPermHT.put("edit", true);
                    relPermHT.put("approve", true);
                } 
                else if(rel_StageId == -1){
                    relPermHT.put("view", permitToView);
                    relPermHT.put("edit", permitToEdit);
                    relPermHT.put("approve", permitToApprove);
                } else if (rel_StageId.compareTo(curr_stageId) < 0) {
                    relPermHT.put("view", permitToView);
                    relPermHT.put("edit", false);
                    relPermHT.put("approve", false);
                } else if (rel_StageId.compareTo(curr_stageId) >= 0) {
                    relPermHT.put("view", permitToView);
                    relPermHT.put("edit", permitToEdit);
                    relPermHT.put("approve", permitToApprove);
                }
            }
            permissionMap.put("MAIN", relPermHT);
        }
        LOGGER.log(Level.FINE, "release permission map {0} : {1}", new String[] {permission_transKey, permissionMap.toString()});
        // Stored so that later calls with the same key in this API request skip the role and
        // database work.
        if(APIContext.getAPIRequest() != null) {
            APIContext.getAPIRequest().setTransientValue(permission_transKey,permissionMap);
        }
        return permissionMap;
    }

    /**
     * Tab access is the null-release case of canAccessRelease for the current user.
     */
    public Boolean canAccessReleaseTab() throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userId);

        return canAccessRelease(null, userId, userRoles);
    }

    public boolean canAccessRelease(Long releaseId, Long userId) throws Exception {
        EntityBeanObject releaseObj = releaseUtil.getReleaseDetails(releaseId);
        List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
        return canAccessRelease(releaseObj, userId, userRoles);
    }

    /**
     * Access ladder: the module check, then the system user or SDAdmin. Without a release, it
     * needs ViewReleases or some role or approval link to any release. With a release,
     * unrestricted ViewReleases is enough; otherwise restricted scope, direct assignment or being
     * an approver decides.
     */
    private Boolean canAccessRelease(EntityBeanObject release,Long userId,List roles) throws Exception {
        // This gate uses the "ChangeModule" flag, while getPermissionsForRelease checks the
        // "release" module.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            return false;
        }

        if ((ServiceDeskUtil.getInstance().getSystemUser().equals(userId))||(roles).contains("SDAdmin")) {  // no check
            return true;
        }

        if (release == null) {
            if ((roles).contains("ViewReleases")||canViewAtleastOneRelease(userId)) {
                return true;
            }
            return false;
        }
        else if (((roles).contains("SDAdmin")) || ( (!(roles).contains("Restrict site access")) && ((roles).contains("ViewReleases")) ) ) {
            return true;
        }
        else {
            boolean can_access_release = canRestrictedUserAccessRelease(release,userId,roles);
            if (can_access_release) {
                return true;
            }
            else if (releaseUtil.isUserAssigned(release,userId) || releaseUtil.isUserPresentInApprovals(release.getId(),userId)) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Edit is based on global roles. SDAdmin always passes; site-restricted users need
     * ModifyReleases plus scoped access to this release; everyone else needs only ModifyReleases.
     */
    private boolean canEditRelease(EntityBeanObject release, Long userId, List roles) throws Exception {        
        if((roles).contains("SDAdmin")){
            return true;
        }
        if(roles.contains("Restrict site access")){
            return roles.contains("ModifyReleases") && canRestrictedUserAccessRelease(release, userId, roles);
        }
        if((roles).contains("ModifyReleases")){
            return true;
        }
        
        return false;
    }


    /**
     * Answers whether the user holds any release role, or is a non-deleted approver on any release
     * approval level. The answer is kept in the HTTP session under a key per helpdesk, so a
     * current request with a session is required.
     */
    private boolean canViewAtleastOneRelease(Long userId) throws Exception {
		String permission_transKey = "isUserAssociatedToRelease_" + MDHThreadLocal.getHelpdesk();
		HttpServletRequest request = SecurityUtil.getCurrentRequest();
		HttpSession session = request.getSession();
	    boolean isUserPermitted = false;
	    // Guards the cached map of users whose release roles were modified.
		synchronized("releaseRoleModifiedUsers") {

			@SuppressWarnings("unchecked")
			HashMap<Long, HashSet<Long>> releaseRoleModifiedUsers = (HashMap<Long, HashSet<Long>>) CacheUtil.getFromCache("releaseRoleModifiedUsers", "role", null, false);
			HashSet<Long> releaseRoleModifiedUser_portal = null;
			if (releaseRoleModifiedUsers != null && releaseRoleModifiedUsers.containsKey(MDHThreadLocal.getHelpdesk())) {
				releaseRoleModifiedUser_portal = releaseRoleModifiedUsers.get(MDHThreadLocal.getHelpdesk());
			}
			Boolean isUserAssociatedToRelease = (Boolean) session.getAttribute(permission_transKey);
			// Make use of the session attribute for this client, if the session attribute
			// is not null and the release role for this client has not been modified for
			// this specific user.
			if (isUserAssociatedToRelease != null && (releaseRoleModifiedUser_portal == null || !releaseRoleModifiedUser_portal.contains(userId))) {
				LOGGER.log(Level.INFO, "Release permission is retrieved from the session", userId);
				return isUserAssociatedToRelease;
			}
			// A flagged user is removed from the set and the cache is rewritten. Only the next
			// call after a role change goes back to the database; later calls read the session
			// again.
			if (releaseRoleModifiedUser_portal != null && releaseRoleModifiedUser_portal.contains(userId)) {
				releaseRoleModifiedUser_portal.remove(userId);
				CacheUtil.addToCache("releaseRoleModifiedUsers", "role", releaseRoleModifiedUsers, null);
			}
		}
		try {
			SelectQuery releaseBaseQuery = new SelectQueryImpl(new Table("ReleaseDetails"));
			releaseBaseQuery.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
			SelectQuery scopingQuery = new SelectQueryImpl(new Table("ReleaseRoleUserMapping"));
			scopingQuery.setDistinct(true);
			scopingQuery.addSelectColumn(Column.getColumn("ReleaseRoleUserMapping", "RELEASEID"));
			scopingQuery.setCriteria(new Criteria(Column.getColumn("ReleaseRoleUserMapping", "USERID"), userId, QueryConstants.EQUAL));
			// The inner query gives the distinct release ids the user is mapped to. The outer
			// query checks whether any release id falls in that set.
			scopingQuery.setGroupByClause(new GroupByClause(Collections.singletonList(new GroupByColumn(Column.getColumn("ReleaseRoleUserMapping", "RELEASEID"), false))));
			Criteria scopingQueryCriteria = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), new DerivedColumn("RELEASEID", scopingQuery), QueryConstants.IN);
			releaseBaseQuery.setCriteria(scopingQueryCriteria);
			// Range(0, 1) fetches at most one row, since only whether a row exists matters.
			releaseBaseQuery.setRange(new Range(0, 1));

			// we don't need value, because just checking if any value is present.
			isUserPermitted = !(DataAccessUtil.getInstance().get(releaseBaseQuery).isEmpty());

			// The approval lookup runs only when no role mapping was found. It joins approval
			// levels to their non-deleted approval details for this approver.
			if (isUserPermitted == false) {
				SelectQuery approvalSQL = new SelectQueryImpl(new Table("ReleaseApprovalLevel"));
				approvalSQL.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "EntityID"));
				approvalSQL.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "LevelID"));
				approvalSQL.setDistinct(true);
				approvalSQL.addJoin(new Join("ReleaseApprovalLevel", "ApprovalDetails", new String[] { "LevelID" }, new String[] { "approval_level_id" }, Join.INNER_JOIN));
				Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, QueryConstants.EQUAL));
				approvalSQL.setCriteria(criteria);
				approvalSQL.setRange(new Range(0, 1));
				isUserPermitted = !(DataAccessUtil.getInstance().get(approvalSQL).isEmpty());
			}
			// Stored only when the queries complete. On an exception the error is logged and the
			// value computed so far is returned, with the session left as it was.
			session.setAttribute(permission_transKey, isUserPermitted);
			LOGGER.log(Level.INFO, "Release permissions is being set in the session", userId);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while checking if user can view atleast one release", ex);
		}
        return isUserPermitted;
    }

    /**
     * Records the userIds for whom the release permission has to be re-evaluated from DB,
     * keyed by the current helpdesk.
     * @param modifiedUserIds userIds for whom need to re-evaluate the permission for.
     * @throws Exception 
     */

    public void updateReleaseRoleModifiedUsersInCache(HashSet<Long> modifiedUserIds) throws Exception {
		// An empty input changes nothing. Otherwise the ids are added to the current helpdesk's
		// set, creating the map and the set when absent, and the whole map is written back to the
		// cache under the same lock the reader uses.
		if (!modifiedUserIds.isEmpty()) {
			synchronized ("releaseRoleModifiedUsers") {
				@SuppressWarnings("unchecked")
				HashMap<Long, HashSet<Long>> releaseRoleModifiedUsers = (HashMap<Long, HashSet<Long>>) CacheUtil.getFromCache("releaseRoleModifiedUsers", "role", null, false);
				if (releaseRoleModifiedUsers == null) {
					releaseRoleModifiedUsers = new HashMap<>();
				}
				if (!releaseRoleModifiedUsers.containsKey(MDHThreadLocal.getHelpdesk())) {
					releaseRoleModifiedUsers.put(MDHThreadLocal.getHelpdesk(), new HashSet<>());
				}
				HashSet<Long> releaseRoleModifiedUsers_portal = releaseRoleModifiedUsers.get(MDHThreadLocal.getHelpdesk());
				releaseRoleModifiedUsers_portal.addAll(modifiedUserIds);
				CacheUtil.addToCache("releaseRoleModifiedUsers", "role", releaseRoleModifiedUsers, null);
			}
		}
	}
    //MAIN permission related to stage role
    public HashMap<String, Boolean> getStageAccessPermFromBean(EntityBeanObject releaseBean, Long userId, Long forStageId) throws Exception {
        boolean view = false, edit = false, approve = false;
        long stageID;

        JSONObject thisStagePermission;
        HashMap<String, Boolean> permHT = new HashMap<>();

        List<Long> userRoleIds = releaseUtil.getRoleIdsForUser(releaseBean, userId);
        HashMap<Long, JSONArray> rolePermissions = releaseAdminUtil.getAllReleaseRolePermissions();

        for(Long roleId : userRoleIds) {
            JSONArray permissions = rolePermissions.get(roleId);
            for (int i = 0; i < permissions.length(); i++) {
                thisStagePermission = permissions.getJSONObject(i);
                stageID = thisStagePermission.getLong("stage");

                // Once a flag is true, later entries cannot set it back to false.
                if (forStageId == -1 || stageID == forStageId) {
                    if (!view) {
                        view = thisStagePermission.getBoolean("view");
                    }
                    if (!edit) {
                        edit = thisStagePermission.getBoolean("edit");
                    }
                    if (!approve) {
                        approve = thisStagePermission.getBoolean("approve");
                    }

                }
            }
            if (view && edit && approve) {
                break;
            }

        }
        permHT.put("view", view);
        permHT.put("edit", edit);
        permHT.put("approve", approve);

        return permHT;
    }

    /**
     * True for technicians holding ViewInventoryWS, and for any user holding SDReleaseManager.
     */
    public boolean isAssetConfigurableForUser() throws Exception{
        String userType = ServiceDeskUtil.getInstance().getUserType();
        return ("Technician".equalsIgnoreCase(userType) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) || ServiceDeskUtil.getInstance().isUserContainsRole("SDReleaseManager");
    }
    /**
     * This does auth check for an operation at sub entity level.
     * This handles only GET/ADD/UPDATE/DELETE operations. SUBENTITY CUD is controlled only by parent entity (UPDATE/ADD) access
     * 
     * @param authInfo
     * @param eob
     * @param apiRequest
     * @return boolean
     * @throws Exception 
     */
    public boolean isChildEntityOperationAuthorized(AuthInfo authInfo, EntityBeanObject eob, APIRequest apiRequest)
        throws Exception {
        // authorize entity part
        Long userId = apiRequest.userId;
        Long releaseId = authInfo.parentInfo.getEntityIdInPath("release");
        // Prefers the parent bean already on the request and otherwise loads it. The bean is then
        // stored back on parentInfo so later checks in the request reuse it.
        EntityBeanObject releaseObj = (authInfo.parentInfo.getParentBean() != null ? authInfo.parentInfo.getParentBean() : releaseUtil.getReleaseBeanWithReqFields(releaseId));
        if(null == releaseObj) {
            throw new SDPAPIException(4013);
        }
        authInfo.parentInfo.setParentBean(releaseObj);
        // The system-user shortcut comes after the bean lookup, so a missing release still raises
        // 4013 even for the system user.
        if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) { 
            return true;
        }
        // On a deeper path the direct parent is not the release, so the reference field is taken
        // from the grandparent link instead.
        Field refField = authInfo.parentInfo.getRefField();
        if(!refField.getEntity().getName().equals("release")) {
            refField = authInfo.parentInfo.getGrandParentInfo().getRefField();
        }
        // Updates are judged on the old bean, so the stage the record held before the change
        // decides stage access.
        EntityBeanObject entityBeanToCheck =  authInfo.originalEntityOperation == EntityOperation.UPDATE ? authInfo.oldBean : eob;
        return isChildEntityOperationAuthorized(releaseObj, refField.getName(),apiRequest.entity.getName(),apiRequest.entityId,entityBeanToCheck,authInfo.originalEntityOperation,userId,null);

    }
    /**
     * Checks run in this order: system user, missing release, resolving the stage, the workflow
     * stage gate, trashed state, GET view rights, adding an approval level under a workflow, and
     * finally stage or release edit rights.
     */
    public boolean isChildEntityOperationAuthorized(EntityBeanObject releaseBean, String refFieldName,String entityName,Long entityId,EntityBeanObject eob,EntityOperation operation, Long userId, Long stageId) throws Exception {
       
        if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {  // no check for system user
            return true;
        }
        if(null == releaseBean) {
            throw new SDPAPIException(4013);
        }
        // When no stage is passed, it is read from the child's "stage" field, either by id or by
        // looking up its unique value.
        if(stageId == null && eob != null && !eob.isNull("stage")) {
            EntityBeanObject stage=eob.getEntityBeanObject("stage");
             stageId=stage.has("id")? stage.getId(): APIFrameworkUtil.getIDForUniqueValue(Entity.getByName("release_stage"), stage) ;
        }
        // Task reads skip the workflow stage gate, so tasks of any stage can be listed.
        if ((entityName.equals("release_task")||refFieldName.equals("tasks")) && operation == EntityOperation.GET)
        {
            //while grabing tasks associated with release allow get operation irrespective of current release stage
        }
        else if(stageId != null && ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(releaseBean)) {
            // Allow get, CUD operations is allowed on only current and allowed stages.
            if (!ReleaseUtil.getInstance().getAllowedStageIds(releaseBean).contains(stageId)) {
                // A disallowed stage raises 4002 with a message that names the entity kind and the
                // operation. The operation key comes from the current API request, not from the
                // operation parameter.
                String displayKey = "sdp.admin.change.stage";
                if (entityName.equals("release_task")) {
                    displayKey = "common.task";
                } else if (entityName.equals("release_worklog")) {
                    displayKey = "sdp.requests.common.worklog";
                }
                
                String operationKey = ReleaseConstants.CUD_I18N_MAP.get(APIContext.getAPIRequest().operation.name());
                throw new SDPAPIException(SDPAPIUtil.getI18NString("subentity.operation.not.allowed", new Object[]{SDPAPIUtil.getI18NString(displayKey), SDPAPIUtil.getI18NString(operationKey)}), 4002);
            }
        }
        // Trashed releases refuse every operation except GET.
        if(!EntityOperation.GET.equals(operation) && releaseUtil.isTrashed(releaseBean)) {
            //trashed release cannot be edited
            LOGGER.log(Level.INFO, "User id: {0} was not allowed to {1} {2} of release id: {3} as release is trashed", new Object[] {userId,operation,refFieldName,releaseBean.getId()});
            return false;
        }
        if (EntityOperation.GET.equals(operation)) {
            boolean allowed = canView(releaseBean, userId);
            if (!allowed) {
				LOGGER.log(Level.INFO,"User id:{0} was not allowed to {1} {2} of release id:{3} as he/she does not have view permission",
						new Object[] { userId, operation, refFieldName, releaseBean.getId() });
			}
			return allowed;
        }
        // Adding an approval level is refused while a workflow is set on the release.
        if (entityName.equals("release_approval_level") && EntityOperation.ADD.equals(operation) && !releaseBean.isNull("workflow")) {
            //adding new approval level should be disabled when workflow is associated
            return false;
        }
        boolean allowed;
        // With a stage, stage edit rights decide (trash criteria on); otherwise release-level edit
        // rights decide.
        if (stageId != null) {
            allowed = canEditStage(releaseBean, stageId, userId);
        } else {
            allowed = canEditRelease(releaseBean, userId);
        }
        if (!allowed) {
			LOGGER.log(Level.INFO,
					"User id:{0} was not allowed to {1} {2} of release id:{3} as he/she does not have edit permission for stage {4}",
					new Object[] { userId, operation, refFieldName, releaseBean.getId(), stageId });
		}
		return allowed;
    }

    /*
     * @roles : List of role names assigned to a user
     * @userID : Id of the user
     * @return Criteria object to restrict view of the record according to the scope for the user,
     * or null when no restriction applies. Only users with ViewReleases get a criteria:
     *  - ViewScopedReq: records in which he holds a release role
     *  - ViewQueueReq: records in which he holds a release role OR records of his groups
     *  - ViewAssociatedSiteData: records of sites for which he is authorized
     *    (plus records without site if he has ViewRequestsNotInAnySite)
    */
    public Criteria getRestrictedScopeCriteriaForUser(List roles, Long userID) throws Exception{
        Criteria restrictCriteria = null;
        // The scope roles are checked in priority order: ViewScopedReq, then ViewQueueReq, then
        // ViewAssociatedSiteData. A ViewReleases user with none of them gets null.
        if (roles.contains("ViewReleases")) {
            //check if the user is RM/RER/RE for any release
            DerivedColumn roleDC = getReleaseRoleUserMappingDC(userID);
            Criteria ownerCrit = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), roleDC, QueryConstants.IN);
            if(roles.contains("ViewScopedReq")){
                restrictCriteria = ownerCrit;
            } else if (roles.contains("ViewQueueReq")) {
                ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(userID);
                // With no groups, only the role-ownership criterion is used, rather than an IN
                // over an empty list.
                if(!groupList.isEmpty()){
                    Criteria groupCrit = new Criteria(Column.getColumn("ReleaseDetails", "GROUPID"), groupList.toArray(), QueryConstants.IN );
                    restrictCriteria = groupCrit.or(ownerCrit);
                }else{
                    restrictCriteria = ownerCrit;
                }
            } else if (roles.contains("ViewAssociatedSiteData")) {
                Vector sites = ServiceDeskUtil.getInstance().getSites(userID, null, false);
                Criteria siteCrit = new Criteria(Column.getColumn("ReleaseDetails", "SITEID"), sites.toArray(), QueryConstants.IN );
                // The SITEID null criterion matches releases that have no site.
                if(roles.contains("ViewRequestsNotInAnySite")){
                    siteCrit = siteCrit.or( new Criteria(Column.getColumn("ReleaseDetails", "SITEID"), null, QueryConstants.EQUAL));
                }
                restrictCriteria = siteCrit;
            }
        }
        return restrictCriteria;
    }

     /**
      * Leaves the query unchanged for the system user, SDAdmin, and users with unrestricted
      * ViewReleases. For everyone else it ANDs onto any existing criteria an OR of three parts:
      * holding a release role, being a non-deleted approver, and the restricted-scope criteria
      * when there are any.
      */
     public void applyScopingRulesForSelectQuery(SelectQuery query,Long userId) throws Exception {
        if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
            return;
        }
        Criteria origCrit = query.getCriteria();
        List roles = ServiceDeskUtil.getInstance().getRolesForUser(userId);

        // Not applying conditions for admin
        if ((roles.contains("SDAdmin"))||( !(roles.contains("Restrict site access")) && ((roles.contains("ViewReleases")) ) ) ) {  // no check
            return;
        }else{
            // User is assigned to (RM/RER/RE) to a release
            DerivedColumn roleDC = getReleaseRoleUserMappingDC(userId);
            Criteria scopeCrit = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), roleDC, QueryConstants.IN);

           SelectQuery approvalSubQuery = new SelectQueryImpl(Table.getTable("ReleaseApprovalLevel"));
            approvalSubQuery.addJoin(new Join("ReleaseApprovalLevel", "ApprovalDetails", new String[] {"LevelID"}, new String[] {"approval_level_id"},Join.INNER_JOIN));
            approvalSubQuery.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "EntityID").distinct());
            Criteria crit=new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"),userId,QueryConstants.EQUAL);
            crit=crit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"),false,QueryConstants.EQUAL));
            approvalSubQuery.setCriteria(crit);
            // approve scoped
            scopeCrit = scopeCrit.or(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), new DerivedColumn("RELEASEID", approvalSubQuery), QueryConstants.IN));

            //is Site/queue/scope restricted user
            Criteria siteRestrictedCrit = getRestrictedScopeCriteriaForUser(roles, userId);

            if(siteRestrictedCrit!=null){
              scopeCrit = scopeCrit.or(siteRestrictedCrit);
            }
            query.setCriteria(origCrit == null ? scopeCrit : origCrit.and(scopeCrit));
        }
    }

    /**
     * Per-release counterpart of getRestrictedScopeCriteriaForUser, using the same priority of
     * scope roles. Without ViewReleases it returns false.
     */
    public boolean canRestrictedUserAccessRelease(EntityBeanObject release,Long userID,List roles) throws Exception{
        boolean canAccess = false;
        // check ViewReleases
        if(roles.contains("ViewReleases")){
            if(roles.contains("ViewScopedReq")){
                canAccess = releaseUtil.isUserAssigned(release,userID);
            }else if(roles.contains("ViewQueueReq")){
                ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(userID);
                // A release with no group, or a user with no groups, falls back to the assignment
                // check.
                if( release.isNull("group") || groupList.isEmpty()){
                    // Release has no group or No groups available for user, so check be scope
                    canAccess = releaseUtil.isUserAssigned(release,userID);
                }else{
                    // check group
                    canAccess = groupList.contains(release.getEntityBeanObject("group").getId()); // can access for group
                    canAccess = canAccess||releaseUtil.isUserAssigned(release,userID); // can access for user
                }
            }else if(roles.contains("ViewAssociatedSiteData") ){
                // A release without a site is visible only with ViewRequestsNotInAnySite.
                if(!release.has("site") || release.isNull("site")){ // can access for null site
                    canAccess = roles.contains("ViewRequestsNotInAnySite");
                }else{
                    Vector sites = ServiceDeskUtil.getInstance().getSites(userID, null, false);
                    canAccess = sites.contains(release.getEntityBeanObject("site").getId()); // can access for associated sites
                }
            }
        }
        return canAccess;
    }

     /**
      * Subquery of the distinct release ids in which the user holds any release role, aliased
      * role_releaseid. Both the scope criteria and the query scoping use it inside IN criteria.
      */
     public DerivedColumn getReleaseRoleUserMappingDC(Long userID) throws Exception{
        SelectQuery roleSubQuery = new SelectQueryImpl(Table.getTable("ReleaseRoleUserMapping"));
        roleSubQuery.addSelectColumn(Column.getColumn("ReleaseRoleUserMapping", "RELEASEID").distinct());  
        roleSubQuery.setCriteria(new Criteria(Column.getColumn("ReleaseRoleUserMapping", "USERID"), userID, QueryConstants.EQUAL));
        List list=new ArrayList();
        list.add(Column.getColumn("ReleaseRoleUserMapping", "RELEASEID"));
        GroupByClause gbc=new GroupByClause(list);
        roleSubQuery.setGroupByClause(gbc);

        return new DerivedColumn("role_releaseid", roleSubQuery);
    }
    
    
    /**
     * Builds a map from stage id to its view, edit and approve flags for every cached stage, plus
     * a "-1" entry holding the release-level flags. Each lookup goes through
     * getPermissionsForRelease and its per-request cache.
     */
    public JSONObject getReleasePermissionsForAllStages(EntityBeanObject releaseBean, Long userId) throws Exception {
        JSONArray stagesArray = releaseAdminUtil.getAllReleaseStageDataFromCache();
        JSONObject stagePermissionJSON = new JSONObject();
        for (int i = 0; i < stagesArray.length(); i++) {
            JSONObject permissionJSON = new JSONObject();
            JSONObject thisStage = (JSONObject) stagesArray.get(i);
            Long stageId = thisStage.getLong("id");
            JSONObject permissions = (JSONObject) getPermissionsForRelease(releaseBean, userId, stageId).get("MAIN");
            boolean hasStageViewPermission = permissions.optBoolean("view");
            boolean hasStageEditPermission = permissions.optBoolean("edit");
            boolean hasStageApprovePermission = permissions.optBoolean("approve");
            permissionJSON.put("view", hasStageViewPermission);
            permissionJSON.put("edit", hasStageEditPermission);
            permissionJSON.put("approve", hasStageApprovePermission);
            stagePermissionJSON.put(stageId.toString(), permissionJSON);
        }
        stagePermissionJSON.put("-1", getPermissionsForRelease(releaseBean, userId, (Long) (long) -1).get("MAIN"));
        return stagePermissionJSON;
    }
    
    /**
     * Collects the stage ids whose edit flag is true, skipping "-1". The order follows the
     * JSONObject key iteration, so no stage order is guaranteed.
     */
    public List<Long> getEditPermittedStageIds(EntityBeanObject releaseBean, Long userId) throws Exception {
        JSONObject stagePermissionDetails = getReleasePermissionsForAllStages(releaseBean, userId);
        List<Long> stageIds = new ArrayList<>();
        for (String stagePermission : stagePermissionDetails.keySet()) {
            if (stagePermission.equals("-1") || !stagePermissionDetails.getJSONObject(stagePermission).optBoolean("edit")) {
                continue;
            }
            stageIds.add(Long.parseLong(stagePermission));
        }
        return stageIds;
    }
}

/*
 * Computes a user's view, edit and approve flags on each stage of a change, and answers access
 * questions from them. Most checks go through getUIPermissionsForAllStages. It reads the change
 * bean, the stage list, the change's roles and its ApprovalDetails rows, grants flags per stage,
 * and folds them into the "-1" entry. It then saves a copy in the current API request and hides
 * stages the workflow skips. The other public checks pick one entry, restrict edit on stages the
 * change has passed, or test module-wide roles directly.
 */
package com.calvodex.servicedesk.change.auth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Who may do what on a change, stage by stage. Permissions per stage ({"view", "edit",
 * "approve"}, stage id as key, "-1" for the change as a whole):
 * - change admins (roles SDAdmin, SDChangeManager): everything;
 * - the change owner and change manager: view and edit;
 * - users in the change's roles ("roles": [{"role": {...}, "user(s)": ...}]): view, and edit or
 *   approve where the role's "permissions" ([{"stage": {"id"}, "view", "edit", "approve"}]) say;
 * - the change's approvers (ApprovalDetails with MODULE "change", ENTITYID, APPROVERID, STAGEID,
 *   KEY): view and approve on their stage, also by the approval's non-login key;
 * - the requester: view of the Submission stage;
 * - technicians with ViewChanges: view.
 * A trashed change is not editable. With workflow-driven stages, stages the workflow leaves out
 * get view JSON null and no edit; the permissions before that are kept in the API request as
 * "StagePermissionsBeforeApplyingWFSetting_<change id>_<user id>".
 */
public class AccessTheChange {

	private static final AccessTheChange INSTANCE = new AccessTheChange();
	private static final String[] ADMIN_ROLES = {"SDAdmin", "SDChangeManager"};

	private AccessTheChange() {
	}

	public static AccessTheChange getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns null when the bean, the key or its "id" is missing, so a later userId.equals
	 * comparison stays false for people who are not set.
	 */
	private static Long userOf(JSONObject bean, String key) {
		JSONObject o = bean == null ? null : bean.optJSONObject(key);
		return o == null || !o.has("id") ? null : o.optLong("id");
	}

	private boolean isChangeAdmin(Long userId) throws Exception {
		// A null user is never an admin, and the role lookup is only asked about a real id.
		return userId != null && ServiceDeskUtil.getInstance().isUserContainsRole(ADMIN_ROLES, userId, false);
	}

	private EntityBeanObject changeBean(Long changeId) throws Exception {
		return SDPAPIUtil.getEntityBeanObject("change", changeId);
	}

	/** A technician with ViewChanges, or a change admin, may open the change module. */
	public boolean toAccessChangeModule() throws Exception {
		Long user = ServiceDeskUtil.getInstance().getUserId();
		return user != null && (isChangeAdmin(user) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges", user));
	}

	/** Operations on many changes at once (bulk edit, filters that act) need ModifyChanges or admin. */
	public boolean isCommonOperationsAllowed() throws Exception {
		Long user = ServiceDeskUtil.getInstance().getUserId();
		return user != null && (isChangeAdmin(user) || ServiceDeskUtil.getInstance().isUserContainsRole("ModifyChanges", user));
	}

	public Long getStageId(String stageInternalName) throws Exception {
		return ChangeAdminUtil.getInstance().getStageId(stageInternalName);
	}

	public boolean isTrashedChange(Long changeId) throws Exception {
		Row row = DataAccessUtil.getInstance().getFirstRow("ChangeDetails", DataAccessUtil.eq("ChangeDetails", "CHANGEID", changeId));
		// A change with no ChangeDetails row counts as not trashed. Either a deletion time or the
		// IS_TRASHED flag marks it as trashed.
		return row != null && (row.get("DELETED_TIME") != null || Boolean.TRUE.equals(row.get("IS_TRASHED")));
	}

	private static boolean isTrashed(JSONObject change) {
		// Same test as isTrashedChange, but on the change bean's JSON, so it needs no database
		// read. A deleted_time that is present but JSON null does not count.
		return change != null && ((change.has("deleted_time") && !change.isNull("deleted_time")) || change.optBoolean("is_trashed"));
	}

	/** Role id to the user ids in that role on the change. */
	public HashMap<Long, ArrayList> getChangeRoles(Long changeId) throws Exception {
		return rolesOf(changeBean(changeId));
	}

	/**
	 * Merges entries that share a role id into one user list and skips entries with no role id, so
	 * a role listed twice yields one key.
	 */
	private static HashMap<Long, ArrayList> rolesOf(JSONObject change) {
		HashMap<Long, ArrayList> map = new HashMap<>();
		JSONArray roles = change == null ? null : change.optJSONArray("roles");
		for (int i = 0; roles != null && i < roles.length(); i++) {
			JSONObject r = roles.getJSONObject(i);
			JSONObject role = r.optJSONObject("role");
			if (role == null || !role.has("id")) {
				continue;
			}
			ArrayList users = map.computeIfAbsent(role.getLong("id"), k -> new ArrayList());
			JSONArray list = r.optJSONArray("users");
			// Accepts either a "users" array or a single "user" object, wrapping the single object
			// so one loop serves both. Each user id is kept once per role.
			if (list == null && r.optJSONObject("user") != null) {
				list = new JSONArray().put(r.getJSONObject("user"));
			}
			for (int k = 0; list != null && k < list.length(); k++) {
				Long id = list.getJSONObject(k).optLong("id");
				if (!users.contains(id)) {
					users.add(id);
				}
			}
		}
		return map;
	}

	private List<Row> approvals(Long changeId) throws Exception {
		// Every approval row of the change, in any stage, matched on MODULE "change" and ENTITYID.
		Criteria c = new Criteria(Column.getColumn("ApprovalDetails", "MODULE"), "change", 0).and(new Criteria(Column.getColumn("ApprovalDetails", "ENTITYID"), changeId, 0));
		return DataAccessUtil.rows(DataAccessUtil.getInstance().get("ApprovalDetails", c), "ApprovalDetails");
	}

	public void getAllUsersAssociatedInChangeRole(Long changeId, Set<Long> userIds, EntityEvent event) throws Exception {
		// When a listener passes an event for this same change, the event's new bean is used, so
		// roles and people reflect the values being saved rather than the stored ones. Otherwise
		// the change is loaded. changeId must be non-null when an event is given, or the equals
		// call fails.
		JSONObject change = event != null && event.new_beanobj != null && "change".equals(event.getEntity().getName()) && changeId.equals(event.new_beanobj.getId()) ? event.new_beanobj : changeBean(changeId);
		for (ArrayList users : rolesOf(change).values()) {
			for (Object u : users) {
				userIds.add((Long) u);
			}
		}
		// Owner and manager are added alongside the role users. The requester is not added here
		// and is checked separately where needed.
		for (String key : new String[]{"change_owner", "change_manager"}) {
			Long u = userOf(change, key);
			if (u != null) {
				userIds.add(u);
			}
		}
	}

	public void getAllApproversInChange(Long changeId, Set<Long> userIds) throws Exception {
		for (Row r : approvals(changeId)) {
			if (r.get("APPROVERID") != null) {
				userIds.add((Long) r.get("APPROVERID"));
			}
		}
	}

	/** Whether the user takes part in the change (changeId 0: in any change), or may see every change. */
	public boolean isUserAssociatedToChange(Long changeId, Long userId) throws Exception {
		if (userId == null) {
			return false;
		}
		// Admins and ViewChanges holders pass for every change, before any change is read.
		if (isChangeAdmin(userId) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges", userId)) {
			return true;
		}
		// With no particular change, only the direct columns on ChangeDetails and any change
		// approval count. Role membership is not consulted in this branch.
		if (changeId == null || changeId == 0L) {
			Criteria c = new Criteria(Column.getColumn("ChangeDetails", "TECHNICIANID"), userId, 0)
					.or(new Criteria(Column.getColumn("ChangeDetails", "INITIATORID"), userId, 0))
					.or(new Criteria(Column.getColumn("ChangeDetails", "CHANGEMANAGERID"), userId, 0));
			return DataAccessUtil.getInstance().getFirstRow("ChangeDetails", c) != null
					|| DataAccessUtil.getInstance().getFirstRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "MODULE"), "change", 0).and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0))) != null;
		}
		Set<Long> users = new HashSet<>();
		getAllUsersAssociatedInChangeRole(changeId, users, null);
		getAllApproversInChange(changeId, users);
		// The requester is checked last, so a user who only raised the change still counts.
		Long requester = userOf(changeBean(changeId), "change_requester");
		return users.contains(userId) || userId.equals(requester);
	}

	public JSONObject getUIPermissionsForAllStages(Long changeId, Long userId) throws Exception {
		return getUIPermissionsForAllStages(changeId, userId, null, null);
	}

	/** Permissions of the user (or of the holder of the approval key) on every stage of the change. */
	public JSONObject getUIPermissionsForAllStages(Long changeId, Long userId, String authKey, EntityBeanObject change) throws Exception {
		// A bean passed in is reused to avoid reloading it. Stages, roles and approvals are read
		// once and reused for every stage.
		JSONObject bean = change != null ? change : changeBean(changeId);
		JSONArray stages = ChangeAdminODAPIUtil.getInstance().getAllStages();
		boolean admin = isChangeAdmin(userId);
		boolean ownerOrManager = userId != null && (userId.equals(userOf(bean, "change_owner")) || userId.equals(userOf(bean, "change_manager")));
		boolean viewer = userId != null && ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges", userId);
		boolean trashed = isTrashed(bean);
		HashMap<Long, ArrayList> roles = rolesOf(bean);
		List<Row> approvals = approvals(changeId);
		JSONObject all = new JSONObject();
		// The "-1" entry starts all false and is only ever OR-ed with per-stage flags, so with no
		// stages even an admin gets false there.
		JSONObject common = new JSONObject().put("view", false).put("edit", false).put("approve", false);
		for (int i = 0; stages != null && i < stages.length(); i++) {
			JSONObject stage = stages.optJSONObject(i);
			if (stage == null) {
				continue;
			}
			long stageId = stage.getLong("id");
			// Base flags come from standing roles: admins get all three, the owner and manager get
			// view and edit, and ViewChanges holders get view only.
			boolean view = admin || ownerOrManager || viewer;
			boolean edit = admin || ownerOrManager;
			boolean approve = admin;
			for (Long roleId : roles.keySet()) {
				if (userId == null || !roles.get(roleId).contains(userId)) {
					continue;
				}
				// Being in any role on the change gives view on every stage. Edit and approve come
				// only from that role's permission entries for this stage id, and they are OR-ed,
				// so roles can add flags but never remove them.
				view = true;
				JSONArray perms = rolePermissions(roleId);
				for (int k = 0; k < perms.length(); k++) {
					JSONObject p = perms.getJSONObject(k);
					JSONObject ps = p.optJSONObject("stage");
					if (ps != null && ps.optLong("id") == stageId) {
						edit |= p.optBoolean("edit");
						approve |= p.optBoolean("approve");
					}
				}
			}
			for (Row a : approvals) {
				// An approval row counts as the user's when the approver id matches, or when the
				// supplied key equals its KEY, so a key holder is recognised without a user id.
				boolean mine = (userId != null && userId.equals(a.get("APPROVERID"))) || (authKey != null && authKey.equals(a.get("KEY")));
				// A row without STAGEID applies to every stage; otherwise it applies only to the
				// matching stage. For example, an approval on stage 5 gives view and approve on
				// stage 5 only.
				if (mine && (a.get("STAGEID") == null || ((Number) a.get("STAGEID")).longValue() == stageId)) {
					view = true;
					approve = true;
				}
			}
			// The requester may view only the stage whose internal name is "Submission".
			if ("Submission".equals(stage.optString("internal_name")) && userId != null && userId.equals(userOf(bean, "change_requester"))) {
				view = true;
			}
			// Trash removes edit and approve after all grants but leaves view. For example, the
			// owner of a trashed change ends with view true, edit false and approve false.
			if (trashed) {
				edit = false;
				approve = false;
			}
			all.put(String.valueOf(stageId), new JSONObject().put("view", view).put("edit", edit).put("approve", approve));
			// Folds each stage into "-1" by OR, so the common entry says whether the user has a
			// flag on at least one stage.
			common.put("view", common.getBoolean("view") || view).put("edit", common.getBoolean("edit") || edit).put("approve", common.getBoolean("approve") || approve);
		}
		all.put("-1", common);
		APIRequest request = APIContext.getAPIRequest();
		if (request != null) {
			// The snapshot is a deep copy made through a string round trip, so nulling stages
			// below does not change it. Its key uses the request's user id, not the userId
			// argument.
			request.setTransientValue("StagePermissionsBeforeApplyingWFSetting_" + changeId + "_" + request.userId, new JSONObject(all.toString()));
		}
		// With workflow-driven stages, stages that do not take part in the workflow get view JSON
		// null and lose edit and approve. The "-1" entry is left unchanged.
		if (bean != null && ChangeWorkflowUtil.getInstance().isWFDrivenStageEnabled(bean)) {
			for (String key : all.keySet()) {
				if (!"-1".equals(key) && !ChangeWorkflowUtil.getInstance().isStageParticipating(changeId, Long.valueOf(key), bean)) {
					all.getJSONObject(key).put("view", JSONObject.NULL).put("edit", false).put("approve", false);
				}
			}
		}
		return all;
	}

	private JSONArray rolePermissions(Long roleId) throws Exception {
		JSONArray roles = ChangeAdminODAPIUtil.getInstance().getAllRoles();
		for (int i = 0; roles != null && i < roles.length(); i++) {
			JSONObject r = roles.getJSONObject(i);
			// Reads the whole role list on each call. An unknown role, or one without permissions,
			// gives an empty array, which grants nothing beyond view.
			if (r.optLong("id") == roleId) {
				JSONArray p = r.optJSONArray("permissions");
				return p == null ? new JSONArray() : p;
			}
		}
		return new JSONArray();
	}

	/**
	 * Permissions for the request's user (or its non-login user and key). With onlyCommon the
	 * "-1" entry is also given for each stage; with includeCrossed false, stages the change has
	 * crossed lose edit unless the user may edit globally.
	 */
	public JSONObject getmodifiedPermissionForAllStages(long changeId, APIRequest apiRequest, boolean includeCrossed, boolean onlyCommon) throws Exception {
		Long userId = apiRequest.userId;
		String key = null;
		// A NON_LOGIN map in the request replaces the user with its "user" value and supplies its
		// "key". That key then also rules out global edit.
		Object nonLogin = apiRequest.getTransientValue("NON_LOGIN");
		if (nonLogin instanceof java.util.Map) {
			userId = (Long) ((java.util.Map) nonLogin).get("user");
			key = (String) ((java.util.Map) nonLogin).get("key");
		}
		EntityBeanObject change = changeBean(changeId);
		JSONObject perms = getUIPermissionsForAllStages(changeId, userId, key, change);
		boolean global = toAllowGlobalEdit(userId, changeId, key, change);
		JSONArray stages = ChangeAdminODAPIUtil.getInstance().getAllStages();
		// Runs only when includeCrossed is false, and stages missing from the permission map are
		// left alone.
		for (int i = 0; !includeCrossed && stages != null && i < stages.length(); i++) {
			JSONObject stage = stages.optJSONObject(i);
			if (stage != null && perms.has(String.valueOf(stage.getLong("id"))) && isStageCrossed(change, stage.optString("internal_name")) && !global) {
				perms.getJSONObject(String.valueOf(stage.getLong("id"))).put("edit", false);
			}
		}
		// Each stage entry becomes its own copy of the "-1" entry. This happens after the
		// crossed-stage step, which never touches "-1", so every stage ends with the flags the
		// user has anywhere on the change.
		if (onlyCommon) {
			for (String k : perms.keySet()) {
				if (!"-1".equals(k)) {
					perms.put(k, new JSONObject(perms.getJSONObject("-1").toString()));
				}
			}
		}
		return perms;
	}

	/** The stage ids the user may edit on the change. */
	public List<Long> getEditPermittedStageIds(Long changeId, Long userId) throws Exception {
		List<Long> ids = new ArrayList<>();
		JSONObject perms = getUIPermissionsForAllStages(changeId, userId, null, null);
		for (String k : perms.keySet()) {
			// Stages hidden by the workflow have edit false, so they are never listed. "-1" is
			// skipped because it is not a stage.
			if (!"-1".equals(k) && perms.getJSONObject(k).optBoolean("edit")) {
				ids.add(Long.valueOf(k));
			}
		}
		return ids;
	}

	/** Whether the change is already past the stage (its current stage comes later). */
	public boolean isStageCrossed(EntityBeanObject change, String stageInternalName) throws Exception {
		JSONObject current = change.optJSONObject("stage");
		JSONArray target = ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames(stageInternalName);
		// Without a current stage, or when the named stage is not found, the change counts as not
		// past it.
		if (current == null || target.length() == 0 || target.isNull(0)) {
			return false;
		}
		// Uses the current stage's own stage_index when the bean carries it, and otherwise looks
		// the index up by id. An id not in the stage list gives -1, which is below any
		// non-negative index and so never counts as past.
		int currentIndex = current.has("stage_index") ? current.getInt("stage_index") : indexOf(current.optLong("id"));
		// The comparison is strictly greater: current index 3 against target 1 is crossed, while
		// the same stage is not.
		return currentIndex > target.getJSONObject(0).optInt("stage_index");
	}

	private int indexOf(long stageId) throws Exception {
		JSONArray stages = ChangeAdminODAPIUtil.getInstance().getAllStages();
		for (int i = 0; stages != null && i < stages.length(); i++) {
			JSONObject s = stages.optJSONObject(i);
			if (s != null && s.optLong("id") == stageId) {
				return s.optInt("stage_index");
			}
		}
		return -1;
	}

	public boolean toAllowGlobalEdit(Long userId, Long changeId, String nonLoginKey) throws Exception {
		return toAllowGlobalEdit(userId, changeId, nonLoginKey, null);
	}

	/** Change admins, and the owner and manager of a change that is not trashed, may edit any stage. */
	public boolean toAllowGlobalEdit(Long userId, Long changeId, String nonLoginKey, EntityBeanObject change) throws Exception {
		if (userId == null || nonLoginKey != null) {
			return false;
		}
		JSONObject bean = change != null ? change : changeBean(changeId);
		// Trash blocks global edit even for admins.
		if (isTrashed(bean)) {
			return false;
		}
		return isChangeAdmin(userId) || userId.equals(userOf(bean, "change_owner")) || userId.equals(userOf(bean, "change_manager"));
	}

	/** Closing from the list without passing the stages: change admins, or owners when the setting ChangeSettings/AllowOwnerDirectClose is true. */
	public boolean toAllowDirectClose(Long userId, Long changeId, String nonLoginKey) throws Exception {
		if (userId == null || nonLoginKey != null || changeId == null) {
			return false;
		}
		EntityBeanObject change = changeBean(changeId);
		if (isTrashed(change)) {
			return false;
		}
		// The setting defaults to "false" and is compared ignoring case. Owners need it to be
		// true; admins do not.
		return isChangeAdmin(userId) || ("true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowOwnerDirectClose", "ChangeSettings", "false"))
				&& userId.equals(userOf(change, "change_owner")));
	}

	/**
	 * The permission ("view", "edit", "approve") on the stage for the logged-in user. Unless
	 * withoutCurrentStage, editing a stage the change has passed needs global edit.
	 */
	public boolean authorizeUserOperation(JSONObject stageJSON, EntityBeanObject changeBean, String permission, boolean withoutCurrentStage) throws Exception {
		// Prefers the user from the API context and falls back to ServiceDeskUtil's current user.
		Long userId = APIContext.getLoggedInUserId() != null ? APIContext.getLoggedInUserId() : ServiceDeskUtil.getInstance().getUserId();
		Long changeId = changeBean.getId();
		JSONObject perms = getUIPermissionsForAllStages(changeId, userId, null, changeBean);
		// With no stage, the "-1" entry decides, so the flag must hold on some stage. An unknown
		// stage id gives null and therefore false, and a workflow-hidden stage's JSON-null view
		// also reads as false.
		JSONObject stagePerm = stageJSON == null ? perms.getJSONObject("-1") : perms.optJSONObject(String.valueOf(stageJSON.optLong("id")));
		if (stagePerm == null || !stagePerm.optBoolean(permission)) {
			return false;
		}
		// Edit on a stage the change has already passed needs global edit on top of the stage
		// flag. View and approve are not narrowed this way.
		if (!withoutCurrentStage && "edit".equals(permission) && stageJSON != null && isStageCrossed(changeBean, stageJSON.optString("internal_name"))) {
			return toAllowGlobalEdit(userId, changeId, null, changeBean);
		}
		return true;
	}

	public boolean isUserHasSpecificPermission(String nonLoginKey, Long changeId, Long stageId, Long userId, String permission) throws Exception {
		JSONObject perms = getUIPermissionsForAllStages(changeId, userId, nonLoginKey, null);
		JSONObject p = perms.optJSONObject(stageId == null ? "-1" : String.valueOf(stageId));
		return p != null && p.optBoolean(permission);
	}

	/** Projects can be tied to a change by those who may edit its implementation stage. */
	public boolean canAssociateProjectInChange(JSONObject stageJSON, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {
		return authorizeUserOperation(stageJSON, changeBean, "edit", false);
	}

	/** The approval page of a stage: its approvers (or the approval key's holder) and those who may view the stage. */
	public boolean checkApprovalViewPermission(long changeId, Long userId, long stageId, String nonLoginKey) throws Exception {
		// The key may arrive as the text "null", which is treated as no key.
		String key = nonLoginKey == null || "null".equals(nonLoginKey) ? null : nonLoginKey;
		JSONObject p = getUIPermissionsForAllStages(changeId, userId, key, null).optJSONObject(String.valueOf(stageId));
		// view is tested with Boolean.TRUE.equals because workflow-hidden stages hold JSON null
		// there. Those stages also have approve false, so they are always refused.
		return p != null && (p.optBoolean("approve") || Boolean.TRUE.equals(p.opt("view")));
	}
}

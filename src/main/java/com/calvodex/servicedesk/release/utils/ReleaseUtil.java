/*
 * Gathers release helpers behind one shared instance: reading the release bean through the release
 * API, filling missing fields from the stored release, and deriving its stage, status type and
 * role holders. They also validate dates, stages and statuses against the release's workflow. Many
 * helpers go through checkAndFillReleaseSubEntitiesInBean, which writes the fetched value into the
 * caller's bean, so later reads of the same field on that bean make no further fetch. The
 * stage-removal helpers take stage ids such as those getConflictingStages returns: they cancel
 * tasks, drop approval levels, record history and move releases and templates to the default stage
 * and status. Each history entry is built by history and diff and saved with a single add.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.utils.ReleaseWorkflowUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.ModuleWFProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Release helpers: the release bean (through the release API), its stage, status and roles
 * ("roles": [{"id", "role": {"id", "internal_name"}, "user": {"id"}}]), the stages its workflow
 * allows, validation of its dates, stage and status, and the effects of workflow stage removal
 * (tasks ReleaseToTasks, worklogs ReleaseToCharge, approvals, history ReleaseHistory /
 * ReleaseHistoryDiff, templates ReleaseTemplateDetails).
 */
public class ReleaseUtil {

	private static final Logger logger = Logger.getLogger(ReleaseUtil.class.getName());
	/**
	 * The one instance getInstance returns; the class keeps no other state, so every call works
	 * only from its arguments and the services it calls.
	 */
	private static final ReleaseUtil INSTANCE = new ReleaseUtil();

	private ReleaseUtil() {
	}

	public static ReleaseUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Reads without the current user's authorization, through SDPAPIUtil.getEntityBeanObject.
	 */
	public EntityBeanObject getReleaseDetails(Long releaseId) throws Exception {
		return getReleaseDetails(releaseId, false);
	}

	/** The release; with asCurrentUser it is read under the current user's authorization. */
	public EntityBeanObject getReleaseDetails(Long releaseId, boolean asCurrentUser) throws Exception {
		if (!asCurrentUser) {
			return SDPAPIUtil.getEntityBeanObject("release", releaseId);
		}
		APIRequest req = SDPAPIUtil.invokeGetAPI("release", releaseId, null, ServiceDeskUtil.getInstance().getUserId(), false, true, false, null);
		// A failed call is turned into SDPAPIException 4007, so this branch never hands back a
		// partial or null bean.
		if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
			throw new SDPAPIException(4007);
		}
		// The response data is cast to EntityBeanObject; any other payload type fails here with a
		// ClassCastException.
		return (EntityBeanObject) req.er.getData();
	}

	/**
	 * Same as getReleaseDetails: the whole bean, with no field filtering.
	 */
	public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId) throws Exception {
		return getReleaseDetails(releaseId);
	}

	/**
	 * Reads the full release and copies into a fresh release bean only the requested fields it
	 * has; id is always set, and fields the release lacks stay absent rather than null. Example:
	 * fields [stage, foo] on a release with a stage gives {id, stage}.
	 */
	public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> fields) throws Exception {
		EntityBeanObject full = getReleaseDetails(releaseId);
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName("release"));
		bean.put("id", releaseId);
		for (String f : fields) {
			if (full.has(f)) {
				bean.put(f, full.get(f));
			}
		}
		return bean;
	}

	/** With trashedOnly, the release is returned only when it is in the trash (null otherwise). */
	public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> fields, boolean trashedOnly, Long userId) throws Exception {
		// Copies the list so the caller's list is not modified, and adds deleted_time because
		// isTrashed reads it; a request for [stage] yields {id, stage, deleted_time}.
		List<String> all = new ArrayList<>(fields);
		if (!all.contains("deleted_time")) {
			all.add("deleted_time");
		}
		EntityBeanObject bean = getReleaseBeanWithReqFields(releaseId, all);
		// Without trashedOnly the bean is returned whatever its trash state.
		if (trashedOnly && !isTrashed(bean)) {
			return null;
		}
		// userId is only logged here; it does not change what is read.
		logger.log(Level.FINE, "Release {0} read for user {1}", new Object[]{releaseId, userId});
		return bean;
	}

	public EntityBeanObject getParentReleaseObject(APIRequest apiRequest) throws Exception {
		return getParentReleaseObject(apiRequest, apiRequest.authInfo);
	}

	/** The release a sub-entity request is under: the parent bean, the stored one, else read by id. */
	public EntityBeanObject getParentReleaseObject(APIRequest apiRequest, AuthInfo info) throws Exception {
		// First choice: the parent bean already attached to the auth info, returned as is without
		// a read.
		if (info != null && info.parentInfo != null && info.parentInfo.getParentBean() != null) {
			return info.parentInfo.getParentBean();
		}
		// Second choice: a bean cached on this request by an earlier call, so repeated calls in
		// one request read the release only once.
		Object stored = apiRequest.getTransientValue(ReleaseConstants.PARENT_RELEASE_JSON);
		if (stored instanceof EntityBeanObject) {
			return (EntityBeanObject) stored;
		}
		// The id comes from the auth info's path, else from the navigation parent id; when both
		// are absent, a null id is passed on to getReleaseDetails.
		Long id = info != null && info.parentInfo != null ? info.parentInfo.getEntityIdInPath("release") : null;
		if (id == null && apiRequest.navigationInfo != null) {
			id = apiRequest.navigationInfo.getParentId();
		}
		EntityBeanObject bean = getReleaseDetails(id);
		// Caches the bean on the request so the stored-value branch above serves later calls.
		apiRequest.setTransientValue(ReleaseConstants.PARENT_RELEASE_JSON, bean);
		return bean;
	}

	/** Adds the fields authorization reads (stage, status, roles, deleted_time, workflow) when the bean lacks them. */
	public EntityBeanObject loadFieldsReqForAuthorizeIntoBean(EntityBeanObject releaseBean) throws Exception {
		// One missing field triggers a single full read, which then fills every missing field at
		// once.
		List<String> needed = Arrays.asList("stage", "status", "roles", "deleted_time", "workflow", "site", "group");
		boolean missing = false;
		for (String f : needed) {
			// The OR keeps the loop running over all fields; the flag is true as soon as any field
			// is absent.
			missing |= !releaseBean.has(f);
		}
		// A bean without an id cannot be read, so it is returned with its gaps unchanged.
		if (missing && releaseBean.getId() != null) {
			EntityBeanObject full = getReleaseDetails(releaseBean.getId());
			for (String f : needed) {
				// Values the caller already set win over stored ones, so pending edits in the bean
				// are kept.
				if (!releaseBean.has(f) && full.has(f)) {
					releaseBean.put(f, full.get(f));
				}
			}
		}
		return releaseBean;
	}

	/** The bean's value of a field, read from the stored release when absent; JSONObject.NULL when none. */
	public Object checkAndFillReleaseSubEntitiesInBean(EntityBeanObject releaseBean, String field) throws Exception {
		// Reads only when the field is absent; a field already present, even as JSON null, is used
		// as is. The value is written back, as JSONObject.NULL when the stored release lacks it,
		// so a second call on the same bean makes no read.
		if (!releaseBean.has(field) && releaseBean.getId() != null) {
			EntityBeanObject full = getReleaseDetails(releaseBean.getId());
			releaseBean.put(field, full.has(field) ? full.get(field) : JSONObject.NULL);
		}
		Object v = releaseBean.opt(field);
		// Covers a bean with neither the field nor an id: callers get JSONObject.NULL, never Java
		// null.
		return v == null ? JSONObject.NULL : v;
	}

	public boolean isTrashed(EntityBeanObject releaseBean) {
		// Trashed means deleted_time is present and not JSON null; a null bean counts as not
		// trashed.
		return releaseBean != null && releaseBean.has("deleted_time") && !releaseBean.isNull("deleted_time");
	}

	public String getStageInternalName(EntityBeanObject releaseBean) throws Exception {
		// Expects a stage object on the bean or the stored release; the cast has no fallback for a
		// JSON null stage.
		JSONObject stage = (JSONObject) checkAndFillReleaseSubEntitiesInBean(releaseBean, "stage");
		// A stage carrying only an id is resolved through the stage cache; a cache miss gives
		// null.
		if (!stage.has("internal_name") && stage.has("id")) {
			EntityBeanObject full = ReleaseAdminUtil.getInstance().getStagePartialDataFromCache(stage.getLong("id"), "id");
			return full == null ? null : full.optString("internal_name");
		}
		// Gives null when the stage has neither internal_name nor id.
		return stage.optString("internal_name", null);
	}

	/**
	 * Resolves the status type name. The status object comes from the bean, filled from the store
	 * when absent, and is completed from the status cache when it lacks status_type. The type may
	 * be an object with a name or a plain value, and with no type at all the status's own name is
	 * used. Example: {id: 5}, cached with status_type {name: X}, gives X.
	 */
	private String statusType(EntityBeanObject releaseBean) throws Exception {
		Object s = checkAndFillReleaseSubEntitiesInBean(releaseBean, "status");
		// A JSON null or non-object status gives null, so both closed checks return false for it.
		if (!(s instanceof JSONObject)) {
			return null;
		}
		JSONObject status = (JSONObject) s;
		if (!status.has("status_type") && status.has("id")) {
			EntityBeanObject full = ReleaseAdminUtil.getInstance().getStatusPartialDataFromCache(status.getLong("id"), "id");
			// On a cache miss the partial status is kept, and its name becomes the fallback.
			status = full == null ? status : full;
		}
		Object type = status.opt("status_type");
		if (type instanceof JSONObject) {
			type = ((JSONObject) type).opt("name");
		}
		return type == null ? status.optString("name", null) : String.valueOf(type);
	}

	/** Closed as Success, Cancelled or Failed. */
	public boolean isClosed_Completed(EntityBeanObject releaseBean) throws Exception {
		// Matches the resolved type against ReleaseConstants.COMPLETED_STATUS_TYPES by exact,
		// case-sensitive string equality.
		return Arrays.asList(ReleaseConstants.COMPLETED_STATUS_TYPES).contains(statusType(releaseBean));
	}

	/** Closed as Success or Failed. */
	public boolean isClosed_SuccessFailedStatus(EntityBeanObject releaseBean) throws Exception {
		return Arrays.asList(ReleaseConstants.COMPLETED_SUCCESS_FAILED_STATUS_TYPES).contains(statusType(releaseBean));
	}

	/** Ids of the release statuses that close a release (types Success, Cancelled, Failed). */
	public List<Long> getClosedStatusIds() throws Exception {
		List<Long> ids = new ArrayList<>();
		// Reads up to 1000 statuses in one call; statuses beyond that count are not scanned.
		JSONArray statuses = SDPAPIUtil.getJSONArrayForEntity("release_status", new JSONObject().put("row_count", 1000), null, true, true);
		List<String> closing = Arrays.asList(ReleaseConstants.COMPLETED_STATUS_TYPES);
		for (int i = 0; i < statuses.length(); i++) {
			JSONObject s = statuses.getJSONObject(i);
			Object type = s.opt("status_type");
			// Same type resolution as statusType but without the cache lookup: a listed status
			// lacking status_type is matched by its own name.
			String name = type instanceof JSONObject ? ((JSONObject) type).optString("name") : type != null ? String.valueOf(type) : s.optString("name");
			if (closing.contains(name)) {
				ids.add(s.getLong("id"));
			}
		}
		return ids;
	}

	/** The role entries of the release as beans (empty when it has none). */
	public JSONArray getRolesUserArray(EntityBeanObject releaseBean) throws Exception {
		JSONArray out = new JSONArray();
		JSONArray roles = releaseBean.optJSONArray("roles");
		Entity entity = Entity.getByName("release_to_release_role");
		// Entries that are already beans pass through, and plain objects are wrapped as
		// release_to_release_role beans, so callers always get beans. A missing roles array gives
		// an empty array.
		for (int i = 0; roles != null && i < roles.length(); i++) {
			Object r = roles.get(i);
			out.put(r instanceof EntityBeanObject ? r : EntityBeanObject.getNewBeanObject(entity, (JSONObject) r));
		}
		return out;
	}

	public boolean checkRoleIDPresent(JSONArray roles, Long roleId) {
		for (int i = 0; roles != null && i < roles.length(); i++) {
			JSONObject role = roles.getJSONObject(i).optJSONObject("role");
			// Matches by role id only; a null roleId or list always gives false. optLong reads a
			// missing id as 0, so an entry without an id matches only roleId 0.
			if (role != null && roleId != null && roleId == role.optLong("id")) {
				return true;
			}
		}
		return false;
	}

	/** The user ids holding the role (by internal name) on the release. */
	public List<Long> getUsersFromRoleObj(EntityBeanObject release, String roleInternalName) throws Exception {
		List<Long> users = new ArrayList<>();
		JSONArray roles = release.optJSONArray("roles");
		for (int i = 0; roles != null && i < roles.length(); i++) {
			JSONObject entry = roles.getJSONObject(i);
			JSONObject role = entry.optJSONObject("role");
			String name = role == null ? null : role.optString("internal_name", null);
			// The internal name comes from the entry, else from the role cache by id; entries
			// whose name cannot be resolved never match.
			if (name == null && role != null && role.has("id")) {
				EntityBeanObject full = ReleaseAdminUtil.getInstance().getRolePartialDataFromCache(role.getLong("id"), "id");
				name = full == null ? null : full.optString("internal_name");
			}
			JSONObject user = entry.optJSONObject("user");
			// roleInternalName must not be null, since equals is called on it. A user who holds
			// the role in several entries is listed once per entry.
			if (roleInternalName.equals(name) && user != null && user.has("id")) {
				users.add(user.getLong("id"));
			}
		}
		return users;
	}

	public List<Long> getRoleIdsForUser(EntityBeanObject release, Long userId) throws Exception {
		List<Long> ids = new ArrayList<>();
		JSONArray roles = release.optJSONArray("roles");
		for (int i = 0; roles != null && i < roles.length(); i++) {
			JSONObject entry = roles.getJSONObject(i);
			JSONObject user = entry.optJSONObject("user");
			JSONObject role = entry.optJSONObject("role");
			// Each role id is added once, even when the user holds it in several entries, in the
			// order of the roles array.
			if (user != null && role != null && userId != null && userId == user.optLong("id") && !ids.contains(role.getLong("id"))) {
				ids.add(role.getLong("id"));
			}
		}
		return ids;
	}

	/** The user is the release's requester or owner, or holds a role on it. */
	public boolean isUserAssigned(EntityBeanObject release, Long userId) throws Exception {
		if (userId == null) {
			return false;
		}
		// The creator counts as well: created_by is checked alongside requester and owner, before
		// any role lookup.
		for (String key : new String[]{"release_requester", "release_owner", "created_by"}) {
			JSONObject u = release.optJSONObject(key);
			if (u != null && userId == u.optLong("id")) {
				return true;
			}
		}
		return !getRoleIdsForUser(release, userId).isEmpty();
	}

	/** The user is an approver of the release (ApprovalDetails with MODULE "release"). */
	public boolean isUserPresentInApprovals(Long releaseId, Long userId) throws Exception {
		// Matches on module, release id and approver together; one matching row is enough.
		Criteria c = new Criteria(Column.getColumn("ApprovalDetails", "MODULE"), "release", 0)
				.and(new Criteria(Column.getColumn("ApprovalDetails", "ENTITYID"), releaseId, 0))
				.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0));
		return DataAccessUtil.getInstance().getFirstRow("ApprovalDetails", c) != null;
	}

	/** Setting ReleaseSettings/RE_EDIT_ALL_STAGES: release engineers may edit every stage. */
	public boolean canREeditAllStages() throws Exception {
		// A missing setting defaults to "false"; only a case-insensitive "true" enables it.
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("RE_EDIT_ALL_STAGES", "ReleaseSettings", "false"));
	}

	/**
	 * Checks each role entry: the role must be a release role and the user a technician; the
	 * role's name and the user's name and e-mail are filled in. With allowEmptyUser, an entry
	 * without a user is kept.
	 */
	public void validateandAddValuesForRoles(JSONArray roles, EntityBeanObject bean, boolean allowEmptyUser) throws Exception {
		// Mutates the entries in place: role name and internal name come from the role cache, and
		// user name and e-mail from ServiceDeskUtil. Checking stops at the first bad entry, so
		// entries before it are already filled when it throws.
		for (int i = 0; roles != null && i < roles.length(); i++) {
			JSONObject entry = roles.getJSONObject(i);
			JSONObject role = entry.optJSONObject("role");
			// An entry without a role id is rejected with 4012, whatever allowEmptyUser says.
			if (role == null || !role.has("id")) {
				throw new SDPAPIException(4012, "roles");
			}
			EntityBeanObject roleDef = ReleaseAdminUtil.getInstance().getRolePartialDataFromCache(role.getLong("id"), "id");
			// A role id unknown to the role cache is rejected with 4014.
			if (roleDef == null) {
				throw new SDPAPIException(4014, "roles");
			}
			role.put("name", roleDef.opt("name")).put("internal_name", roleDef.opt("internal_name"));
			JSONObject user = entry.optJSONObject("user");
			if (user == null || !user.has("id")) {
				if (!allowEmptyUser) {
					throw new SDPAPIException(4012, "roles");
				}
				// With allowEmptyUser, an entry with no user keeps its filled-in role and is
				// otherwise skipped.
				continue;
			}
			Long userId = user.getLong("id");
			// A user who is not a technician is rejected with 4014, the same code as an unknown
			// role.
			if (!ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
				throw new SDPAPIException(4014, "roles");
			}
			user.put("name", ServiceDeskUtil.getInstance().getUserName(userId)).put("email_id", ServiceDeskUtil.getInstance().getUserEMailID(userId));
		}
		// The bean is used here only for its id in the log.
		logger.log(Level.FINE, "Roles of release {0} validated", bean.opt("id"));
	}

	/** Drops role entries whose technician does not serve the release's site. */
	public void filterRoleTechsBySite(EntityBeanObject releaseBean) throws Exception {
		JSONObject site = releaseBean.optJSONObject("site");
		JSONArray roles = releaseBean.optJSONArray("roles");
		if (site == null || !site.has("id") || roles == null) {
			return;
		}
		// Walks backwards so removing an entry does not shift the indexes still to be visited;
		// removing index 2 of 4 leaves 0 and 1 in place.
		for (int i = roles.length() - 1; i >= 0; i--) {
			JSONObject user = roles.getJSONObject(i).optJSONObject("user");
			// Entries without a user are kept, since there is no technician to check.
			if (user == null || !user.has("id")) {
				continue;
			}
			Vector sites = ServiceDeskUtil.getInstance().getSites(user.getLong("id"), "Release", false);
			boolean serves = false;
			for (Object s : sites == null ? new Vector() : sites) {
				// Compares ids as strings, so a Long site id and a site value of another type with
				// the same digits still match. A null site list means the technician serves no
				// site, and the entry is dropped.
				serves |= String.valueOf(site.get("id")).equals(String.valueOf(s));
			}
			if (!serves) {
				roles.remove(i);
			}
		}
	}

	/**
	 * Rejects (4001, msgKey) a bean whose greaterField time is before its lesserField time; a null
	 * greaterField means now. A missing time passes.
	 */
	public void validateGreaterEqualDate(String greaterField, String lesserField, String msgKey, EntityBeanObject bean) throws Exception {
		// A null greaterField stands for the current time, so the check becomes that lesserField
		// is not in the future; a lesserField one hour ahead is rejected.
		Long greater = greaterField == null ? Long.valueOf(System.currentTimeMillis()) : bean.getDateTimeValue(greaterField);
		Long lesser = bean.getDateTimeValue(lesserField);
		if (greater != null && lesser != null && greater < lesser) {
			// Equal times pass. The error names greaterField, or lesserField when the comparison
			// was against now.
			throw new SDPAPIException(msgKey, 4001, greaterField != null ? greaterField : lesserField);
		}
	}

	/**
	 * Collects the stage ids named by the workflow's statements; a statement without stage_id
	 * reads as 0 and is skipped.
	 */
	private Set<Long> workflowStageIds(Long workflowId) throws Exception {
		Set<Long> ids = new HashSet<>();
		for (StatementBean s : WorkflowUtil.getStatements(WorkflowUtil.getWorkflow(workflowId))) {
			if (s.optLong("stage_id") != 0) {
				ids.add(s.optLong("stage_id"));
			}
		}
		return ids;
	}

	/**
	 * Every stage id in the stage cache, in cache order.
	 */
	private List<Long> allStageIds() throws Exception {
		List<Long> ids = new ArrayList<>();
		JSONArray stages = ReleaseAdminUtil.getInstance().getAllReleaseStageDataFromCache();
		for (int i = 0; i < stages.length(); i++) {
			ids.add(stages.getJSONObject(i).getLong("id"));
		}
		return ids;
	}

	/**
	 * The stages the release may use: those of its workflow when it drives the stages (the stored
	 * workflow's allowed_stages_config when the release's workflow JSON lacks it), else all.
	 */
	public List<Long> getAllowedStageIds(EntityBeanObject releaseBean) throws Exception {
		Object wf = checkAndFillReleaseSubEntitiesInBean(releaseBean, "workflow");
		// A release with no workflow object, or whose workflow does not drive stages, may use
		// every stage.
		if (!(wf instanceof JSONObject) || !ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(releaseBean)) {
			return allStageIds();
		}
		Set<Long> inWf = workflowStageIds(((JSONObject) wf).getLong("id"));
		List<Long> ids = new ArrayList<>();
		// Iterating all cached stages keeps cache order and drops workflow stage ids the cache no
		// longer has.
		for (Long id : allStageIds()) {
			if (inWf.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	public void validateStageInWorkFlow(EntityBeanObject releaseBean) throws Exception {
		JSONObject stage = releaseBean.optJSONObject("stage");
		// Only the stage in the bean is checked; a bean without a stage passes, and the allowed
		// list may read the workflow from the stored release.
		if (stage != null && stage.has("id") && !getAllowedStageIds(releaseBean).contains(stage.getLong("id"))) {
			throw new SDPAPIException("stage.not.in.workflow", 4002, "stage");
		}
	}

	/** The status must be one of the release's stage. */
	public void validateStatusInWorkFlow(EntityBeanObject releaseBean) throws Exception {
		JSONObject status = releaseBean.optJSONObject("status");
		JSONObject stage = releaseBean.optJSONObject("stage");
		// Nothing to check when either the status or the stage is missing or has no id.
		if (status == null || !status.has("id") || stage == null || !stage.has("id")) {
			return;
		}
		EntityBeanObject def = ReleaseAdminUtil.getInstance().getStatusPartialDataFromCache(status.getLong("id"), "id");
		JSONObject ofStage = def == null ? null : def.optJSONObject("stage");
		// The status's cached definition must name this same stage. An unknown status id, a cache
		// miss, is rejected too, and a definition whose stage lacks an id reads as 0.
		if (ofStage == null || ofStage.optLong("id") != stage.getLong("id")) {
			throw new SDPAPIException("status.not.in.stage", 4002, "status");
		}
	}

	/**
	 * Crossed means strictly past: the current stage's stage_index is greater than the target's.
	 * Current index 3 against target 2 gives true, and 2 against 2 gives false.
	 */
	public boolean isStageCrossed(EntityBeanObject releaseBean, String stageInternalName) throws Exception {
		JSONObject current = (JSONObject) checkAndFillReleaseSubEntitiesInBean(releaseBean, "stage");
		EntityBeanObject target = ReleaseAdminUtil.getInstance().getStageDetailsByInternalName(stageInternalName);
		// An unknown target internal name, or a current stage without an id, gives false.
		if (target == null || !current.has("id")) {
			return false;
		}
		EntityBeanObject cur = ReleaseAdminUtil.getInstance().getStagePartialDataFromCache(current.getLong("id"), "id");
		// A stage missing from the cache gives false; a missing stage_index reads as 0.
		return cur != null && cur.optInt("stage_index") > target.optInt("stage_index");
	}

	/** Planning and deployment stage ids, by internal name. */
	public HashMap<String, Long> getDowntimeStageIds() throws Exception {
		// Keyed by internal name, each value is whatever getStageId returns for that name.
		HashMap<String, Long> map = new HashMap<>();
		for (ReleaseAdminUtil.ReleaseStages s : new ReleaseAdminUtil.ReleaseStages[]{ReleaseAdminUtil.ReleaseStages.PLANNING, ReleaseAdminUtil.ReleaseStages.DEPLOYMENT}) {
			map.put(s.getInternalName(), ReleaseAdminUtil.getInstance().getStageId(s.getInternalName()));
		}
		return map;
	}

	/** Worklogs (ReleaseToCharge) of the stages the release allows, or of no stage. */
	public Criteria getStageScopedWorklogCriteria(EntityBeanObject releaseBean) throws Exception {
		// Rows with no stage are always included, whatever stages the workflow allows.
		return new Criteria(Column.getColumn("ReleaseToCharge", "STAGEID"), getAllowedStageIds(releaseBean).toArray(), 8)
				.or(new Criteria(Column.getColumn("ReleaseToCharge", "STAGEID"), null, 0));
	}

	/** Whether the stage's stage data of the release has no description. */
	public Boolean isStageDataDescriptionEmpty(String stageName, Long releaseId) throws Exception {
		// Reads the whole release on every call. The first stage data entry whose stage internal
		// name equals stageName decides; a stage with no entry counts as empty.
		JSONArray data = getReleaseDetails(releaseId).optJSONArray(ReleaseConstants.RELEASE_STAGE_DATA);
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONObject d = data.getJSONObject(i);
			JSONObject stage = d.optJSONObject("stage");
			if (stage != null && stageName.equals(stage.optString("internal_name"))) {
				Object desc = d.opt("description");
				// JSON null, blank and whitespace-only descriptions all count as empty.
				return desc == null || desc == JSONObject.NULL || String.valueOf(desc).trim().isEmpty();
			}
		}
		return Boolean.TRUE;
	}

	/** Stages of the old workflow (all stages when null) that the new workflow leaves out. */
	public ArrayList<Long> getConflictingStages(WorkflowBean oldWorkflow, WorkflowBean newWorkflow) throws Exception {
		Set<Long> before = new HashSet<>();
		// A null old workflow stands for all stages, so every stage the new workflow does not name
		// conflicts.
		if (oldWorkflow == null) {
			before.addAll(allStageIds());
		} else {
			for (StatementBean s : WorkflowUtil.getStatements(oldWorkflow)) {
				if (s.optLong("stage_id") != 0) {
					before.add(s.optLong("stage_id"));
				}
			}
		}
		Set<Long> after = new HashSet<>();
		for (StatementBean s : WorkflowUtil.getStatements(newWorkflow)) {
			if (s.optLong("stage_id") != 0) {
				after.add(s.optLong("stage_id"));
			}
		}
		ArrayList<Long> out = new ArrayList<>();
		// Iterating the cache keeps cache order and skips ids it no longer has. Example: old {1,
		// 2, 3} and new {2} give [1, 3].
		for (Long id : allStageIds()) {
			if (before.contains(id) && !after.contains(id)) {
				out.add(id);
			}
		}
		return out;
	}

	public ArrayList<String> getStageNames(ArrayList<Long> stageIds) throws Exception {
		return stageValues(stageIds, "name");
	}

	public List<String> getStageInternalNames(ArrayList<Long> stageIds) throws Exception {
		return stageValues(stageIds, "internal_name");
	}

	private ArrayList<String> stageValues(List<Long> stageIds, String key) throws Exception {
		ArrayList<String> out = new ArrayList<>();
		for (Long id : stageIds) {
			EntityBeanObject s = ReleaseAdminUtil.getInstance().getStagePartialDataFromCache(id, "id");
			// A stage missing from the cache appears as its id string, so the output keeps the
			// input's length and order.
			out.add(s == null ? String.valueOf(id) : s.optString(key));
		}
		return out;
	}

	/** Cancels the release's tasks of the stages (ReleaseToTasks) through the release task API. */
	public void checkAndCancelTasks(Long releaseId, ArrayList<Long> stageIds) throws Exception {
		Criteria c = new Criteria(Column.getColumn("ReleaseToTasks", "RELEASEID"), releaseId, 0).and(new Criteria(Column.getColumn("ReleaseToTasks", "STAGEID"), stageIds.toArray(), 8));
		Long system = ServiceDeskUtil.getInstance().getSystemUser();
		for (Row r : DataAccessUtil.rows(DataAccessUtil.getInstance().get("ReleaseToTasks", c), "ReleaseToTasks")) {
			// Each task is cancelled through the release task update API as the system user, one
			// call per task, so the API's update handling applies rather than a direct row change.
			SDPAPIUtil.invokeUpdateAPI("release_task", (Long) r.get("TASKID"), "/releases/" + releaseId + "/tasks",
					new JSONObject().put("status", new JSONObject().put("name", "Cancelled")), system, true, true, true, false, null, false, false);
		}
	}

	/** Drops the release's approval levels of the stages. */
	public void invalidateAllApprovals(Long releaseId, ArrayList<Long> stageIds) throws Exception {
		for (Long stageId : stageIds) {
			// Approval levels are deleted stage by stage through the release module's workflow
			// processor.
			ModuleWFProcessor.getModuleProcessorInstance("release").deleteApprovalLevelsOfAStage(releaseId, stageId);
		}
	}

	/**
	 * Builds, but does not save, one ReleaseHistory row stamped with the current user and time;
	 * callers add diff rows and save the whole DataObject with a single add.
	 */
	private DataObject history(Long releaseId, String operation, String description) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row h = new Row("ReleaseHistory");
		h.set("HISTORYID", null);
		h.set("RELEASEID", releaseId);
		h.set("OPERATION", operation);
		h.set("OPERATEDBY", ServiceDeskUtil.getInstance().getUserId());
		h.set("OPERATIONTIME", System.currentTimeMillis());
		h.set("DESCRIPTION", description);
		dobj.addRow(h);
		// Generated values are filled before saving so that diff rows can carry the history id.
		DataAccessUtil.getInstance().fillGeneratedValues(dobj);
		if (h.get("HISTORYID") == null) {
			// The table has no declared key: its generated ID serves as the history id.
			h.set("HISTORYID", h.get("ID"));
		}
		return dobj;
	}

	private static void diff(DataObject history, String column, Object prev, Object current) throws Exception {
		Row d = new Row("ReleaseHistoryDiff");
		// Takes the history id from the ReleaseHistory row in the same DataObject, so history must
		// be called first.
		d.set("HISTORYID", history.getFirstRow("ReleaseHistory").get("HISTORYID"));
		d.set("COLUMNNAME", column);
		// Values are stored as strings; null stays null instead of becoming the text "null".
		d.set("PREV_VALUE", prev == null ? null : String.valueOf(prev));
		d.set("CURRENT_VALUE", current == null ? null : String.valueOf(current));
		history.addRow(d);
	}

	/** One history entry naming the stages the workflow no longer has. */
	public void addWorkflowHistoryInModule(Long releaseId, ArrayList stageNames) throws Exception {
		// Each removed stage name goes in as the previous value with no current value, which marks
		// the removal.
		DataObject h = history(releaseId, "stage_remove", "workflow.stage.removed.history.reason");
		for (Object name : stageNames) {
			diff(h, "stage", name, null);
		}
		// The entry and all its diffs are saved together in one add.
		DataAccessUtil.getInstance().add(h);
	}

	/** A history entry for an association added to or removed from the release, with the given fields' values. */
	public void addReleaseHistoryForChildOperation(Long releaseId, ManyToManyRelationship relationship, String operation, EntityBeanObject bean, List<String> fields, String description) throws Exception {
		DataObject h = history(releaseId, operation, description);
		// For an operation ending in delete, the values are recorded as previous ones; for any
		// other operation, as current ones.
		boolean delete = operation != null && operation.endsWith("delete");
		for (String f : fields) {
			Object v = bean == null ? null : bean.opt(f);
			if (v instanceof JSONObject) {
				// Object values are recorded by name, else by id.
				v = ((JSONObject) v).has("name") ? ((JSONObject) v).opt("name") : ((JSONObject) v).opt("id");
			}
			// The column is the relationship name and the field joined by a dot. Example:
			// relationship changes, field title, delete: changes.title with prev set and current
			// null.
			diff(h, relationship.getName() + "." + f, delete ? v : null, delete ? null : v);
		}
		DataAccessUtil.getInstance().add(h);
	}

	/** Moves each release to the default stage and status. */
	public void resetToDefaultStageStatus(List<Long> releaseIds) throws Exception {
		JSONObject stage = ReleaseAdminUtil.getInstance().getDefaultStage();
		JSONObject status = ReleaseAdminUtil.getInstance().getDefaultStatus();
		// Throws before any release is updated, so a missing default never leaves some releases
		// moved and others not.
		if (stage == null || status == null) {
			throw new IllegalStateException("No default release stage and status");
		}
		Long system = ServiceDeskUtil.getInstance().getSystemUser();
		HashMap<String, Object> transientValue = new HashMap<>();
		// fromWorkflow is passed as a transient value on every update, and each release is updated
		// as the system user.
		transientValue.put("fromWorkflow", true);
		for (Long id : releaseIds) {
			// Sends the default stage and status by id only, one update call per release.
			JSONObject input = new JSONObject().put("release", new JSONObject().put("stage", new JSONObject().put("id", stage.get("id"))).put("status", new JSONObject().put("id", status.get("id"))));
			SDPAPIUtil.invokeUpdateAPI("release", id, "/releases", input, system, true, true, true, false, transientValue, false, false);
		}
	}

	/** Sets the default stage and status in the templates (ReleaseTemplateDetails STAGEID, STATUSID). */
	public void modifyDefaultStageStatusInReleaseTemplate(List<Long> templateIds) throws Exception {
		JSONObject stage = ReleaseAdminUtil.getInstance().getDefaultStage();
		JSONObject status = ReleaseAdminUtil.getInstance().getDefaultStatus();
		DataObject dobj = DataAccessUtil.getInstance().get("ReleaseTemplateDetails", new Criteria(Column.getColumn("ReleaseTemplateDetails", "TEMPLATEID"), templateIds.toArray(), 8));
		for (Row r : DataAccessUtil.rows(dobj, "ReleaseTemplateDetails")) {
			// Unlike resetToDefaultStageStatus, a missing default does not throw here: the column
			// is set to null.
			r.set("STAGEID", stage == null ? null : stage.get("id"));
			r.set("STATUSID", status == null ? null : status.get("id"));
			dobj.updateRow(r);
		}
		// All template rows are written back in one update.
		DataAccessUtil.getInstance().update(dobj);
	}

	/** Copies the downtimes of the changes being associated (ReleaseToChanges rows in dobj) to their releases. */
	public void copyChangeDownTimesToRelease(DataObject dobj) throws Exception {
		// Nothing to copy when the DataObject holds no ReleaseToChanges rows.
		if (!dobj.containsTable("ReleaseToChanges")) {
			return;
		}
		DataObject out = DataAccessUtil.getInstance().constructDataObject();
		for (Row link : DataAccessUtil.rows(dobj, "ReleaseToChanges")) {
			// Reads the downtimes of each linked change separately, one query per link row.
			for (Row dt : DataAccessUtil.rows(DataAccessUtil.getInstance().get("Change_DownTimeDetails", DataAccessUtil.eq("Change_DownTimeDetails", "CHANGEID", link.get("CHANGEID"))), "Change_DownTimeDetails")) {
				Row copy = new Row("ReleaseDownTimeDetails");
				for (String col : dt.getColumns()) {
					// CHANGEID, DOWNTIMEID and ID are left out; every other column is copied by
					// name, and RELEASEID is then set from the link.
					if (!"CHANGEID".equals(col) && !"DOWNTIMEID".equals(col) && !"ID".equals(col)) {
						copy.set(col, dt.get(col));
					}
				}
				copy.set("RELEASEID", link.get("RELEASEID"));
				out.addRow(copy);
			}
		}
		// Saves only when at least one downtime was copied.
		if (!out.isEmpty()) {
			DataAccessUtil.getInstance().add(out);
		}
	}
}

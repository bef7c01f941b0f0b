/*
 * Looks up release admin data through the v3 API. Every lookup fetches a whole entity list from
 * SDPAPIUtil and scans it. Matches go by a key value, by stage and status name, or by lowest stage
 * index. Entity names come from the RELEASE stage-based module constants. The enums fix the stage
 * and role internal names, and each stage's attachment fields come from its descriptive fields.
 * Template properties gather mandatory fields per layout and role, and closure fields per stage.
 */
package com.calvodex.servicedesk.release.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CommonStageBasedModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Release admin data read through the v3 API entities release_stage, release_status, release_role,
 * release_role_permission and release_template.
 */
public class ReleaseAdminUtil {

	private static final ReleaseAdminUtil INSTANCE = new ReleaseAdminUtil();

	/**
	 * Static fields initialize in textual order, so MODULE must stay above the entity names taken
	 * from it.
	 */
	private static final CommonStageBasedModuleUtil.ModuleEntityConstants MODULE = CommonStageBasedModuleUtil.StageBasedModules.RELEASE.getModuleEntityObj();
	private static final String STAGE = MODULE.getStageEntityName();
	private static final String STATUS = MODULE.getStatusEntityName();
	private static final String ROLE = MODULE.getRoleEntityName();

	/** The fixed release stages: internal name, descriptive fields and attachment fields of each. */
	public enum ReleaseStages {
		/**
		 * COMMON and SUBMISSION have no descriptive fields and so no attachment fields.
		 */
		COMMON("common", Collections.emptyList()),
		SUBMISSION("submission", Collections.emptyList()),
		PLANNING("planning", Arrays.asList("impact_details", "roll_out_plan", "back_out_plan", "checklist")),
		IMPLEMENTATION("implementation", Arrays.asList("development_plan")),
		TESTING("testing", Arrays.asList("test_plan", "test_issues")),
		UAT("uat", Arrays.asList("uat_test_plan")),
		DEPLOYMENT("deployment", Arrays.asList("deployment_issues")),
		TRAINING("training", Arrays.asList("training_plan")),
		REVIEW("review", Arrays.asList("review_plan")),
		CLOSE("close", Arrays.asList("close_details"));

		private final String internalName;
		private final List<String> descriptiveFields;

		ReleaseStages(String internalName, List<String> descriptiveFields) {
			this.internalName = internalName;
			this.descriptiveFields = descriptiveFields;
		}

		public String getInternalName() {
			return internalName;
		}

		public List<String> getDescriptiveFields() {
			return descriptiveFields;
		}

		/** Each descriptive field has an attachment field of the same name plus "_attachments". */
		public List<String> getAttachmentFields() {
			// For TESTING this gives test_plan_attachments and test_issues_attachments, in the
			// same order as the descriptive fields.
			List<String> list = new ArrayList<>();
			for (String f : descriptiveFields) {
				list.add(f + "_attachments");
			}
			return list;
		}

	}

	/** The fixed release roles. */
	public enum ReleaseRoles {
		RELEASE_MANAGER("release_manager"), RELEASE_ENGINEER("release_engineer");

		private final String internalName;

		ReleaseRoles(String internalName) {
			this.internalName = internalName;
		}

		public String getInternalName() {
			return internalName;
		}
	}

	private ReleaseAdminUtil() {
	}

	public static ReleaseAdminUtil getInstance() {
		return INSTANCE;
	}

	private JSONArray all(String entityName) throws Exception {
		// Each list is read as one page of up to 1000 rows from index 1, and every scan below sees
		// only that page.
		JSONObject listInfo = new JSONObject().put("row_count", 1000).put("start_index", 1);
		return SDPAPIUtil.getJSONArrayForEntity(entityName, listInfo, null, true, true);
	}

	private EntityBeanObject find(String entityName, String key, Object value) throws Exception {
		JSONArray arr = all(entityName);
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			Object v = o.opt(key);
			// Values are compared as strings, so a Long 5 matches a stored 5 or "5"; a null value
			// on either side never matches.
			if (v != null && value != null && String.valueOf(v).equals(String.valueOf(value))) {
				// Rows that are not beans already are wrapped as beans of the named entity.
				return o instanceof EntityBeanObject ? (EntityBeanObject) o : EntityBeanObject.getBeanObject(Entity.getByName(entityName), o);
			}
		}
		return null;
	}

	public JSONArray getAllReleaseStageDataFromCache() throws Exception {
		return all(STAGE);
	}

	public EntityBeanObject getStagePartialDataFromCache(Long value, String key) throws Exception {
		return find(STAGE, key, value);
	}

	public EntityBeanObject getStageDetailsByInternalName(String internalName) throws Exception {
		return find(STAGE, MODULE.getStageInternalNameField(), internalName);
	}

	/** The id of the stage with this internal name, or null. */
	public Long getStageId(String internalName) throws Exception {
		EntityBeanObject stage = getStageDetailsByInternalName(internalName);
		return stage == null ? null : stage.getLong("id");
	}

	public EntityBeanObject getStatusPartialDataFromCache(Long value, String key) throws Exception {
		return find(STATUS, key, value);
	}

	public EntityBeanObject getRolePartialDataFromCache(Long value, String key) throws Exception {
		return find(ROLE, key, value);
	}

	/** The status of the stage whose internal name (byInternalName) or display name matches. */
	public EntityBeanObject getStatusDetails(Long stageId, String statusName, boolean byInternalName) throws Exception {
		JSONArray arr = all(STATUS);
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			JSONObject stage = o.optJSONObject("stage");
			String name = o.optString(byInternalName ? "internal_name" : "name", null);
			// The Long stage id is unboxed and compared with optLong, which gives 0 for a stage
			// without an id. Statuses without a stage object, a null stage id or a null name are
			// skipped, and names match ignoring case.
			if (stage != null && stageId != null && stageId == stage.optLong("id") && statusName != null && statusName.equalsIgnoreCase(name)) {
				return o instanceof EntityBeanObject ? (EntityBeanObject) o : EntityBeanObject.getBeanObject(Entity.getByName(STATUS), o);
			}
		}
		return null;
	}

	/** The first stage (lowest stage_index), where a new release starts. */
	public JSONObject getDefaultStage() throws Exception {
		JSONArray arr = all(STAGE);
		JSONObject first = null;
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			// A stage without stage_index counts as Integer.MAX_VALUE, and only a strictly lower
			// index replaces the current one, so ties keep the earlier stage. With no stages the
			// result is null.
			if (first == null || o.optInt("stage_index", Integer.MAX_VALUE) < first.optInt("stage_index", Integer.MAX_VALUE)) {
				first = o;
			}
		}
		return first;
	}

	/** The default status of the default stage: the one marked is_default, else its first. */
	public JSONObject getDefaultStatus() throws Exception {
		JSONObject stage = getDefaultStage();
		if (stage == null) {
			return null;
		}
		JSONArray arr = all(STATUS);
		JSONObject first = null;
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			JSONObject st = o.optJSONObject("stage");
			// Matches statuses by the stage id, with optLong giving 0 for a missing id on either
			// side.
			if (st != null && st.optLong("id") == stage.optLong("id")) {
				// The first status flagged is_default or named ReleaseConstants.DEFAULT_STATUS is
				// returned at once; otherwise the stage's first status is the fallback, and null
				// if it has none.
				if (o.optBoolean("is_default") || ReleaseConstants.DEFAULT_STATUS.equals(o.optString("internal_name"))) {
					return o;
				}
				if (first == null) {
					first = o;
				}
			}
		}
		return first;
	}

	/** Role id to its stage permissions: [{"stage": id, "view": b, "edit": b, ...}]. */
	public HashMap<Long, JSONArray> getAllReleaseRolePermissions() throws Exception {
		HashMap<Long, JSONArray> map = new HashMap<>();
		JSONArray roles = all(ROLE);
		for (int i = 0; i < roles.length(); i++) {
			// Every role gets an entry first, so a role without permission rows maps to an empty
			// array.
			map.put(roles.getJSONObject(i).getLong("id"), new JSONArray());
		}
		JSONArray perms = all("release_role_permission");
		for (int i = 0; i < perms.length(); i++) {
			JSONObject p = perms.getJSONObject(i);
			JSONObject role = p.optJSONObject("role");
			// Permission rows without a role object are skipped.
			if (role == null) {
				continue;
			}
			// Copies the row, drops the role and replaces the stage object by its id:
			// {"role":{"id":3},"stage":{"id":7},"view":true} becomes {"stage":7,"view":true} under
			// key 3.
			JSONObject entry = new JSONObject(p.toMap());
			entry.remove("role");
			JSONObject stage = p.optJSONObject("stage");
			if (stage != null) {
				entry.put("stage", stage.getLong("id"));
			}
			// computeIfAbsent also keeps permissions of roles missing from the role list.
			map.computeIfAbsent(role.getLong("id"), k -> new JSONArray()).put(entry);
		}
		return map;
	}

	/**
	 * The template's properties: "LAYOUT_WISE_MANDATORY_FIELDS" (stage internal name or "role" to
	 * the set of mandatory fields, roles as "roles.<id>"), "STAGE_WISE_CLOSURE_FIELDS" (stage to
	 * its closure fields) and "TEMPLATE" (the template JSON).
	 */
	public HashMap getTemplatePropertiesAsMap(Long templateId) throws Exception {
		HashMap<String, Object> props = new HashMap<>();
		HashMap<String, HashSet<String>> mandatory = new HashMap<>();
		HashMap<String, ArrayList<String>> closure = new HashMap<>();
		// The role set is always present, even when no template is read.
		mandatory.put("role", new HashSet<>());
		// A null or 0 template id reads nothing, giving empty maps and a null TEMPLATE.
		EntityBeanObject template = templateId == null || templateId == 0 ? null : find("release_template", "id", templateId);
		if (template != null) {
			JSONArray layouts = template.optJSONArray("layouts");
			for (int i = 0; layouts != null && i < layouts.length(); i++) {
				JSONObject layout = layouts.getJSONObject(i);
				// A layout is keyed by its stage's internal_name, or by its own name when it has
				// no stage; two layouts with one key share one set.
				String stage = layout.optJSONObject("stage") != null ? layout.getJSONObject("stage").optString("internal_name") : layout.optString("name");
				HashSet<String> fields = mandatory.computeIfAbsent(stage, k -> new HashSet<>());
				JSONArray sections = layout.optJSONArray("sections");
				for (int s = 0; sections != null && s < sections.length(); s++) {
					JSONArray fs = sections.getJSONObject(s).optJSONArray("fields");
					for (int f = 0; fs != null && f < fs.length(); f++) {
						JSONObject field = fs.getJSONObject(f);
						// Only fields flagged mandatory are added, by name.
						if (field.optBoolean("mandatory")) {
							fields.add(field.optString("name"));
						}
					}
				}
			}
			JSONArray roles = template.optJSONArray("roles");
			for (int i = 0; roles != null && i < roles.length(); i++) {
				JSONObject r = roles.getJSONObject(i);
				if (r.optBoolean("mandatory")) {
					// A mandatory role with id 12 adds roles.12; every mandatory entry needs a
					// role object here.
					mandatory.get("role").add("roles." + r.optJSONObject("role").optString("id"));
				}
			}
			JSONObject closureRules = template.optJSONObject("closure_rules");
			if (closureRules != null) {
				// Each closure rule key is taken as a stage and its array as field names, read
				// with getString.
				for (String stage : closureRules.keySet()) {
					ArrayList<String> list = new ArrayList<>();
					JSONArray arr = closureRules.optJSONArray(stage);
					for (int i = 0; arr != null && i < arr.length(); i++) {
						list.add(arr.getString(i));
					}
					closure.put(stage, list);
				}
			}
		}
		// All three keys are always put, even when empty, so callers can read them without checks.
		props.put("LAYOUT_WISE_MANDATORY_FIELDS", mandatory);
		props.put("STAGE_WISE_CLOSURE_FIELDS", closure);
		props.put("TEMPLATE", template);
		return props;
	}
}

/*
 * Reads change templates through the change_template API and works out which fields each stage
 * owns in a given template. getTemplateJson picks the template: by id, by the request's change, or
 * by the default flag. getTemplateProperties walks that template's layouts and roles and merges
 * the layout fields into a copy of the fixed per-stage field lists. getTemplateStageWiseFields
 * narrows the result to one stage. The static field table is shared and never handed out directly.
 */
package com.calvodex.servicedesk.changes.admin;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Change templates read through the change_template API. A template's "layouts" hold, per stage
 * ("stage": {"internal_name"}), sections of fields; its "roles" the change roles it offers.
 */
public class ChangeTemplateODAPIUtil {

	/**
	 * Stateless singleton; the only shared state is the static STAGE_FIELDS table.
	 */
	private static final ChangeTemplateODAPIUtil INSTANCE = new ChangeTemplateODAPIUtil();

	/** The fields each stage owns in every template (before template UDFs are added). */
	private static final Map<String, List<String>> STAGE_FIELDS = new LinkedHashMap<>();

	static {
		// The LinkedHashMap keeps these stages in insertion order, and getStageWiseFields and
		// getTemplateProperties both start from this order.
		STAGE_FIELDS.put("Submission", Arrays.asList("title", "description", "change_type", "change_requester", "priority", "impact", "urgency", "risk", "category", "subcategory", "item", "site", "group", "change_owner", "assets", "services", "reason_for_change", "attachments"));
		STAGE_FIELDS.put("Planning", Arrays.asList("impact_details", "roll_out_plan", "back_out_plan", "checklist", "scheduled_start_time", "scheduled_end_time", "downtimes", "initiated_by_requests"));
		STAGE_FIELDS.put("Approval", Arrays.asList("cab"));
		STAGE_FIELDS.put("Implementation", Arrays.asList("projects"));
		STAGE_FIELDS.put("Release", Arrays.asList("release_scheduled_start", "release_scheduled_end", "release_actual_start", "release_actual_end"));
		STAGE_FIELDS.put("Review", Arrays.asList("review_details"));
		STAGE_FIELDS.put("Close", Arrays.asList("closure_code", "closure_comments", "close_details"));
	}

	private ChangeTemplateODAPIUtil() {
	}

	public static ChangeTemplateODAPIUtil getInstance() {
		return INSTANCE;
	}

	/** Stage internal name to the fields the stage owns (fresh lists the caller may change). */
	public Map<String, ArrayList> getStageWiseFields() {
		// Each list is copied so a caller adding template fields never changes the shared static
		// lists.
		Map<String, ArrayList> map = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> e : STAGE_FIELDS.entrySet()) {
			map.put(e.getKey(), new ArrayList<>(e.getValue()));
		}
		return map;
	}

	/** Change UDFs: ColumnAliases id to API name ("udf_" + lower-case column name), for Change tables. */
	public HashMap<Long, String> getChangeUDFAPIToIdMap() throws Exception {
		HashMap<Long, String> map = new HashMap<>();
		// Reads every ColumnAliases row and keeps only those whose TABLENAME starts with "Change"
		// and that have a COLUMNNAME.
		for (Row r : DataAccessUtil.rows(DataAccessUtil.getInstance().get("ColumnAliases", null), "ColumnAliases")) {
			Object table = r.get("TABLENAME");
			if (table != null && String.valueOf(table).startsWith("Change") && r.get("COLUMNNAME") != null) {
				// The key is the COLUMN_ALIASES_ID, cast to Long, and the value is only the
				// lower-cased COLUMNNAME, with nothing added in front.
				map.put((Long) r.get("COLUMN_ALIASES_ID"), String.valueOf(r.get("COLUMNNAME")).toLowerCase());
			}
		}
		return map;
	}

	/**
	 * {"change_template": template} of the template with this id; with no id, of the template the
	 * request's change names, else of the default template (is_default).
	 */
	public JSONObject getTemplateJson(Long templateId, APIRequest request) throws Exception {
		Long id = templateId;
		// The request is consulted only when it carries input JSON, and the template id is then
		// taken from the request's current bean object.
		if (id == null && request != null && request.inputData != null && request.inputData.getInputJSON() != null) {
			// the change as its handler has it: a copy's template is its source change's (ChangeHandler)
			JSONObject template = request.inputData.getCurrentBeanObject().optJSONObject("template");
			if (template != null && template.has("id")) {
				id = template.getLong("id");
			}
		}
		JSONObject template = null;
		if (id != null) {
			template = SDPAPIUtil.getEntityBeanObject("change_template", id);
		} else {
			// Lists up to 1000 templates and picks one of them.
			JSONArray all = SDPAPIUtil.getJSONArrayForEntity("change_template", new JSONObject().put("row_count", 1000), null, true, true);
			for (int i = 0; i < all.length(); i++) {
				// The first template is kept as a fallback and a default one replaces it; for
				// example, [A, B(default), C] ends on B, while [A, B] with no default ends on A.
				if (all.getJSONObject(i).optBoolean("is_default") || template == null) {
					template = all.getJSONObject(i);
				}
				if (all.getJSONObject(i).optBoolean("is_default")) {
					break;
				}
			}
		}
		// Reached when nothing was found, for example when the listing comes back empty; the
		// message says whether a default or a given id was being looked for.
		if (template == null) {
			throw new IllegalStateException("No change template " + (id == null ? "is set as default" : "with id " + id));
		}
		return new JSONObject().put("change_template", template);
	}

	/**
	 * The template's properties: FIELDS (every field its layouts show), ROLES (role ids it offers),
	 * STAGE_DEFINITION (stage internal name to stage id, from the layouts) and STAGE_WISE_FIELDS
	 * (stage internal name to its fields: the stage's own fields plus the template fields laid
	 * out under it).
	 */
	public HashMap getTemplateProperties(Long templateId) throws Exception {
		JSONObject template = getTemplateJson(templateId, null).getJSONObject("change_template");
		HashSet<String> fields = new HashSet<>();
		HashSet<Long> roles = new HashSet<>();
		HashMap<String, Long> stageDefinition = new LinkedHashMap<>();
		// Starts from fresh copies of the fixed stage fields, so the template's layout fields are
		// appended after each stage's own fields.
		HashMap<String, ArrayList> stageWise = new HashMap<>(getStageWiseFields());
		JSONArray layouts = template.optJSONArray("layouts");
		for (int i = 0; layouts != null && i < layouts.length(); i++) {
			JSONObject layout = layouts.getJSONObject(i);
			JSONObject stage = layout.optJSONObject("stage");
			// A layout with no stage, or a stage with no internal_name, has its fields filed under
			// "common".
			String stageName = stage == null ? "common" : stage.optString("internal_name", "common");
			// Only stages that carry an id enter STAGE_DEFINITION, so "common" layouts never
			// appear there.
			if (stage != null && stage.has("id")) {
				stageDefinition.put(stageName, stage.getLong("id"));
			}
			// Creates a list for stage names that are not in STAGE_FIELDS, such as "common".
			ArrayList list = stageWise.computeIfAbsent(stageName, k -> new ArrayList());
			JSONArray sections = layout.optJSONArray("sections");
			for (int s = 0; sections != null && s < sections.length(); s++) {
				JSONArray fs = sections.getJSONObject(s).optJSONArray("fields");
				for (int f = 0; fs != null && f < fs.length(); f++) {
					String name = fs.getJSONObject(f).optString("name");
					fields.add(name);
					// FIELDS is a set, and each stage list also skips names it already holds, so a
					// field laid out twice under one stage appears once.
					if (!list.contains(name)) {
						list.add(name);
					}
				}
			}
		}
		JSONArray roleArr = template.optJSONArray("roles");
		for (int i = 0; roleArr != null && i < roleArr.length(); i++) {
			JSONObject r = roleArr.getJSONObject(i);
			// A role entry may wrap the role as {"role": {...}} or be the role itself; both give
			// the id.
			JSONObject role = r.optJSONObject("role") != null ? r.getJSONObject("role") : r;
			if (role.has("id")) {
				roles.add(role.getLong("id"));
			}
		}
		HashMap<String, Object> props = new HashMap<>();
		props.put("FIELDS", fields);
		props.put("ROLES", roles);
		props.put("STAGE_DEFINITION", stageDefinition);
		props.put("STAGE_WISE_FIELDS", stageWise);
		// The raw template is returned too, under TEMPLATE.
		props.put("TEMPLATE", template);
		return props;
	}

	/** The fields of the stage (stageJSON's internal_name) in the template. */
	public ArrayList getTemplateStageWiseFields(JSONObject stageJSON, Long templateId) throws Exception {
		// Every call reloads the template and rebuilds all of its properties.
		HashMap stageWise = (HashMap) getTemplateProperties(templateId).get("STAGE_WISE_FIELDS");
		ArrayList list = (ArrayList) stageWise.get(stageJSON.optString("internal_name"));
		// An unknown stage name gives an empty list, and a found list is copied so the caller can
		// edit it freely.
		return list == null ? new ArrayList() : new ArrayList(list);
	}
}

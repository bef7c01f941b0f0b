/*
 * Checks the date periods of a change bean and turns stage and status references given by internal
 * name into ids. validateUserGivenData answers false over the whole bean. doFieldsValidation
 * throws instead, and checks a period's order only when the diff touches that period, so a stored
 * inverted period does not block an unrelated update. preProcessBeanForRefEntityID writes ids into
 * the new bean, so it must run before the other references are resolved.
 */
package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ChangeUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks that apply to every change stage: each start/end pair (scheduled, release scheduled and
 * release actual, downtime) must not end before it starts, date values must be valid times, and a
 * stage or status given by name is turned into its id.
 */
public class CMCommonValidator implements CMBaseValidator {

	private static final Logger logger = Logger.getLogger(CMCommonValidator.class.getName());
	private static final CMCommonValidator INSTANCE = new CMCommonValidator();
	/**
	 * Each row is {start key, end key}, and both methods treat index 0 as the start, so swapping a
	 * row's order would invert its check.
	 */
	private static final String[][] PERIODS = {
			{"scheduled_start_time", "scheduled_end_time"},
			{"release_scheduled_start", "release_scheduled_end"},
			{"release_actual_start", "release_actual_end"},
			{"start_time", "end_time"}};

	private CMCommonValidator() {
	}

	public static CMCommonValidator getInstance() {
		return INSTANCE;
	}

	/**
	 * Reads a time as a long from a bare number, from the "value" of a nested object, or from a
	 * string of an optional minus and digits. "123" gives 123, while "12a", a boolean or a missing
	 * key gives null, which every caller reads as no value to compare.
	 */
	private static Long time(JSONObject bean, String key) {
		Object v = bean.opt(key);
		if (v instanceof JSONObject) {
			v = ((JSONObject) v).opt("value");
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof String && ((String) v).matches("-?\\d+")) {
			return Long.valueOf((String) v);
		}
		return null;
	}

	@Override
	public boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		for (String[] p : PERIODS) {
			Long start = time(currentBean, p[0]);
			Long end = time(currentBean, p[1]);
			// Equal times pass; only an end strictly before its start fails, e.g. start 200 with
			// end 100, and the first failing period ends the loop.
			if (start != null && end != null && end < start) {
				logger.log(Level.INFO, "{0} is before {1} in change {2}", new Object[]{p[1], p[0], currentBean.opt("id")});
				return false;
			}
		}
		return true;
	}

	@Override
	public void doFieldsValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		for (String[] p : PERIODS) {
			for (String key : p) {
				// A key sent in the diff with a present, non-null value that time() cannot read,
				// such as "abc", is rejected; an explicit null clears the time and passes.
				if (diff.containsKey(key) && currentBean.has(key) && !currentBean.isNull(key) && time(currentBean, key) == null) {
					throw new SDPAPIException("api.validation.invalid.value", 4001, key);
				}
			}
			Long start = time(currentBean, p[0]);
			Long end = time(currentBean, p[1]);
			if ((diff.containsKey(p[0]) || diff.containsKey(p[1])) && start != null && end != null && end < start) {
				throw new SDPAPIException("api.validation.endtime.starttime", 4001, p[1]);
			}
		}
	}

	/**
	 * Turns a stage given by internal name and a status given by internal name (within the new or
	 * the old stage) into references by id, before the framework resolves the other references.
	 */
	public void preProcessBeanForRefEntityID(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		JSONObject stage = newBean.optJSONObject("stage");
		// An id already present wins, and the internal name is looked up only when there is no id;
		// an unknown name fails as an invalid stage.
		if (stage != null && !stage.has("id") && stage.has("internal_name")) {
			Long stageId = ChangeAdminUtil.getInstance().getStageId(stage.getString("internal_name"));
			if (stageId == null) {
				throw new SDPAPIException("api.validation.invalid.value", 4001, "stage");
			}
			stage.put("id", stageId);
		}
		JSONObject status = newBean.optJSONObject("status");
		// the change's stage: the given one, else the stored one
		JSONObject ofStage = stage != null ? stage : oldBean == null ? null : oldBean.optJSONObject("stage");
		if (status != null && !status.has("id") && status.has("internal_name")) {
			// A status internal name is looked up within a stage, so a stage id is needed; a stage
			// object given with neither id nor internal name leaves none, and the stage counts as
			// missing.
			if (ofStage == null || !ofStage.has("id")) {
				throw new SDPAPIException("api.validation.mandatory", 4001, "stage");
			}
			JSONObject result = ChangeAdminODAPIUtil.getInstance().getChangeStatusJsonFromInternalName(status.getString("internal_name"), ofStage.getLong("id"));
			JSONArray statuses = result == null ? null : result.optJSONArray("change_statuses");
			if (statuses == null || statuses.isEmpty()) {
				throw new SDPAPIException("api.validation.invalid.value", 4001, "status");
			}
			status.put("id", statuses.getJSONObject(0).getLong("id"));
		}
		// a change's status must be one of its stage
		if (newBean.getBeanEntity() != null && "change".equals(newBean.getBeanEntity().getName()) && status != null && ofStage != null) {
			Entity stageEntity = Entity.getByName("change_stage");
			Long stageId = APIFrameworkUtil.getIDForUniqueValue(stageEntity, ofStage);
			EntityBeanObject def = ChangeUtil.getStatusDetails(APIFrameworkUtil.getIDForUniqueValue(Entity.getByName("change_status"), status), false);
			// Both references go through getIDForUniqueValue, so they may be given by id or by
			// another unique value; the mismatch error is raised only when the stage resolves to
			// an existing record.
			if (def != null && def.getJSONObject("stage").getLong("id") != stageId && APIFrameworkUtil.getRefEntityPartialData(stageEntity, stageId) != null) {
				throw new SDPAPIException("status.not.in.stage", 4001, "status");
			}
		}
	}
}

/*
 * Reads change stages through the change admin API helper and CAB membership from the CABMembers
 * table, behind one eagerly built instance. Stage lookups by internal name take the first match
 * and return null when nothing is found. CAB lookups turn the table rows into plain lists and
 * maps.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Change admin data: stages (through the change_stage API) and CAB members (CABMembers: CABID, USERID). */
public class ChangeAdminUtil {

	private static final ChangeAdminUtil INSTANCE = new ChangeAdminUtil();

	private ChangeAdminUtil() {
	}

	public static ChangeAdminUtil getInstance() {
		return INSTANCE;
	}

	/** Stage id to internal name, in stage order. */
	public ReadOnlyMap<Long, String> getAllStageIDWithName() throws Exception {
		LinkedHashMap<Long, String> map = new LinkedHashMap<>();
		JSONArray stages = ChangeAdminODAPIUtil.getInstance().getAllStages();
		List<JSONObject> sorted = new ArrayList<>();
		for (int i = 0; stages != null && i < stages.length(); i++) {
			sorted.add(stages.getJSONObject(i));
		}
		// Sorts by stage_index ascending. Stages without one get Integer.MAX_VALUE and land last,
		// and because List.sort is stable they keep their API order among themselves.
		sorted.sort((a, b) -> Integer.compare(a.optInt("stage_index", Integer.MAX_VALUE), b.optInt("stage_index", Integer.MAX_VALUE)));
		for (JSONObject s : sorted) {
			// A stage missing "id" throws here. A repeated id keeps its first position but takes
			// the later internal name, as LinkedHashMap does on a repeated put.
			map.put(s.getLong("id"), s.optString("internal_name"));
		}
		return new ReadOnlyMap<>(map);
	}

	/** The id of the stage with this internal name, or null. */
	public Long getStageId(String internalName) throws Exception {
		JSONArray stages = ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames(internalName);
		JSONObject stage = stages.length() == 0 || stages.isNull(0) ? null : stages.getJSONObject(0);
		return stage == null ? null : stage.getLong("id");
	}

	/** The id of the status with this internal name in the stage, or null. */
	public Long getStatusId(Long stageId, String statusInternalName) throws Exception {
		if (stageId == null) {
			return null;
		}
		JSONObject result = ChangeAdminODAPIUtil.getInstance().getChangeStatusJsonFromInternalName(statusInternalName, stageId);
		JSONArray statuses = result == null ? null : result.optJSONArray("change_statuses");
		return statuses == null || statuses.isEmpty() ? null : statuses.getJSONObject(0).getLong("id");
	}

	/** The display name of a stage, or null. */
	public String getStageDisplayName(Long stageId) throws Exception {
		JSONObject result = stageId == null ? null : ChangeAdminODAPIUtil.getInstance().getStage(stageId);
		// The stage lookup may answer either wrapped under "change_stage" or as the bare stage,
		// and both shapes are accepted.
		JSONObject stage = result == null || result.optJSONObject("change_stage") == null ? result : result.getJSONObject("change_stage");
		// Falls back to the internal name when there is no display name, and to null when neither
		// exists.
		return stage == null ? null : stage.optString("name", stage.optString("internal_name", null));
	}

	/** Every CAB member: user id to the ids of the CABs the user sits on. */
	public HashMap<Long, List<Long>> getAllCABMembers() throws Exception {
		HashMap<Long, List<Long>> map = new HashMap<>();
		for (Row r : DataAccessUtil.rows(DataAccessUtil.getInstance().get("CABMembers", null), "CABMembers")) {
			// Groups rows by USERID, so a user on two CABs gets both CAB ids in one list.
			map.computeIfAbsent((Long) r.get("USERID"), k -> new ArrayList<>()).add((Long) r.get("CABID"));
		}
		return map;
	}

	/** The user ids of one CAB. */
	public List<Long> getCABMembers(Long cabId) throws Exception {
		List<Long> users = new ArrayList<>();
		// An unknown CAB id gives an empty list, not null.
		for (Row r : DataAccessUtil.rows(DataAccessUtil.getInstance().get("CABMembers", DataAccessUtil.eq("CABMembers", "CABID", cabId)), "CABMembers")) {
			users.add((Long) r.get("USERID"));
		}
		return users;
	}
}

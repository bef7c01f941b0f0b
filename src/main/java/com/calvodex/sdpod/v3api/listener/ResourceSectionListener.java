/*
 * Turns a section's given question associations into resource question records before the write,
 * and removes the records no longer given. After a delete it clears the section's question rows
 * and its template placements. The map from storedRecordIds is drained while matching, so the
 * entries left over are exactly the records to delete.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The question associations of a resource section are resource_question records. Before the write each
 * given association ({"question", "position": {"row", "column"}}) becomes the record of its question
 * (order and column; the stored record's id when the section has that question already), and the stored
 * records whose question is no longer given are deleted through the resource question entity.
 */
public class ResourceSectionListener implements EntityListener {
	private static final Logger LOGGER = Logger.getLogger(ResourceSectionListener.class.getName());
	private static final String ASSOCIATIONS = "question_associations";

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		// Nothing is done unless the associations are among the differing fields and the new bean
		// holds them.
		JSONArray given = event.new_beanobj == null || !event.differingValues.containsKey(ASSOCIATIONS) ? null : event.new_beanobj.optJSONArray(ASSOCIATIONS);
		if (given == null) {
			return;
		}
		Map<Long, Object> stored = storedRecordIds(event.old_ro_beanobj);
		for (int i = 0; i < given.length(); i++) {
			JSONObject association = given.getJSONObject(i);
			JSONObject position = (JSONObject) association.remove("position");
			if (position != null) {
				// Example: position {"row": 2, "column": 1} becomes order 2 and column 1.
				association.put("order", position.opt("row")).put("column", position.opt("column"));
			}
			// putOpt skips a null, so a question new to the section gets no id and becomes a new
			// record. Removing from stored means a question given twice keeps the id only on its
			// first occurrence. Example: stored {7: 101, 9: 102} with questions 7 and 8 given: 7
			// gets id 101, 8 gets none, and 102 is left for deletion.
			association.putOpt("id", stored.remove(association.getJSONObject("question").getLong("id")));
		}
		// For an add, old_ro_beanobj is null, so stored is empty and this loop never reads the old
		// bean's id.
		for (Map.Entry<Long, Object> record : stored.entrySet()) {
			NavigationInfo nav = new NavigationInfo(event.getEntity(), event.old_ro_beanobj.getId(), event.getEntity().getFieldByName(ASSOCIATIONS), null);
			// The removal goes through the resource_question API under this section's navigation
			// rather than a direct row delete.
			SDPAPIUtil.invokeAPICall("resource_question", Long.valueOf(record.getValue().toString()), EntityOperation.DELETE, null, nav, true, null);
			LOGGER.log(Level.FINE, "Question {0} taken out of section {1}", new Object[]{record.getKey(), event.old_ro_beanobj.getId()});
		}
	}

	/** A deleted section takes the rows that refer to it along: its question records and its places on templates. */
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (event.getType() == EventType.DELETE) {
			Long id = event.old_ro_beanobj.getId();
			DataAccess.delete(new Criteria(Column.getColumn("Resource_Question", "CatResID"), id, QueryConstants.EQUAL));
			DataAccess.delete(new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"), id, QueryConstants.EQUAL));
		}
	}

	/** The section's stored question records by question id. */
	private static Map<Long, Object> storedRecordIds(EntityBeanObject section) {
		Map<Long, Object> ids = new HashMap<>();
		JSONArray records = section == null ? null : section.optJSONArray(ASSOCIATIONS);
		for (int i = 0; records != null && i < records.length(); i++) {
			JSONObject record = records.getJSONObject(i);
			// Records lacking an id or a question object are skipped, and a question listed twice
			// keeps the later record id.
			if (record.has("id") && record.optJSONObject("question") != null) {
				ids.put(record.getJSONObject("question").getLong("id"), record.get("id"));
			}
		}
		return ids;
	}
}

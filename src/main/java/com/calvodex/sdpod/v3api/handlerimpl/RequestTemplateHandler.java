/*
 * Narrows request template searches that ask for timer use. The "for" key is stripped before the
 * default search criteria are built, and a condition is added that keeps only templates whose
 * inactive column is null or false.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Handler of request templates. A list searched with {"for":"timer"} (the templates link of the timer
 * metainfo, RequestTimerHandler) gives the templates a timer may be associated with: those not inactive.
 */
public class RequestTemplateHandler extends DefaultEntityHandler {

	public RequestTemplateHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		JSONObject searchFields = input.getSearchFields();
		if (searchFields == null || !searchFields.has("for")) {
			return super.getSearchCriteria(input, sq);
		}
		// Any value of "for" other than "timer" is refused with 4001 on search_fields.
		if (!"timer".equals(searchFields.get("for"))) {
			throw new SDPAPIException(4001, "search_fields");
		}
		// A copy of the list info and its search fields is searched without "for", so the default
		// criteria never see that key; e.g. {"for":"timer","name":"A"} is searched as
		// {"name":"A"}.
		ListInfo others = new ListInfo(input);
		JSONObject otherFields = new JSONObject(searchFields.toString());
		otherFields.remove("for");
		others.put("search_fields", otherFields);
		Criteria crit = super.getSearchCriteria(others, sq);
		// Null is listed alongside FALSE, so templates with no inactive value count as active.
		Criteria inUse = new Criteria(Column.getColumn(getTableName(), entity.getFieldByName("inactive").getColumnName()), new Object[]{null, Boolean.FALSE}, QueryConstants.IN);
		return crit == null ? inUse : crit.and(inUse);
	}
}

/*
 * Serves a many-to-many association as a child resource of one of its entities. The navigation
 * parent fixes one column of the mapping table, and the path id or body names the other. The same
 * parent-to-column resolution is used for lookups, list criteria and adds, and the parent side is
 * forced on both the input bean and the built row. Lists read every matching row, convert each
 * with both sides, and page them in memory.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of a many-to-many association reached under one of its two entities, e.g.
 * /api/v3/releases/{id}/changes: a list gives the associated records, POST {"<relationship>": {"<other>": {"id": ..}}}
 * associates one, DELETE .../{otherId} removes the association. The rows live in the relationship's
 * mapping table, one column per side.
 */
public class MtoNRelationshipHandlerImpl extends DefaultEntityHandler {
	/**
	 * Kept with its specific type, since the base handler holds it only as an entity.
	 */
	protected ManyToManyRelationship relationship;

	public MtoNRelationshipHandlerImpl(ManyToManyRelationship relationship) {
		super(relationship);
		this.relationship = relationship;
	}

	/** The side of the association that is not the navigation parent. */
	protected Field getOtherField(NavigationInfo navInfo) throws SDPAPIException {
		// With no navigation, or a parent that is not one of the two sides, the call fails with
		// 4001 naming the relationship.
		Field f = navInfo == null ? null : relationship.getOtherField(navInfo.getParentEntity().getName());
		if (f == null) {
			throw new SDPAPIException("sdp.api.relationship.needs.parent", 4001, relationship.getName());
		}
		return f;
	}

	/** The association row with the given record of the other side (the path id) under the parent. */
	@Override
	public DataObject getEntityDO(Long id, NavigationInfo navInfo) throws Exception {
		if (navInfo == null) {
			return super.getEntityDO(id, null);
		}
		Field other = getOtherField(navInfo);
		// The path id is the other side's record, not a mapping-row key. For example,
		// /releases/7/changes/12 matches the change column = 12 and the release column = 7.
		Criteria c = new Criteria(Column.getColumn(getTableName(), other.getColumnName()), id, QueryConstants.EQUAL);
		Criteria p = getParentCriteria(navInfo);
		return DataAccess.get(getTableName(), p == null ? c : c.and(p));
	}

	@Override
	protected Criteria getParentCriteria(NavigationInfo navInfo) throws Exception {
		Field side = navInfo == null ? null : relationship.getFieldReferring(navInfo.getParentEntity().getName());
		if (side == null) {
			// A parent that is not a side of this relationship falls back to the inherited parent
			// criteria.
			return super.getParentCriteria(navInfo);
		}
		return new Criteria(Column.getColumn(getTableName(), side.getColumnName()), navInfo.getParentId(), QueryConstants.EQUAL);
	}

	/** The record of the path's parent is one side of the new association, e.g. the change of /changes/{id}/releases. */
	@Override
	protected APIResult handleAdd(APIRequest apiRequest) throws Exception {
		NavigationInfo nav = apiRequest.navigationInfo;
		Field side = nav == null ? null : relationship.getFieldReferring(nav.getParentEntity().getName());
		if (side != null) {
			// The path parent replaces any value the body gave for its side; for example, a body
			// naming another release is associated with the release in the path.
			apiRequest.inputData.getCurrentBeanObject().put(side.getName(), new JSONObject().put("id", nav.getParentId()));
		}
		return super.handleAdd(apiRequest);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		NavigationInfo nav = apiRequest.navigationInfo;
		Field side = nav == null ? null : relationship.getFieldReferring(nav.getParentEntity().getName());
		if (side != null) {
			Row row = dobj.getFirstRow(getTableName());
			// The row is set again after conversion, so the stored association always uses the
			// path's parent id.
			row.set(side.getColumnName(), nav.getParentId());
			dobj.updateRow(row);
		}
		return dobj;
	}

	/** The associations the query selects, each with both sides as partial data. */
	public JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception {
		DataObject dobj = DataAccess.get(query);
		JSONArray arr = new JSONArray();
		// When the query matches no rows, the table is absent and an empty array is returned.
		if (dobj.containsTable(getTableName())) {
			for (Iterator<Row> it = dobj.getRows(getTableName()); it.hasNext(); ) {
				arr.put(rowToBean(it.next(), listInfo, apiRequest.navigationInfo));
			}
		}
		return arr;
	}

	@Override
	protected APIResult handleGetList(APIRequest apiRequest) throws Exception {
		// Authorization is checked once for the list, with no bean, before any row is read.
		checkAuthorization(newAuthInfo(apiRequest, null), null, apiRequest);
		ListInfo listInfo = apiRequest.inputData.listInfoObj != null ? apiRequest.inputData.listInfoObj : new ListInfo();
		SelectQuery sq = buildListQuery(apiRequest, listInfo);
		JSONArray all = convertToJSONArray(apiRequest, sq, relationship, listInfo);
		// startIndex is 1-based. For example, start 11 with 10 rows of 25 gives index 10 and a
		// page of min(10, 15) = 10, with more rows pending since 20 < 25. Start 21 gives 5 rows
		// and no more.
		int start = listInfo.getStartIndex() - 1;
		int count = listInfo.getRowCount();
		// A start past the end gives an empty page rather than a negative length.
		JSONObject[] page = new JSONObject[Math.max(0, Math.min(count, all.length() - start))];
		for (int i = 0; i < page.length; i++) {
			page[i] = all.getJSONObject(start + i);
		}
		listInfo.setResult(page.length, start + page.length < all.length(), all.length());
		apiRequest.er.setData(page);
		apiRequest.er.setListInfo(listInfo);
		return new APIResult(apiRequest.er);
	}
}

/*
 * Reads and updates the multi-level approval state of one request. Every query passes through
 * ofRequest, which limits the level, approval and clarification tables to MODULE "request" and the
 * given request id. It also passes through query, which loads all columns with an optional
 * ascending sort. The level loader feeds the current-level lookups and the status roll-up that
 * writes approval_status into a request bean. The clarification table is read by that roll-up and
 * rewritten when a request changes requester.
 */
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Multi-level approvals of requests (module "request" in ApprovalLevel / ApprovalDetails), and
 * clarifications asked of a request's requester (ApprovalClarification: ID, MODULE, MODULEID,
 * FROMUSERID, TOUSERID).
 */
public class RequestMLAUtil {
	private static final Logger LOGGER = Logger.getLogger(RequestMLAUtil.class.getName());
	private static final String MODULE = "request";
	private static final String LEVEL = MultiLevelApprovalUtil.LEVEL_TABLE;
	private static final String APPROVAL = MultiLevelApprovalUtil.APPROVAL_TABLE;
	private static final String CLARIFICATION = "ApprovalClarification";
	/**
	 * Created lazily by getInstance; the class has no other per-object state, so one shared
	 * instance serves every caller.
	 */
	private static RequestMLAUtil instance = null;

	public static synchronized RequestMLAUtil getInstance() {
		if (instance == null) {
			instance = new RequestMLAUtil();
		}
		return instance;
	}

	private static Criteria ofRequest(String table, Long requestId) {
		return new Criteria(Column.getColumn(table, "MODULE"), MODULE, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(table, "MODULEID"), requestId, QueryConstants.EQUAL));
	}

	private static DataObject query(String table, Criteria crit, String sortColumn) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(crit);
		// Without a sort column the row order is left to the data layer; levels sort by level and
		// approvals by ID so callers can walk them in order.
		if (sortColumn != null) {
			query.addSortColumn(new SortColumn(Column.getColumn(table, sortColumn), true));
		}
		return DataAccessUtil.getInstance().get(query);
	}

	/** Levels of the request in level order, narrowed by extraCriteria when given; only pending or decided levels unless includeAll. */
	public DataObject getRequestApprovalLevelsDO(long requestId, Criteria extraCriteria, boolean includeAll) throws Exception {
		Criteria crit = ofRequest(LEVEL, requestId);
		if (extraCriteria != null) {
			crit = crit.and(extraCriteria);
		}
		// When includeAll is false, levels whose STATUSID is null are left out; the methods below
		// always pass true so they see every level.
		if (!includeAll) {
			crit = crit.and(new Criteria(Column.getColumn(LEVEL, "STATUSID"), null, QueryConstants.NOT_EQUAL));
		}
		return query(LEVEL, crit, "level");
	}

	/** Approvals of the request, narrowed by extraCriteria when given. */
	public DataObject getRequestApprovalsDO(Long requestId, Criteria extraCriteria) throws Exception {
		Criteria crit = ofRequest(APPROVAL, requestId);
		return query(APPROVAL, extraCriteria == null ? crit : crit.and(extraCriteria), "ID");
	}

	/** The lowest level that is still pending; null when every level is decided or there are none. */
	public Row getCurrentApprovalLevelRow(Long requestId) throws Exception {
		DataObject levels = getRequestApprovalLevelsDO(requestId, null, true);
		if (!levels.containsTable(LEVEL)) {
			return null;
		}
		// Walks levels in ascending level order and returns the first whose STATUSID is not the
		// approved id, so a denied level or one with no status also counts as current. Example:
		// levels 1 approved, 2 denied, 3 pending returns level 2.
		for (Iterator<Row> rows = levels.getRows(LEVEL); rows.hasNext(); ) {
			Row row = rows.next();
			if (!MultiLevelApprovalUtil.approved.equals(row.get("STATUSID"))) {
				return row;
			}
		}
		return null;
	}

	/** Level number of the current level; 0 when the request has no levels or every level is approved. */
	public int getCurrentLevelValue(Long requestId) throws Exception {
		Row row = getCurrentApprovalLevelRow(requestId);
		// The level column is read through Number, so any numeric type the data layer returns
		// works; a current level 3 gives 3.
		return row == null ? 0 : ((Number) row.get("level")).intValue();
	}

	/**
	 * Sets the bean's approval_status from its levels: denied when a level was denied, pending
	 * clarification while a clarification is open, pending while a level waits, approved when
	 * all levels are approved. A request without levels keeps what it has.
	 */
	public WorkOrder updateAndGetRequestDetailsBean(WorkOrder bean) throws Exception {
		Long requestId = bean.getWorkOrderID();
		DataObject levels = getRequestApprovalLevelsDO(requestId, null, true);
		if (!levels.containsTable(LEVEL)) {
			return bean;
		}
		// Starts from approved and only moves away from it: any non-approved level makes it
		// pending, and a denied level wins at once and ends the loop, even after a pending one.
		// Example: approved, pending, denied gives denied; approved, approved gives approved.
		Long status = MultiLevelApprovalUtil.approved;
		for (Iterator<Row> rows = levels.getRows(LEVEL); rows.hasNext(); ) {
			Object levelStatus = rows.next().get("STATUSID");
			if (MultiLevelApprovalUtil.denied.equals(levelStatus)) {
				status = MultiLevelApprovalUtil.denied;
				break;
			}
			if (!MultiLevelApprovalUtil.approved.equals(levelStatus)) {
				status = MultiLevelApprovalUtil.pending;
			}
		}
		// The clarification table is queried only when the roll-up is pending, and any
		// clarification row of the request, whoever it is addressed to, turns it into pending
		// clarification.
		if (MultiLevelApprovalUtil.pending.equals(status) && !DataAccessUtil.getInstance().get(CLARIFICATION, ofRequest(CLARIFICATION, requestId)).isEmpty()) {
			status = MultiLevelApprovalUtil.pending_clarification;
		}
		// Replaces any earlier approval_status object on the bean with one that holds only the id.
		bean.put("approval_status", new JSONObject().put("id", status));
		return bean;
	}

	/** Moves the request's open clarifications from the old requester to the new one. */
	public void updateToUserInClarification(Long requestId, Long oldRequesterId, Long newRequesterId) throws Exception {
		// Only rows addressed to the old requester move; clarifications sent to other users keep
		// their TOUSERID.
		DataObject dobj = DataAccessUtil.getInstance().get(CLARIFICATION, ofRequest(CLARIFICATION, requestId)
				.and(new Criteria(Column.getColumn(CLARIFICATION, "TOUSERID"), oldRequesterId, QueryConstants.EQUAL)));
		// With nothing to move, returns before any write or log line.
		if (dobj.isEmpty()) {
			return;
		}
		for (Iterator<Row> rows = dobj.getRows(CLARIFICATION); rows.hasNext(); ) {
			Row row = rows.next();
			row.set("TOUSERID", newRequesterId);
			// Each changed row must be marked with updateRow for the single update call below to
			// save it.
			dobj.updateRow(row);
		}
		DataAccessUtil.getInstance().update(dobj);
		LOGGER.log(Level.INFO, "Clarifications of request {0} moved from {1} to {2}", new Object[]{requestId, oldRequesterId, newRequesterId});
	}
}

/*
 * Counts a user's pending approvals, optionally narrowed to one module taken from a filter name,
 * and derives the entity names of a module's approval levels and approvals. The count queries
 * ApprovalDetails for rows with this approver and the pending status. It adds a MODULE condition
 * only when the filter names a module.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Multi-level approvals (MLA) of all modules. Each approval is a row of ApprovalDetails (ID,
 * MODULE, MODULEID, LEVELID, APPROVERID, STATUSID) under a level row of ApprovalLevel (ID, MODULE,
 * MODULEID, level, STATUSID, STAGEID).
 */
public class MultiLevelApprovalUtil {
	private static final Logger LOGGER = Logger.getLogger(MultiLevelApprovalUtil.class.getName());
	public static final String APPROVAL_TABLE = "ApprovalDetails";
	public static final String LEVEL_TABLE = "ApprovalLevel";

	/** Approval status ids, used for single approvals, levels and records alike. */
	public static final Long pending = Long.valueOf(1L);
	public static final Long approved = Long.valueOf(2L);
	public static final Long denied = Long.valueOf(3L);
	public static final Long pending_clarification = Long.valueOf(4L);

	private static MultiLevelApprovalUtil instance = null;

	public static synchronized MultiLevelApprovalUtil getInstance() {
		if (instance == null) {
			instance = new MultiLevelApprovalUtil();
		}
		return instance;
	}

	/**
	 * Approvals waiting on the user. "my_pending_approvals" counts every module;
	 * "my_<module>_pending_approvals" counts one module (e.g. change, release, purchase).
	 */
	public int getPendingApprovalsCountForUser(Long userId, String filterName) throws Exception {
		Criteria crit = new Criteria(Column.getColumn(APPROVAL_TABLE, "APPROVERID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(APPROVAL_TABLE, "STATUSID"), pending, QueryConstants.EQUAL));
		String module = getModuleOfFilter(filterName);
		if (module != null) {
			crit = crit.and(new Criteria(Column.getColumn(APPROVAL_TABLE, "MODULE"), module, QueryConstants.EQUAL));
		}
		DataObject dobj = DataAccessUtil.getInstance().get(APPROVAL_TABLE, crit);
		// An empty result counts as zero without asking for its size.
		int count = dobj.isEmpty() ? 0 : dobj.size(APPROVAL_TABLE);
		LOGGER.log(Level.FINE, "{0} pending approvals for user {1} in {2}", new Object[]{count, userId, filterName});
		return count;
	}

	private static String getModuleOfFilter(String filterName) {
		// Any name not shaped like "my_<module>_pending_approvals" yields null, which counts all
		// modules. "my_pending_approvals" is turned away here because it matches both ends, and
		// cutting it would put the end index below the start.
		if (filterName == null || !filterName.startsWith("my_") || !filterName.endsWith("_pending_approvals") || "my_pending_approvals".equals(filterName)) {
			return null;
		}
		// Strips the three-character "my_" prefix and the 18-character suffix. For example,
		// "my_change_pending_approvals" has length 27, so substring(3, 9) gives "change".
		return filterName.substring(3, filterName.length() - "_pending_approvals".length());
	}

	/** Entity of the approval levels under a module entity, e.g. change -> change_approval_level. */
	public String getApprovalLevelEntityName(String parentEntityName) {
		return parentEntityName + "_approval_level";
	}

	/** Entity of the approvals of a level under a module entity: the one its level's "approvals" hold (change -> approval). */
	public String getApprovalEntityName(String parentEntityName) {
		// Follows the level entity's "approvals" field to the entity it refers to, so the name
		// comes from the entity model rather than from a naming rule.
		return Entity.getByName(getApprovalLevelEntityName(parentEntityName)).getFieldByName("approvals").getRefEntity().getName();
	}
}

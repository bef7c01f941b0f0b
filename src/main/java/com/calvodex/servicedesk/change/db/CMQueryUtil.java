/*
 * Builds query criteria on ChangeDetails for the changes a user takes part in, and exposes the
 * stage id to stage name map kept by ChangeAdminUtil. The class is a stateless singleton, so every
 * caller shares the one INSTANCE.
 */
package com.calvodex.servicedesk.change.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.Arrays;
import java.util.List;

/** Change queries: stage maps and criteria on ChangeDetails. */
public class CMQueryUtil {

	private static final CMQueryUtil INSTANCE = new CMQueryUtil();
	/**
	 * Used when the caller passes no column list, so by default the user is matched as owner,
	 * requester or change manager.
	 */
	private static final List<String> USER_COLUMNS = Arrays.asList("TECHNICIANID", "INITIATORID", "CHANGEMANAGERID");

	private CMQueryUtil() {
	}

	public static CMQueryUtil getInstance() {
		return INSTANCE;
	}

	/** Stage id to stage internal name ("Submission", "Approval" ...). */
	public ReadOnlyMap getAllStageDefinition() throws Exception {
		// Both stage getters make the same ChangeAdminUtil call and so return the same map.
		return ChangeAdminUtil.getInstance().getAllStageIDWithName();
	}

	public ReadOnlyMap getAllStageIDWithName() throws Exception {
		return ChangeAdminUtil.getInstance().getAllStageIDWithName();
	}

	/**
	 * Criteria on ChangeDetails for the changes a user is part of: the user (null: the current
	 * user) is in one of userColumns (null: owner TECHNICIANID, requester INITIATORID, change
	 * manager CHANGEMANAGERID), and-ed with baseCriteria when given; trashed changes (DELETED_TIME
	 * set) are left out unless includeTrashed.
	 */
	public Criteria getCritieriaForChangeIdsAssociatedWithUser(Long userId, List<String> userColumns, Criteria baseCriteria, Boolean includeTrashed) {
		Long user = userId != null ? userId : ServiceDeskUtil.getInstance().getUserId();
		Criteria crit = null;
		// Each column gets its own match against the user, and these are or-ed together; for
		// example, the default list gives TECHNICIANID or INITIATORID or CHANGEMANAGERID.
		for (String col : userColumns != null ? userColumns : USER_COLUMNS) {
			Criteria c = new Criteria(Column.getColumn("ChangeDetails", col), user, 0);
			crit = crit == null ? c : crit.or(c);
		}
		if (baseCriteria != null) {
			// The base criteria is and-ed with the whole or-group, so it limits every user column
			// at once.
			crit = crit.and(baseCriteria);
		}
		// A null includeTrashed counts as false, so trashed changes are left out unless TRUE is
		// passed explicitly.
		if (!Boolean.TRUE.equals(includeTrashed)) {
			crit = crit.and(new Criteria(Column.getColumn("ChangeDetails", "DELETED_TIME"), null, 0));
		}
		return crit;
	}
}

/*
 * Builds the criteria that limit ChangeDetails queries to what a user may see. It combines an
 * explicit site and group filter with scope rules taken from the user's roles. Roles, sites and
 * groups are fetched through ServiceDeskUtil once per user and kind, then cached in a per-thread
 * map. That map lives until resetChangeDetailsInThreadLocal runs, so a reused thread keeps earlier
 * entries unless the reset follows each change event.
 */
package com.adventnet.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Change helpers. Scope criteria on ChangeDetails (SITEID, GROUPID, TECHNICIANID) follow the user's
 * roles; the user's roles, sites and groups are kept for the current call in a thread-local, which
 * resetChangeDetailsInThreadLocal clears after each change event.
 */
public class ChangeManagementUtil {
    private static final ChangeManagementUtil INSTANCE = new ChangeManagementUtil();
    /**
     * Keys are "<name>:<userId>", so entries of different users on the same thread stay apart.
     */
    private static final ThreadLocal<Map<String, Object>> CHANGE_DETAILS = ThreadLocal.withInitial(HashMap::new);
    /** Site id meaning "every site". */
    public static final String ALL_SITES = "-2";

    public static ChangeManagementUtil getInstance() {
        return INSTANCE;
    }

    public void resetChangeDetailsInThreadLocal() {
        CHANGE_DETAILS.remove();
    }

    /**
     * Fetches a value the first time its key is seen on this thread and returns the cached one
     * afterwards; sites are put into a new ArrayList so the caller's List cast holds for them too.
     */
    private Object detail(String name, Long userId) throws DataAccessException {
        String key = name + ":" + userId;
        Map<String, Object> map = CHANGE_DETAILS.get();
        if (!map.containsKey(key)) {
            ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
            map.put(key, "roles".equals(name) ? sd.getRolesForUser(userId)
                    : "sites".equals(name) ? new ArrayList<Object>(sd.getSites(userId, "SDP_CHANGE", false)) : sd.getGroupsForTechnician(userId));
        }
        return map.get(key);
    }

    /** The scope criteria of the current user, for every site. */
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId) throws DataAccessException {
        // Applies no group filter, turns role scope on, and uses ServiceDeskUtil's current user.
        return getSiteAndGroupRestrictionCriteriaForChange(siteId, null, Boolean.TRUE, ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Criteria limiting ChangeDetails to what the user may see: one site (or all with "-2"), one group
     * (or any with null), and, with applyRoleScope, the user's own or group's changes and his sites as
     * his roles say. Null when nothing limits the user.
     */
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, String groupId, Boolean applyRoleScope, Long userId) throws DataAccessException {
        Criteria crit = null;
        // Both "-2" and null mean no site filter; a non-numeric site id throws
        // NumberFormatException.
        if (siteId != null && !ALL_SITES.equals(siteId)) {
            crit = and(crit, new Criteria(Column.getColumn("ChangeDetails", "SITEID"), Long.valueOf(siteId), QueryConstants.EQUAL));
        }
        if (groupId != null) {
            crit = and(crit, new Criteria(Column.getColumn("ChangeDetails", "GROUPID"), Long.valueOf(groupId), QueryConstants.EQUAL));
        }
        // Without role scope only the explicit filters apply, and the result is null when neither
        // was given.
        if (applyRoleScope == null || !applyRoleScope) {
            return crit;
        }
        List roles = (List) detail("roles", userId);
        // Admins and change managers see every change the explicit filters allow.
        if (roles.contains("SDAdmin") || roles.contains("SDChangeManager")) {
            return crit;
        }
        Criteria own = new Criteria(Column.getColumn("ChangeDetails", "TECHNICIANID"), userId, QueryConstants.EQUAL);
        // Because of the else-if, ViewScopedChange wins when a user also has ViewQueueChange; with
        // neither role, no technician limit is added.
        if (roles.contains("ViewScopedChange")) {
            crit = and(crit, own);
        } else if (roles.contains("ViewQueueChange")) {
            List groups = (List) detail("groups", userId);
            // With no groups the IN list would be empty, so only the user's own changes are
            // allowed; otherwise the rule is TECHNICIANID = user OR GROUPID IN (groups).
            crit = and(crit, groups.isEmpty() ? own : own.or(new Criteria(Column.getColumn("ChangeDetails", "GROUPID"), groups.toArray(), QueryConstants.IN)));
        }
        // Example: roles ViewQueueChange and ViewAssociatedSiteData give (own OR group) AND SITEID
        // IN (sites), ANDed after any explicit site or group filter.
        if (roles.contains("ViewAssociatedSiteData")) {
            List sites = (List) detail("sites", userId);
            Criteria siteCrit = new Criteria(Column.getColumn("ChangeDetails", "SITEID"), sites.toArray(), QueryConstants.IN);
            if (roles.contains("ViewRequestsNotInAnySite")) {
                // Also lets through changes that have no site at all.
                siteCrit = siteCrit.or(new Criteria(Column.getColumn("ChangeDetails", "SITEID"), null, QueryConstants.EQUAL));
            }
            crit = and(crit, siteCrit);
        }
        return crit;
    }

    private static Criteria and(Criteria a, Criteria b) {
        // Lets the first condition start the chain, so callers need not special-case a null start.
        return a == null ? b : a.and(b);
    }
}

/*
 * Builds a criteria that limits request queries by the viewer's roles. It combines an ownership
 * test, an optional group test and an optional site test. Roles, groups and sites are fetched from
 * ServiceDeskUtil on every call. Callers add the result to their own query and must treat null as
 * no limit at all.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.List;

/** Query helpers for requests. */
public class HdSelectQueryUtil {
    private static final HdSelectQueryUtil INSTANCE = new HdSelectQueryUtil();

    public static HdSelectQueryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Criteria limiting requests to what the user (null: the current user) may see by his roles:
     * ViewScopedReq his own (owner or requester), ViewQueueReq also his groups' requests, and, with
     * applySiteScope, ViewAssociatedSiteData only his sites' requests (ViewRequestsNotInAnySite adds
     * those without a site). Tables: the request table (REQUESTERID, SITEID), its states table
     * (OWNERID) and its group table (QUEUEID). Null when nothing limits the user.
     */
    public Criteria getRestrictionRoleCriteria(String woTable, String statesTable, String queueTable, Long userId, Boolean applySiteScope)
            throws DataAccessException {
        ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
        Long user = userId != null ? userId : sd.getUserId();
        List roles = sd.getRolesForUser(user);
        // SDAdmin overrides every other role: nothing is limited, even when applySiteScope is
        // true.
        if (roles.contains("SDAdmin")) {
            return null;
        }
        Criteria crit = null;
        // Matches rows where the user is the task owner in the states table or the requester in
        // the request table; it is used only by the two view roles below.
        Criteria own = new Criteria(Column.getColumn(statesTable, "OWNERID"), user, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn(woTable, "REQUESTERID"), user, QueryConstants.EQUAL));
        // ViewScopedReq is tested first, so a user holding both ViewScopedReq and ViewQueueReq
        // sees only his own requests, not his groups'.
        if (roles.contains("ViewScopedReq")) {
            crit = own;
        } else if (roles.contains("ViewQueueReq")) {
            List groups = sd.getGroupsForTechnician(user);
            // With no groups the ownership test is used alone, so no IN over an empty array is
            // built.
            crit = groups.isEmpty() ? own : own.or(new Criteria(Column.getColumn(queueTable, "QUEUEID"), groups.toArray(), QueryConstants.IN));
        }
        // A null applySiteScope counts as false. The site test is ANDed onto the ownership one;
        // when neither view role applied, crit is still null and the site test alone is returned.
        if (Boolean.TRUE.equals(applySiteScope) && roles.contains("ViewAssociatedSiteData")) {
            Criteria site = new Criteria(Column.getColumn(woTable, "SITEID"), sd.getSites(user, "SDP_REQUEST", false).toArray(), QueryConstants.IN);
            if (roles.contains("ViewRequestsNotInAnySite")) {
                // Adds rows whose SITEID is null to the user's own sites.
                site = site.or(new Criteria(Column.getColumn(woTable, "SITEID"), null, QueryConstants.EQUAL));
            }
            crit = crit == null ? site : crit.and(site);
        }
        // Null when the user held none of the limiting roles, or held only ViewAssociatedSiteData
        // while applySiteScope was not true.
        return crit;
    }
}

/*
 * Looks up the user groups a user belongs to by reading that user's membership rows and turning
 * each GROUPID into a Long. One shared instance does the work.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * User group membership (table UserGroup_Users: GROUPID, USERID).
 */
public class UserGroupUtil {

    private static final UserGroupUtil INSTANCE = new UserGroupUtil();

    private UserGroupUtil() {
    }

    public static UserGroupUtil getInstance() {
        return INSTANCE;
    }

    public List<Long> getUserGroupsForUser(Long userId) throws Exception {
        List<Long> groups = new ArrayList<>();
        // Selects every UserGroup_Users row whose USERID equals userId. A user with no memberships
        // yields an empty list, and the list is not de-duplicated.
        for (Row row : DataAccessUtil.rows(DataAccessUtil.getInstance().get("UserGroup_Users", DataAccessUtil.eq("UserGroup_Users", "USERID", userId)), "UserGroup_Users")) {
            // GROUPID goes through toString before parsing, so any numeric column type parses; a
            // null GROUPID would throw here.
            groups.add(Long.valueOf(row.get("GROUPID").toString()));
        }
        return groups;
    }
}

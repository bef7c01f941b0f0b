/*
 * Finds a user's login row by user id, for callers that only need to know whether the user can
 * sign in.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

/** Logins of users (AaaLogin: LOGIN_ID, USER_ID, NAME). */
public class HdSDAuthorizationUtil {
    private static final HdSDAuthorizationUtil INSTANCE = new HdSDAuthorizationUtil();

    public static HdSDAuthorizationUtil getInstance() {
        return INSTANCE;
    }

    /** The user's login row, or null when he has no login. */
    public Row hasLogin(Long userId) throws DataAccessException {
        // With several logins for one user the first row found is returned; a null result means no
        // AaaLogin row has this USER_ID.
        return DataAccessUtil.getInstance().getFirstRow("AaaLogin", DataAccessUtil.eq("AaaLogin", "USER_ID", userId));
    }
}

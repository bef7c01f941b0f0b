/*
 * Builds a JSON description of one user's organisation roles. It reads the user's mapping rows and
 * then looks up each role row by its id. The result is attached to the caller's own JSON object
 * under one key. The shared instance holds no state, so calls need no particular order.
 */
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/** Organisation roles (OrgRoles: ORGROLEID, ORGROLENAME) held by users (OrgRoleUserMapping: USERID, ORGROLEID). */
public class RoleUtils {
    private static final Logger LOGGER = Logger.getLogger(RoleUtils.class.getName());
    private static final RoleUtils INSTANCE = new RoleUtils();

    public static RoleUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Puts into json "orgroles": [{"user": {"id"}, "role_details": [{"id", "name"} ...]}] with the
     * user's org roles, and returns it (without the key when the lookup fails).
     */
    public JSONObject getOrgRolesForUserId(JSONObject json, Long userId) {
        try {
            JSONArray details = new JSONArray();
            // There is one OrgRoles lookup per mapping row. A mapping whose role row is not found
            // is skipped, so a user with three mappings, one of them to a missing role, gets two
            // role_details entries.
            for (Row map : DataAccessUtil.rows(DataAccessUtil.getInstance().get("OrgRoleUserMapping", DataAccessUtil.eq("OrgRoleUserMapping", "USERID", userId)), "OrgRoleUserMapping")) {
                Row role = DataAccessUtil.getInstance().getFirstRow("OrgRoles", DataAccessUtil.eq("OrgRoles", "ORGROLEID", map.get("ORGROLEID")));
                if (role != null) {
                    details.put(new JSONObject().put("id", role.get("ORGROLEID")).put("name", role.get("ORGROLENAME")));
                }
            }
            // The key is written only after every role was read, so a failure part way leaves json
            // without "orgroles" rather than with a partial list. A user with no mappings still
            // gets one entry, with an empty role_details array.
            json.put("orgroles", new JSONArray().put(new JSONObject().put("user", new JSONObject().put("id", userId)).put("role_details", details)));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Org roles of user " + userId + " not read", e);
        }
        return json;
    }
}

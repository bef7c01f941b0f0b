/*
 * Answers two questions for worklog cost display: whether the current user may see cost per hour,
 * and the cost of each user in a list, read from the SDUser table.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Technician cost helpers shared by the worklog code.
 */
public class CommonUtil {

    private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());
    private static final CommonUtil INSTANCE = new CommonUtil();

    private CommonUtil() {
    }

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the logged-in user may see technicians' cost per hour (admin or the cost role). */
    public boolean isAllowedToViewCostPerHour() {
        // Any failure of the role lookup counts as not allowed, so cost stays hidden.
        try {
            ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
            return sd.isUserContainsRole("SDAdmin") || sd.isUserContainsRole("ViewTechnicianCost");
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Role check failed", e);
            return false;
        }
    }

    /** Cost per hour of each given user (SDUser.COSTPERHOUR); users without a cost are absent. */
    public HashMap<Long, Double> getUserCostMap(List<Long> userIds) throws Exception {
        HashMap<Long, Double> costs = new HashMap<>();
        // Null or empty input returns an empty map without querying the table.
        if (userIds == null || userIds.isEmpty()) {
            return costs;
        }
        List<Row> rows = DataAccessUtil.rows(DataAccessUtil.getInstance().get("SDUser", DataAccessUtil.eq("SDUser", "USERID", userIds.toArray(new Long[0]))), "SDUser");
        for (Row row : rows) {
            Object cost = row.get("COSTPERHOUR");
            if (cost != null) {
                // Both values are parsed from toString, so any numeric column type works; a user
                // whose cost is null is left out rather than mapped to zero.
                costs.put(Long.valueOf(row.get("USERID").toString()), Double.valueOf(cost.toString()));
            }
        }
        return costs;
    }
}

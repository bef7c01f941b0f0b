/*
 * Gives one shared AdminUtil whose Scheduler changes the admin status of scheduled task instances
 * by running an UpdateQuery on Task_Input through DataAccessUtil. Callers reach it through
 * getInstance().getScheduler(). Nothing is cached, so each call goes straight to the database.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Admin helpers; getScheduler gives the scheduler's view of the scheduled task instances. */
public class AdminUtil {
    private static final Logger LOGGER = Logger.getLogger(AdminUtil.class.getName());
    private static final AdminUtil INSTANCE = new AdminUtil();
    /**
     * There is one Scheduler per AdminUtil, and INSTANCE is the only AdminUtil made here, so every
     * caller shares it; it holds no state.
     */
    private final Scheduler scheduler = new Scheduler();

    public static AdminUtil getInstance() {
        return INSTANCE;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    /** Scheduled task instances are rows of Task_Input (INSTANCE_ID, ADMIN_STATUS). */
    public static class Scheduler {
        /** Sets the admin status of a scheduled instance (3 = enabled, 4 = suspended). */
        public void setTaskInputAdminStatus(Long instanceId, int adminStatus) throws DataAccessException {
            UpdateQuery uq = new UpdateQueryImpl("Task_Input");
            // The criteria limits the update to rows of that instance id; an unknown id updates
            // nothing, logs a count of 0 and raises nothing here.
            uq.setCriteria(DataAccessUtil.eq("Task_Input", "INSTANCE_ID", instanceId));
            uq.setUpdateColumn("ADMIN_STATUS", adminStatus);
            int count = DataAccessUtil.getInstance().update(uq);
            LOGGER.log(Level.FINE, "Admin status of instance {0} set to {1} ({2} rows)", new Object[] {instanceId, adminStatus, count});
        }
    }
}

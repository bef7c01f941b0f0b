/*
 * Builds a criteria on task status by reading the whole TaskStatus table on each call and picking
 * status ids by their completed flag.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.List;

/** Task summaries. Task statuses: TaskStatus (STATUSID, STATUSNAME, ISCOMPLETED). */
public class TaskSummaryUtils {
    private static final TaskSummaryUtils INSTANCE = new TaskSummaryUtils();

    public static TaskSummaryUtils getInstance() {
        return INSTANCE;
    }

    /** Criteria on TaskDetails.STATUSID: the completed statuses, the pending ones, or both, as asked. */
    public Criteria getPendingCompletedTasksCriteria(boolean completed, boolean pending) throws DataAccessException {
        List<Object> ids = new ArrayList<>();
        for (Row row : DataAccessUtil.rows(DataAccessUtil.getInstance().get("TaskStatus", (Criteria) null), "TaskStatus")) {
            // ISCOMPLETED is read through its string form, so only a value printing as "true" (any
            // case) counts as completed; null or any other value counts as pending.
            boolean done = Boolean.parseBoolean(String.valueOf(row.get("ISCOMPLETED")));
            // Each status falls into exactly one group. With both flags false, no id is kept and
            // the criteria is an IN over an empty list.
            if (done ? completed : pending) {
                ids.add(row.get("STATUSID"));
            }
        }
        return new Criteria(Column.getColumn("TaskDetails", "STATUSID"), ids.toArray(), QueryConstants.IN);
    }
}

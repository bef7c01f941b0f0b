/*
 * Lists the requests a given request depends on, read from the request's dependency rows.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import java.util.ArrayList;

/** Dependencies between requests (WorkOrderDependency: WORKORDERID, DEPENDSONID). */
public class RequestDependencyUtil {
    private static final RequestDependencyUtil INSTANCE = new RequestDependencyUtil();

    public static RequestDependencyUtil getInstance() {
        return INSTANCE;
    }

    /** The requests this request depends on. */
    public ArrayList getDependsOnRequestIds(Long workOrderId) throws DataAccessException {
        ArrayList<Long> ids = new ArrayList<>();
        // One id per WorkOrderDependency row of this request, in the order the rows come back; an
        // empty list when there are none.
        for (Row row : DataAccessUtil.rows(DataAccessUtil.getInstance().get("WorkOrderDependency", DataAccessUtil.eq("WorkOrderDependency", "WORKORDERID", workOrderId)), "WorkOrderDependency")) {
            ids.add((Long) row.get("DEPENDSONID"));
        }
        return ids;
    }
}

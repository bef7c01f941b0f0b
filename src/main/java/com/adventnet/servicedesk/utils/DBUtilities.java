/*
 * Reads single column values through DataAccessUtil, and uses that to find a requester's
 * department and a department's site.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

/** Single-value reads from the store. Departments: SDUser.DEPTID, DepartmentDefinition (DEPTID, SITEID). */
public class DBUtilities {
    private static final DBUtilities INSTANCE = new DBUtilities();

    public static DBUtilities getInstance() {
        return INSTANCE;
    }

    /** A column of the first row of the table matching the criteria, or null. */
    public Object getResultObject(String table, Criteria criteria, String column) throws DataAccessException {
        // When several rows match, the first one the store returns is used.
        Row row = DataAccessUtil.getInstance().getFirstRow(table, criteria);
        return row == null ? null : row.get(column);
    }

    public Long getDepartmentOfRequester(Long userId) throws DataAccessException {
        // Null when the user has no SDUser row or no department. A DEPTID that is not a Long fails
        // the cast with ClassCastException.
        return (Long) getResultObject("SDUser", DataAccessUtil.eq("SDUser", "USERID", userId), "DEPTID");
    }

    public Long getSiteOfDepartment(Long departmentId) throws DataAccessException {
        // Null when the department is unknown or has no site, so chaining with
        // getDepartmentOfRequester can pass on null.
        return (Long) getResultObject("DepartmentDefinition", DataAccessUtil.eq("DepartmentDefinition", "DEPTID", departmentId), "SITEID");
    }
}

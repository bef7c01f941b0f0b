// Stand-in for the persistence framework's UpdateQuery: sets columns on the rows of one table
// that match a criteria.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {
    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    /** value may be a plain value or a Column of the same row. */
    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();
}

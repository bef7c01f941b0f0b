// Stand-in for the persistence framework's GroupByClause: the grouping columns of a select.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements java.io.Serializable {
    private final List<GroupByColumn> columns = new ArrayList<>();

    /** Takes a list of Column or GroupByColumn. */
    public GroupByClause(List<?> columns) {
        for (Object c : columns) {
            this.columns.add(c instanceof GroupByColumn ? (GroupByColumn) c : new GroupByColumn((Column) c, true));
        }
    }

    public List<GroupByColumn> getGroupByColumns() {
        return columns;
    }
}

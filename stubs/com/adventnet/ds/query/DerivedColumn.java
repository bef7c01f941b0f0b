// Stand-in for the persistence framework's DerivedColumn: a sub-query whose first selected column
// gives the values a Criteria compares with (IN, EQUAL ...). Outer-query tables are visible to it.
package com.adventnet.ds.query;

public class DerivedColumn extends Column {
    private final SelectQuery subQuery;

    public DerivedColumn(String columnName, SelectQuery subQuery) {
        super(null, columnName);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }
}

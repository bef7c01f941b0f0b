// Stand-in for the persistence framework's SelectQuery: base table, joins, select columns,
// criteria, sort, range, group-by and distinct of a select run by DataAccess.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Cloneable {
    Table getBaseTable();

    List<Table> getTableList();

    void addSelectColumn(Column column);

    void addSelectColumns(List columns);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List sortColumns);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    void setDistinct(boolean distinct);

    boolean isDistinct();

    Object clone();
}

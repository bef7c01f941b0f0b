// Stand-in for the persistence framework's SelectQueryImpl.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery, java.io.Serializable {
    private final Table baseTable;
    private ArrayList<Column> selectColumns = new ArrayList<>();
    private ArrayList<Join> joins = new ArrayList<>();
    private ArrayList<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;
    private GroupByClause groupBy;
    private boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join j : joins) {
            tables.add(j.getReferencedTable());
        }
        return tables;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addSelectColumns(List columns) {
        for (Object c : columns) {
            selectColumns.add((Column) c);
        }
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public List<Join> getJoins() {
        return joins;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void addSortColumns(List sortColumns) {
        for (Object s : sortColumns) {
            this.sortColumns.add((SortColumn) s);
        }
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupBy = groupByClause;
    }

    public GroupByClause getGroupByClause() {
        return groupBy;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public boolean isDistinct() {
        return distinct;
    }

    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            SelectQueryImpl copy = (SelectQueryImpl) super.clone();
            copy.selectColumns = (ArrayList<Column>) selectColumns.clone();
            copy.joins = (ArrayList<Join>) joins.clone();
            copy.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}

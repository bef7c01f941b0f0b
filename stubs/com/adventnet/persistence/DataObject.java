// Stand-in for the persistence framework's DataObject: rows grouped per table, as read by a
// select or built by the caller. Added, changed and deleted rows are written by
// DataAccess.add/update(DataObject).
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataObject implements java.io.Serializable, Cloneable {
    private Map<String, List<Row>> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private List<Row> deleted = new ArrayList<>();

    public DataObject() {
    }

    void append(String table, Row r) {
        tables.computeIfAbsent(table, t -> new ArrayList<>()).add(r);
    }

    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        tables.values().forEach(all::addAll);
        return all;
    }

    List<Row> deletedRows() {
        return deleted;
    }

    private List<Row> list(String table) {
        List<Row> l = tables.get(table);
        return l == null ? new ArrayList<>() : l;
    }

    private List<Row> select(String table, Criteria criteria) {
        List<Row> out = new ArrayList<>();
        for (Row r : list(table)) {
            if (criteria == null || criteria.matches(DataStore.context(table, r))) {
                out.add(r);
            }
        }
        return out;
    }

    public boolean containsTable(String table) {
        return !list(table).isEmpty();
    }

    public boolean isEmpty() {
        return tables.values().stream().allMatch(List::isEmpty);
    }

    public int size(String table) {
        return list(table).size();
    }

    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        tables.forEach((t, l) -> {
            if (!l.isEmpty()) {
                names.add(t);
            }
        });
        return names;
    }

    public Iterator<Row> getRows(String table) throws DataAccessException {
        return new ArrayList<>(list(table)).iterator();
    }

    public Iterator<Row> getRows(String table, Criteria criteria) throws DataAccessException {
        return select(table, criteria).iterator();
    }

    public Row getRow(String table) throws DataAccessException {
        return getFirstRow(table);
    }

    public Row getRow(String table, Criteria criteria) throws DataAccessException {
        List<Row> l = select(table, criteria);
        return l.isEmpty() ? null : l.get(0);
    }

    public Row getFirstRow(String table) throws DataAccessException {
        List<Row> l = list(table);
        return l.isEmpty() ? null : l.get(0);
    }

    public Object getFirstValue(String table, String column) throws DataAccessException {
        Row r = getFirstRow(table);
        return r == null ? null : r.get(column);
    }

    public Object getValue(String table, String column, Criteria criteria) throws DataAccessException {
        Row r = getRow(table, criteria);
        return r == null ? null : r.get(column);
    }

    /** A new DataObject with copies of the rows of the table matching the criteria. */
    public DataObject getDataObject(String table, Criteria criteria) throws DataAccessException {
        DataObject d = new DataObject();
        for (Row r : select(table, criteria)) {
            d.append(table, (Row) r.clone());
        }
        return d;
    }

    /** Adds a new row; an unset key column gets its generated Long value now. */
    public void addRow(Row row) throws DataAccessException {
        DataStore.fillKey(row);
        append(row.getTableName(), row);
    }

    /** Marks the row changed; a row not held yet replaces the held row with its key, or is added. */
    /** Sets a column of the table's first row. */
    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        Row row = getFirstRow(tableName);
        if (row == null) {
            throw new DataAccessException("No row of " + tableName + " to set " + columnName + " in");
        }
        row.set(columnName, value);
        updateRow(row);
    }

    /** Replaces the held row of the same key with this one, whatever it held before. */
    public void updateBlindly(Row row) throws DataAccessException {
        updateRow(row);
    }

    public void updateRow(Row row) throws DataAccessException {
        row.changed = true;
        List<Row> l = list(row.getTableName());
        if (l.stream().anyMatch(r -> r == row)) {
            return;
        }
        String key = DataStore.keyColumn(row.getTableName(), row);
        for (int i = 0; i < l.size(); i++) {
            if (row.get(key) != null && Criteria.same(row.get(key), l.get(i).get(key), true)) {
                if (row.stored == null) {
                    row.stored = l.get(i).stored;
                }
                l.set(i, row);
                return;
            }
        }
        append(row.getTableName(), row);
    }

    public void deleteRow(Row row) throws DataAccessException {
        if (list(row.getTableName()).removeIf(r -> r == row)) {
            deleted.add(row);
        }
    }

    public void deleteRows(String table, Criteria criteria) throws DataAccessException {
        for (Row r : select(table, criteria)) {
            deleteRow(r);
        }
    }

    /** Adds every row of the other object as it is. */
    public void append(DataObject other) throws DataAccessException {
        other.tables.forEach((t, l) -> l.forEach(r -> append(t, r)));
        deleted.addAll(other.deleted);
    }

    /** Takes in the other object's rows: a row with the key of a held row replaces it. */
    public void merge(DataObject other) throws DataAccessException {
        for (Row r : other.allRows()) {
            boolean changed = r.changed;
            updateRow(r);
            r.changed = changed;
        }
        deleted.addAll(other.deleted);
    }

    public Object clone() {
        try {
            DataObject copy = (DataObject) super.clone();
            copy.tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            tables.forEach((t, l) -> l.forEach(r -> copy.append(t, (Row) r.clone())));
            copy.deleted = new ArrayList<>(deleted);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return tables.toString();
    }
}

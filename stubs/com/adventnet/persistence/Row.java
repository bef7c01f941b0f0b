// Stand-in for the persistence framework's Row: one row of a table, values by column name
// (column names ignore case). A row read from the store remembers its stored row, so
// DataAccess.update(DataObject) writes changed rows back.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Row implements java.io.Serializable, Cloneable {
    private final String tableName;
    private List<String> columns = new ArrayList<>();
    private TreeMap<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    transient Row stored;
    boolean changed;
    /** A copy of a whole stored row: saved, the stored row takes exactly its values (a column it lacks is cleared). */
    boolean whole;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    /** Sets a value, converted to the column type the table definition declares (if any). */
    public void set(String columnName, Object value) {
        if (!values.containsKey(columnName)) {
            columns.add(columnName);
        }
        values.put(columnName, DataStore.convert(tableName, columnName, value));
        changed = true;
    }

    public Integer getInt(String columnName) {
        Object v = values.get(columnName);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    public Long getLong(String columnName) {
        Object v = values.get(columnName);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Boolean getBoolean(String columnName) {
        Object v = values.get(columnName);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString());
    }

    public String getString(String columnName) {
        Object v = values.get(columnName);
        return v == null ? null : v.toString();
    }

    public List<String> getColumns() {
        return new ArrayList<>(columns);
    }

    boolean has(String columnName) {
        return values.containsKey(columnName);
    }

    /** Copies every value of the given row into this one. */
    void setAll(Row from) {
        if (from.whole) {
            columns.removeIf(c -> !from.values.containsKey(c));
            values.keySet().retainAll(from.values.keySet());
        }
        for (Map.Entry<String, Object> e : from.values.entrySet()) {
            if (!values.containsKey(e.getKey())) {
                columns.add(e.getKey());
            }
            values.put(e.getKey(), e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            Row copy = (Row) super.clone();
            copy.columns = new ArrayList<>(columns);
            copy.values = (TreeMap<String, Object>) values.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return tableName + values;
    }
}

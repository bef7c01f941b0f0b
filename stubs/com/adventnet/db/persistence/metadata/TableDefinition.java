// Stand-in for the persistence framework's TableDefinition: a table's name, key column, columns
// and optional column types (INTEGER, LONG, BOOLEAN, DOUBLE, STRING).
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TableDefinition implements java.io.Serializable {
    private final String tableName;
    private final String keyColumn;
    private final List<String> columnNames;
    private final Map<String, String> columnTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public TableDefinition(String tableName, String keyColumn, List<String> columnNames, Map<String, String> columnTypes) {
        this.tableName = tableName;
        this.keyColumn = keyColumn;
        this.columnNames = new ArrayList<>(columnNames);
        if (keyColumn != null && columnNames.stream().noneMatch(keyColumn::equalsIgnoreCase)) {
            this.columnNames.add(0, keyColumn);
        }
        this.columnTypes.putAll(columnTypes);
    }

    public String getTableName() {
        return tableName;
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public List<String> getColumnNames() {
        return new ArrayList<>(columnNames);
    }

    public int columnCount() {
        return columnNames.size();
    }

    public String getColumnType(String columnName) {
        return columnTypes.get(columnName);
    }
}

// Stand-in for the data-access library's Records: runs a SelectQuery on the persistence store
// (DataAccess.get) and gives the base table's rows as Records, limited to the selected columns.
package com.zoho.mickey.ds;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class Records {

    private final List<Record> records;

    private Records(List<Record> records) {
        this.records = records;
    }

    public static Records query(SelectQuery query) throws Exception {
        String table = query.getBaseTable().getTableName();
        DataObject dataObject = DataAccess.get(query);
        List<Record> list = new ArrayList<>();
        if (dataObject.containsTable(table)) {
            Iterator<?> rows = dataObject.getRows(table);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Map<String, Object> values = new LinkedHashMap<>();
                for (Column column : query.getSelectColumns()) {
                    if (column.getTableAlias() == null || table.equals(column.getTableAlias())) {
                        values.put(column.getColumnName(), row.get(column.getColumnName()));
                    }
                }
                list.add(new Record(values));
            }
        }
        return new Records(list);
    }

    public Stream<Record> stream() {
        return records.stream();
    }

    public int size() {
        return records.size();
    }
}

// Stand-in for the persistence framework's CVTableModelImpl: a table model over the flat result
// of a select (one column per selected column, named by its alias or column name).
package com.adventnet.model.table;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataStore;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.swing.table.AbstractTableModel;

public class CVTableModelImpl extends AbstractTableModel {
    private final List<String> headers = new ArrayList<>();
    private final List<Object[]> rows;

    public CVTableModelImpl(SelectQuery query) throws DataAccessException {
        try {
            rows = DataStore.select(query, new TreeMap<>(String.CASE_INSENSITIVE_ORDER)).table(headers);
        } catch (RuntimeException e) {
            throw new DataAccessException("Select failed: " + e.getMessage(), e);
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return headers.size();
    }

    public String getColumnName(int column) {
        return headers.get(column);
    }

    /** The value, or null when the row does not exist (an empty result). */
    public Object getValueAt(int row, int column) {
        return row < rows.size() ? rows.get(row)[column] : null;
    }
}

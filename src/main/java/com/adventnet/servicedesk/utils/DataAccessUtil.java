/*
 * Wraps the persistence layer's static DataAccess calls in instance methods on one shared object.
 * It adds helpers that combine them: rows lists one table's rows from a DataObject, eq builds a
 * one-column criteria, and getFirstRow is get followed by rows. Reads return DataObjects that
 * callers change and hand back to update or add.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The project's single door to the persistence layer: every read and write of the store goes through
 * here (the persistence layer drops the cached entries tied to the tables a write touches).
 */
public class DataAccessUtil {
    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    /**
     * Protected rather than private, so subclasses can exist, yet getInstance always returns the
     * instance created here.
     */
    protected DataAccessUtil() {
    }

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        // Each call goes straight to DataAccess; nothing is cached at this level.
        return DataAccess.get(tableName, criteria);
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject constructDataObject() throws DataAccessException {
        return DataAccess.constructDataObject();
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        return DataAccess.delete(query);
    }

    /** Gives the rows of the object that still lack their generated keys a key from the store, without writing them. */
    public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        return DataAccess.fillGeneratedValues(dataObject);
    }

    /** The rows of a table in a data object, as a list (empty when the table is absent). */
    public static List<Row> rows(DataObject dataObject, String table) throws DataAccessException {
        List<Row> list = new ArrayList<>();
        // A null data object and a table absent from it both give an empty list, never null, so
        // callers can loop without checks.
        if (dataObject == null || !dataObject.containsTable(table)) {
            return list;
        }
        Iterator<?> it = dataObject.getRows(table);
        while (it.hasNext()) {
            // Rows keep the order in which the DataObject iterates them.
            list.add((Row) it.next());
        }
        return list;
    }

    /** Criteria "table.column = value" (IN when value is an array). */
    public static Criteria eq(String table, String column, Object value) {
        // An array value becomes IN, e.g. new Long[]{1L, 2L} gives column IN (1, 2). A null value
        // or a List gives EQUAL, since neither is an array.
        int op = value != null && value.getClass().isArray() ? QueryConstants.IN : QueryConstants.EQUAL;
        return new Criteria(Column.getColumn(table, column), value, op);
    }

    /** The first row of a table matching the criteria, or null. */
    public Row getFirstRow(String table, Criteria criteria) throws DataAccessException {
        // Every matching row is read and only the first is kept; the query has no row limit, so a
        // broad criteria fetches all matches.
        List<Row> list = rows(get(table, criteria), table);
        return list.isEmpty() ? null : list.get(0);
    }
}

// Stand-in for the persistence framework's DataAccess: reads and writes of the in-process store
// (DataStore). Writes drop the cached data of the tables they touch.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class DataAccess {
    private DataAccess() {
    }

    public static DataObject constructDataObject() {
        return new DataObject();
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        try {
            return DataStore.select(query, new TreeMap<>(String.CASE_INSENSITIVE_ORDER)).toDataObject();
        } catch (RuntimeException e) {
            throw new DataAccessException("Select failed: " + e.getMessage(), e);
        }
    }

    /** Rows of one table matching the criteria (all rows for null). */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        synchronized (DataStore.class) {
            DataObject d = new DataObject();
            for (Row r : DataStore.matching(tableName, criteria)) {
                d.append(tableName, DataStore.copyOf(r));
            }
            return d;
        }
    }

    /** Gives every row of the object whose key is unset a generated key, without writing. */
    public static DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        for (Row r : dataObject.allRows()) {
            DataStore.fillKey(r);
        }
        return dataObject;
    }

    /** Writes the object's new and changed rows and removes its deleted rows. */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        synchronized (DataStore.class) {
            for (Row r : dataObject.deletedRows()) {
                DataStore.remove(r);
            }
            dataObject.deletedRows().clear();
            for (Row r : dataObject.allRows()) {
                DataStore.save(r);
            }
            return dataObject;
        }
    }

    /** Sets the update columns on every matching row; returns the number of rows changed. */
    public static int update(UpdateQuery query) throws DataAccessException {
        synchronized (DataStore.class) {
            int n = 0;
            for (Row r : DataStore.matching(query.getTableName(), query.getCriteria())) {
                Map<String, Row> ctx = DataStore.context(query.getTableName(), r);
                for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
                    r.set(e.getKey(), e.getValue() instanceof Column ? ((Column) e.getValue()).eval(ctx) : e.getValue());
                }
                n++;
            }
            CacheManager.getCacheRepository().removeCachedData(Collections.singletonList(query.getTableName()));
            return n;
        }
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return delete(query.getTableName(), query.getCriteria());
    }

    /** Deletes the rows of the criteria's table that match it. */
    public static int delete(Criteria criteria) throws DataAccessException {
        return delete(criteria.getColumn().getTableAlias(), criteria);
    }

    private static int delete(String table, Criteria criteria) {
        synchronized (DataStore.class) {
            int n = 0;
            for (Row r : DataStore.matching(table, criteria)) {
                n += DataStore.remove(DataStore.copyOf(r)) ? 1 : 0;
            }
            CacheManager.getCacheRepository().removeCachedData(Collections.singletonList(table));
            return n;
        }
    }

}

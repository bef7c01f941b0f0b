/*
 * Runs a select on the DataStore and wraps the resulting rows in an SDDataSet cursor, which the
 * caller's transformer walks with next and reads by column name. execQuery is the only place a
 * data set is built, so a transformer always sees the complete result of one query. Store failures
 * reach the caller as SQLException, and so do reads past the last row or of a column that was not
 * selected.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataStore;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a SelectQuery on the store and hands the flat result rows (joined tables, selected columns
 * in order) to a transformer, which turns them into what the caller needs.
 */
public class SDQueryExecutor {

    private static final Logger LOGGER = Logger.getLogger(SDQueryExecutor.class.getName());

    private SDQueryExecutor() {
    }

    /** Turns a result set into the caller's object. */
    @FunctionalInterface
    public interface SDDataSetTransformer {
        Object transform(SDDataSet dataSet) throws SQLException;
    }

    /** Cursor over the rows of a select; columns are read by column name or alias. */
    public static class SDDataSet {
        private final List<String> headers;
        private final List<Object[]> rows;
        /**
         * -1 places the cursor before the first row, so next must be called once before the first
         * read.
         */
        private int index = -1;

        SDDataSet(List<String> headers, List<Object[]> rows) {
            this.headers = headers;
            this.rows = rows;
        }

        public boolean next() {
            // Advances even past the end, so once it returns false every read throws until a new
            // data set is built.
            return ++index < rows.size();
        }

        public Object getValue(String column) throws SQLException {
            if (index < 0 || index >= rows.size()) {
                throw new SQLException("No current row");
            }
            // Linear, case-insensitive search over the headers; when two columns share a name, the
            // first one wins.
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).equalsIgnoreCase(column)) {
                    return rows.get(index)[i];
                }
            }
            throw new SQLException("Column " + column + " is not selected");
        }

        public Long getAsLong(String column) throws SQLException {
            Object value = getValue(column);
            // Numbers are truncated by longValue, so 2.7 gives 2; any other value is parsed from
            // its text, and non-numeric text throws NumberFormatException.
            return value == null ? null : value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
        }

        public String getAsString(String column) throws SQLException {
            Object value = getValue(column);
            return value == null ? null : value.toString();
        }
    }

    public static Object execQuery(SelectQuery query, SDDataSetTransformer transformer) throws SQLException, QueryConstructionException {
        if (query == null) {
            throw new QueryConstructionException("No query given");
        }
        // Starts empty and is handed to table(); getValue later matches column names against it by
        // position.
        List<String> headers = new ArrayList<>();
        List<Object[]> rows;
        // Runtime failures of the store are logged and rethrown as SQLException; exceptions thrown
        // by the transformer pass through unwrapped.
        try {
            rows = DataStore.select(query, new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER)).table(headers);
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Query failed", e);
            throw new SQLException(e.getMessage(), e);
        }
        return transformer.transform(new SDDataSet(headers, rows));
    }
}

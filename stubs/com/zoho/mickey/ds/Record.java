// Stand-in for the data-access library's Record: one result row of Records.query, by column name.
package com.zoho.mickey.ds;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Record {

    private final Map<String, Object> values;

    public Record(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public Object get(String column) {
        return values.get(column);
    }

    /** The column's value as a Long (numbers and numeric text are converted); null when absent. */
    public Long getAsLong(String column) {
        Object v = values.get(column);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return Long.valueOf(v.toString().trim());
    }

    public Map<String, Object> asMap() {
        return Collections.unmodifiableMap(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}

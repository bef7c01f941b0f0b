// Stand-in for the persistence framework's cache repository: values cached under a key together
// with the tables they were read from; a write to one of those tables drops them.
package com.adventnet.persistence.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheRepository {
    private final Map<Object, Object> values = new HashMap<>();
    private final Map<Object, List<String>> tables = new HashMap<>();

    /** The cached value, or null. The flag (whether the caller keeps a reference) changes nothing here. */
    public synchronized Object getFromCache(Object key, List tableNames, boolean flag) {
        return values.get(key);
    }

    /** Caches the value, tied to the given tables, and returns it. */
    public synchronized Object addToCache(Object key, Object value, List tableNames) {
        values.put(key, value);
        List<String> names = new ArrayList<>();
        if (tableNames != null) {
            for (Object t : tableNames) {
                names.add(String.valueOf(t).toLowerCase());
            }
        }
        tables.put(key, names);
        return value;
    }

    /** Drops every cached value tied to one of the tables. */
    public synchronized void removeCachedData(Collection tableNames) {
        for (Object t : tableNames) {
            String name = String.valueOf(t).toLowerCase();
            List<Object> drop = new ArrayList<>();
            tables.forEach((k, names) -> {
                if (names.contains(name)) {
                    drop.add(k);
                }
            });
            for (Object k : drop) {
                tables.remove(k);
                values.remove(k);
            }
        }
    }

    public synchronized void clear() {
        values.clear();
        tables.clear();
    }
}

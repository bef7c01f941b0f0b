/*
 * A static front over the persistence layer's cache repository. Every overload funnels into the
 * four-argument get or the four-argument add. The optional category is folded into the key string,
 * so one key under two categories names two entries.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;
import java.util.Collection;
import java.util.List;

/**
 * The server-wide cache, kept in the persistence layer's cache repository: each entry is tied to the
 * tables its value was read from, and any write to one of those tables drops it. Entries may be kept
 * under a category, apart from the plain keys.
 */
public class CacheUtil {

    private static String key(String key, String category) {
        // Key "k" in category "LRU:" becomes "LRU:::k"; a null or empty category leaves "k"
        // unchanged.
        return category == null || category.isEmpty() ? key : category + "::" + key;
    }

    public static Object getFromCache(String key) {
        return getFromCache(key, null, null, false);
    }

    /**
     * The tables list goes to the repository unchanged; the shorter overloads pass null for it.
     */
    public static Object getFromCache(String key, List tables) {
        return getFromCache(key, null, tables, false);
    }

    /** The flag tells the repository whether the caller keeps the value (passed on as is). */
    public static Object getFromCache(String key, List tables, boolean keepsReference) {
        return getFromCache(key, null, tables, keepsReference);
    }

    public static Object getFromCache(String key, String category, List tables, boolean keepsReference) {
        return CacheManager.getCacheRepository().getFromCache(key(key, category), tables, keepsReference);
    }

    public static Object addToCache(String key, Object value, List tables) {
        return addToCache(key, null, value, tables);
    }

    public static Object addToCache(String key, String category, Object value, List tables) {
        return CacheManager.getCacheRepository().addToCache(key(key, category), value, tables);
    }

    /** Drops every entry tied to one of the tables. */
    public static void removeCachedData(Collection<?> tables) {
        // A null or empty collection is ignored and never reaches the repository.
        if (tables != null && !tables.isEmpty()) {
            CacheManager.getCacheRepository().removeCachedData(tables);
        }
    }
}

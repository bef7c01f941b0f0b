/*
 * Plain calls forward straight to CacheUtil. LRU calls store each value in the shared cache under
 * category "LRU:" with key "<cache>#<key>", while USE_ORDER tracks per cache name which keys were
 * used most recently so the eldest can be evicted. The LRU methods are synchronized because
 * USE_ORDER is a plain map shared by all threads.
 */
package com.adventnet.servicedesk.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches for service-desk data: plain entries (as CacheUtil) and named LRU caches that hold at most
 * LRU_SIZE entries each, the least recently used going first. All entries live in the shared cache,
 * tied to their tables, so writes to those tables drop them.
 */
public class SDCacheUtil {
    static final int LRU_SIZE = 100;
    private static final String LRU_CATEGORY = "LRU:";
    /** Per cache name, its keys in order of use (eldest first). */
    private static final Map<String, LinkedHashMap<Object, Boolean>> USE_ORDER = new LinkedHashMap<>();

    public static Object getFromCache(String key) {
        return CacheUtil.getFromCache(key);
    }

    public static Object addToCache(String key, Object value, List tables) {
        return CacheUtil.addToCache(key, value, tables);
    }

    private static String lruKey(String cacheName, Object key) {
        return cacheName + "#" + key;
    }

    public static synchronized Object getFromLRUCache(String cacheName, Object key) {
        // The shared cache may already have dropped the entry after a table write; the stale key
        // is then removed from the order so it no longer counts toward LRU_SIZE.
        Object value = CacheUtil.getFromCache(lruKey(cacheName, key), LRU_CATEGORY, null, false);
        LinkedHashMap<Object, Boolean> order = USE_ORDER.get(cacheName);
        if (order != null) {
            if (value == null) {
                order.remove(key);
            } else {
                // In an access-ordered map, get moves the key to the newest end; that is the only
                // reason for this call.
                order.get(key);
            }
        }
        return value;
    }

    public static synchronized Object addToLRUCache(String cacheName, Object key, Object value, List tables) {
        // The true argument makes the map access-ordered. Each cache name gets its own order map,
        // created on its first add.
        LinkedHashMap<Object, Boolean> order = USE_ORDER.computeIfAbsent(cacheName, n -> new LinkedHashMap<>(16, 0.75f, true));
        order.put(key, Boolean.TRUE);
        CacheUtil.addToCache(lruKey(cacheName, key), LRU_CATEGORY, value, tables);
        // Adding the 101st distinct key to one cache evicts the least recently used key. Its
        // cached value is overwritten with null, tied to no tables, rather than removed.
        while (order.size() > LRU_SIZE) {
            Object eldest = order.keySet().iterator().next();
            order.remove(eldest);
            CacheUtil.addToCache(lruKey(cacheName, eldest), LRU_CATEGORY, null, Arrays.asList());
        }
        return value;
    }
}
